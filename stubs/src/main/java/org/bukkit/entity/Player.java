// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

// A player who joined this run: op has every permission, others those whose plugin.yml default is true.
public final class Player implements HumanEntity, CommandSender, OfflinePlayer {
    private final String name;
    private final boolean op;
    private Inventory openMenu;

    public Player(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    @Override public String getName() {
        return name;
    }

    @Override public UUID getUniqueId() {
        return Server.offlineId(name);
    }

    @Override public boolean hasPlayedBefore() {
        return true;
    }

    @Override public boolean isOnline() {
        return Bukkit.getOnlinePlayers().contains(this);
    }

    @Override public boolean hasPermission(String permission) {
        return op || Bukkit.getServer().isDefaultPermission(permission);
    }

    @Override public void sendMessage(Component message) {
        Bukkit.getServer().print("[" + name + "] " + Server.plain(message));
    }

    public void openInventory(Inventory inventory) {
        openMenu = inventory;
        Bukkit.getServer().print(name + " opens " + inventory);
    }

    public void closeInventory() {
        if (openMenu == null) return;
        openMenu = null;
        Bukkit.getServer().print(name + " closes the menu");
    }

    public Inventory getOpenMenu() {
        return openMenu;
    }
}
