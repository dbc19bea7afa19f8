// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

// A left click, or a shift-right click, on one slot of the player's open menu.
public final class InventoryClickEvent {
    private final Player player;
    private final Inventory inventory;
    private final int slot;
    private final boolean shiftRight;
    private boolean cancelled;

    public InventoryClickEvent(Player player, Inventory inventory, int slot, boolean shiftRight) {
        this.player = player;
        this.inventory = inventory;
        this.slot = slot;
        this.shiftRight = shiftRight;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public HumanEntity getWhoClicked() {
        return player;
    }

    public ItemStack getCurrentItem() {
        return inventory.getItem(slot);
    }

    public boolean isShiftClick() {
        return shiftRight;
    }

    public boolean isRightClick() {
        return shiftRight;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
