// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public final class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    // The menu's title, then a line for each filled slot: number, material, name, lore.
    @Override public String toString() {
        StringBuilder text = new StringBuilder("menu \"" + Server.plain(title) + "\"");
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) text.append("\n  ").append(slot).append(' ').append(items[slot]);
        }
        return text.toString();
    }
}
