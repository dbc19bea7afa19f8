/*
 * Exposes a player's selected title to PlaceholderAPI under the identifier rbxtituls, reading the
 * selection from TitleService on every request.
 */
package im.aloweeed;

import im.aloweeed.model.TitleData;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PAPIExpansion extends PlaceholderExpansion {

    private final RBXTituls plugin;

    public PAPIExpansion(RBXTituls plugin) {
        this.plugin = plugin;
    }

    @Override @NotNull public String getIdentifier() {
        return "rbxtituls";
    }

    @Override @NotNull public String getAuthor() {
        return "aloweeed";
    }

    @Override @NotNull public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    /**
     * Keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override public boolean persist() {
        return true;
    }

    /**
     * Params match case-insensitively, so %rbxtituls_Title% works. Unknown params return null,
     * which PlaceholderAPI treats as an unhandled placeholder.
     */
    @Nullable @Override public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (player == null) return "";
        TitleData selected = plugin.getTitleService().selected(player.getUniqueId()).orElse(null);
        return switch (params.toLowerCase()) {
            case "selected", "title" -> selected == null ? "" : selected.text();
            case "selected_id", "id" -> selected == null ? "" : selected.id();
            case "has_selected" -> Boolean.toString(selected != null);
            default -> null;
        };
    }
}
