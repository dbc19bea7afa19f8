/*
 * Runs a two-step chat wizard that lets an admin create a title. start stores an OWNER-stage
 * session for the player and closes their inventory. While a session exists, that player's chat
 * messages are cancelled and passed to the main thread. There the first answer picks public or a
 * private owner, and the second becomes the title text. Sessions sit in a concurrent map because
 * chat events arrive off the main thread. They end on success, on "cancel" or when the player
 * quits.
 */
package im.aloweeed.service;

import im.aloweeed.MessageUtil;
import im.aloweeed.RBXTituls;
import im.aloweeed.gui.MenuType;
import im.aloweeed.model.TitleData;
import im.aloweeed.model.TitleVisibility;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public final class AdminWizardService implements Listener {
    private final RBXTituls plugin;
    /**
     * Keyed by the admin's UUID; as the stage advances the entry is replaced with a new immutable
     * Session.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public AdminWizardService(RBXTituls plugin) {
        this.plugin = plugin;
    }

    public void start(Player player) {
        // Starting again discards any session already in progress.
        sessions.put(player.getUniqueId(), new Session(Stage.OWNER, null, null));
        player.closeInventory();
        MessageUtil.send(player, plugin.message("wizard-player"));
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        Session session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }
        // Cancelled so the wizard answer is not broadcast as chat.
        event.setCancelled(true);
        // Trimmed plain text, so an answer like "  Cancel " still matches the cancel check.
        String input = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        // Chat is async; process the input on the main thread
        Bukkit.getScheduler().runTask(plugin, () -> handle(player, session, input));
    }

    /**
     * Works on the session captured when the message arrived; "cancel" is accepted at either
     * stage, ignoring case.
     */
    private void handle(Player player, Session session, String input) {
        if (input.equalsIgnoreCase("cancel")) {
            sessions.remove(player.getUniqueId());
            MessageUtil.send(player, plugin.message("wizard-cancelled"));
            return;
        }
        if (session.stage == Stage.OWNER) {
            // "public" is taken as the public choice in any case, so a player with that name can
            // only be chosen by UUID.
            if (input.equalsIgnoreCase("public")) {
                sessions.put(player.getUniqueId(), new Session(Stage.TEXT, null, TitleVisibility.PUBLIC));
                MessageUtil.send(player, plugin.message("wizard-title"));
                return;
            }
            UUID owner = resolvePlayer(input);
            // An unresolved name keeps the OWNER stage, so the admin can simply answer again.
            if (owner == null) {
                MessageUtil.send(player, plugin.message("invalid-player"));
                return;
            }
            sessions.put(player.getUniqueId(), new Session(Stage.TEXT, owner, TitleVisibility.PRIVATE));
            MessageUtil.send(player, plugin.message("wizard-title"));
            return;
        }

        // Same limits create enforces, non-blank and at most 256 characters, checked here so a bad
        // answer just re-prompts.
        if (input.isBlank() || input.length() > 256) {
            MessageUtil.send(player, plugin.message("invalid-title"));
            return;
        }
        try {
            TitleData title = plugin.getTitleService().create(input, session.owner, session.visibility);
            // The session is removed only after creation succeeds; on failure it stays at TEXT and
            // the next message tries again.
            sessions.remove(player.getUniqueId());
            MessageUtil.send(player, plugin.message("wizard-created"), Map.of("%id%", title.id()));
            plugin.getMenuManager().openTitles(player, MenuType.ADMIN, 0);
        } catch (SQLException | IllegalArgumentException exception) {
            plugin.getLogger().severe("Could not create title: " + exception.getMessage());
            MessageUtil.send(player, "<red>Не удалось создать титул. Проверьте консоль.");
        }
    }

    // Accepts either a UUID or the name of a player known to the server
    private UUID resolvePlayer(String input) {
        try {
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(input);
            // A name is accepted only for a player the server has seen before or who is online;
            // otherwise null.
            return player.hasPlayedBefore() || player.isOnline() ? player.getUniqueId() : null;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the session on quit means a returning player chats normally.
        sessions.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Which answer the next chat message supplies.
     */
    private enum Stage {
        OWNER,
        TEXT
    }

    /**
     * owner is null for public titles; visibility is null only during the OWNER stage.
     */
    private record Session(Stage stage, UUID owner, TitleVisibility visibility) {
    }
}
