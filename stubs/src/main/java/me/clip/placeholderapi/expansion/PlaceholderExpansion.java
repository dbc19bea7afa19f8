// Stand-in (stubs/) for PlaceholderAPI, which no registry here serves: only what RBXTituls calls.
package me.clip.placeholderapi.expansion;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * Always true in this stub; PlaceholderAPI first checks canRegister and can refuse.
     */
    public boolean register() {
        PlaceholderAPI.EXPANSIONS.put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }

    public void unregister() {
        PlaceholderAPI.EXPANSIONS.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }
}
