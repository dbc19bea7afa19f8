// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.persistence.PersistentDataContainer;

public final class ItemMeta {
    private final PersistentDataContainer data = new PersistentDataContainer();
    /**
     * Starts as an empty component, whereas Paper's displayName() is null until a name is set.
     */
    private Component displayName = Component.empty();
    private List<Component> lore = List.of();

    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    public void lore(List<Component> lore) {
        this.lore = lore;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override public String toString() {
        StringBuilder text = new StringBuilder(Server.plain(displayName));
        lore.forEach(line -> text.append(" | ").append(Server.plain(line)));
        return text.toString();
    }
}
