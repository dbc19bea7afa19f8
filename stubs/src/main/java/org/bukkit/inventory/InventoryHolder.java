// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
