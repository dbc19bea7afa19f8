/*
 * Handles clicks in the plugin's menus: any click in an inventory held by a MenuHolder is
 * cancelled, then persistent data on the clicked item decides what happens. Items tagged with an
 * action key open menus, page through titles, clear the selection or start the admin creation
 * wizard. Items tagged with a title id select the title, toggle it off, or delete it from the
 * admin menu. After selecting, toggling or deleting a title, the menu is reopened at the same type
 * and page so it shows the change; SQL failures are only logged.
 */
package im.aloweeed.listener;

import im.aloweeed.MessageUtil;
import im.aloweeed.RBXTituls;
import im.aloweeed.gui.MenuHolder;
import im.aloweeed.gui.MenuType;
import im.aloweeed.model.TitleData;

import java.sql.SQLException;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public final class MenuListener implements Listener {
    private final RBXTituls plugin;

    public MenuListener(RBXTituls plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only MenuHolder inventories are handled; the holder also carries the menu type and page
        // used for paging and reopening.
        if (!(event.getInventory().getHolder(false) instanceof MenuHolder holder)) {
            return;
        }
        // Cancelled before any other check, so nothing can be moved out of a menu, even on empty
        // slots or by a non-player clicker.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        ItemStack item = event.getCurrentItem();
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        // The action tag is read first, so an item carrying an action is never treated as a title,
        // even if it also has a title id.
        String action = item.getItemMeta().getPersistentDataContainer().get(plugin.getMenuManager().actionKey(), PersistentDataType.STRING);
        if (action != null) {
            switch (action) {
                case "open_private" -> plugin.getMenuManager().openTitles(player, MenuType.PRIVATE, 0);
                case "open_public" -> plugin.getMenuManager().openTitles(player, MenuType.PUBLIC, 0);
                case "open_admin" -> {
                    // Admin actions recheck the permission at click time; without it the click
                    // does nothing.
                    if (player.hasPermission("rbxtituls.admin")) {
                        plugin.getMenuManager().openTitles(player, MenuType.ADMIN, 0);
                    }
                }
                case "clear" -> clear(player);
                case "back" -> plugin.getMenuManager().openRoot(player);
                // The page is not bounded here: from page 0, prev requests page -1.
                case "prev" -> plugin.getMenuManager().openTitles(player, holder.type(), holder.page() - 1);
                case "next" -> plugin.getMenuManager().openTitles(player, holder.type(), holder.page() + 1);
                case "admin_create" -> {
                    if (player.hasPermission("rbxtituls.admin")) {
                        plugin.getAdminWizardService().start(player);
                    }
                }
                default -> {
                }
            }
            // Returning here keeps action items from falling through to title handling, including
            // unknown actions.
            return;
        }

        String id = item.getItemMeta().getPersistentDataContainer().get(plugin.getMenuManager().titleIdKey(), PersistentDataType.STRING);
        if (id == null) {
            return;
        }
        // Shift plus right-click in the admin menu deletes instead of selecting; delete rechecks
        // the admin permission.
        if (holder.type() == MenuType.ADMIN && event.isShiftClick() && event.isRightClick()) {
            delete(player, id, holder.page());
            return;
        }
        TitleData selected = plugin.getTitleService().selected(player.getUniqueId()).orElse(null);
        // Clicking the currently selected title toggles it off
        if (selected != null && selected.id().equals(id)) {
            clear(player);
            plugin.getMenuManager().openTitles(player, holder.type(), holder.page());
            return;
        }
        try {
            boolean success = plugin.getTitleService().select(player.getUniqueId(), id, player.hasPermission("rbxtituls.bypass.visibility"));
            if (!success) {
                // select returns false both for a missing and for an unavailable title, so find
                // tells the two apart for the message.
                MessageUtil.send(player, plugin.message(plugin.getTitleService().find(id).isEmpty() ? "not-found" : "unavailable"));
                return;
            }
            // select only returns true when the id is in the title cache, so this lookup is
            // expected to succeed.
            TitleData title = plugin.getTitleService().find(id).orElseThrow();
            MessageUtil.send(player, plugin.message("selected"), Map.of("%title%", title.text()));
            plugin.getMenuManager().openTitles(player, holder.type(), holder.page());
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not select title: " + exception.getMessage());
        }
    }

    private void clear(Player player) {
        try {
            plugin.getTitleService().clearSelection(player.getUniqueId());
            MessageUtil.send(player, plugin.message("cleared"));
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not clear title: " + exception.getMessage());
        }
    }

    /**
     * Deletes only for admins, reports deleted or not-found, then reopens the admin menu at the
     * page the player was on.
     */
    private void delete(Player player, String id, int page) {
        if (!player.hasPermission("rbxtituls.admin")) {
            return;
        }
        try {
            if (plugin.getTitleService().delete(id)) {
                MessageUtil.send(player, plugin.message("deleted"));
            } else {
                MessageUtil.send(player, plugin.message("not-found"));
            }
            plugin.getMenuManager().openTitles(player, MenuType.ADMIN, page);
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not delete title: " + exception.getMessage());
        }
    }
}
