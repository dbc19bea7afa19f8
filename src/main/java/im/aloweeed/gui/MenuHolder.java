/*
 * Marks menu inventories with their menu type and page so they can be recognised; asking it for an
 * inventory throws.
 */
package im.aloweeed.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.NotNull;

public record MenuHolder(MenuType type, int page) implements InventoryHolder {
    @Override
    public @NotNull Inventory getInventory() {
        throw new UnsupportedOperationException("Virtual inventory holder");
    }
}
