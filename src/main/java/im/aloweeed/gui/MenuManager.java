/*
 * Builds the plugin's chest menus: a fixed root menu and paged title lists for the public, private
 * and admin views. Each inventory gets a MenuHolder holding its menu type and page, and each item
 * carries a string in its persistent data under actionKey or titleIdKey, exposed by the getters,
 * so a click can be resolved without parsing item names. Title lists are fetched from the
 * TitleService on each open, and sizes, titles and lore come from the plugin config.
 */
package im.aloweeed.gui;

import im.aloweeed.MessageUtil;
import im.aloweeed.RBXTituls;
import im.aloweeed.model.TitleData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class MenuManager {
    private final RBXTituls plugin;
    /**
     * actionKey tags buttons and filler panes with an action string; titleIdKey tags title items
     * with the title id.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey titleIdKey;

    public MenuManager(RBXTituls plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "menu_action");
        this.titleIdKey = new NamespacedKey(plugin, "title_id");
    }

    public NamespacedKey actionKey() {
        return actionKey;
    }

    public NamespacedKey titleIdKey() {
        return titleIdKey;
    }

    public void openRoot(Player player) {
        Inventory inventory = Bukkit.createInventory(
                new MenuHolder(MenuType.ROOT, 0),
                27,
                MessageUtil.component(MessageUtil.toSmall(plugin.getConfig().getString("menu.title", "<dark_gray>Титулы")))
        );

        // Every slot gets a noop pane first, then buttons overwrite slots 10, 13, 16 and, for
        // admins, 22.
        fill(inventory);
        inventory.setItem(10, actionItem(Material.ENDER_CHEST,
                MessageUtil.toSmall("<reset><light_purple>личные титулы"),
                List.of(
                        MessageUtil.toSmall("<reset><gray>Титулы, созданные только для вас")
                ),
                "open_private"
        ));
        inventory.setItem(13, actionItem(Material.NETHER_STAR,
                MessageUtil.toSmall("<reset><aqua>Публичные титулы"),
                List.of(
                        MessageUtil.toSmall("<reset><gray>Титулы, доступные всем игрокам")
                ),
                "open_public"
        ));
        inventory.setItem(16, actionItem(Material.BARRIER,
                MessageUtil.toSmall("<reset><red>Снять титул"),
                List.of(
                        MessageUtil.toSmall("<reset><gray>Убрать текущий выбранный титул")
                ),
                "clear"
        ));

        if (player.hasPermission("rbxtituls.admin")) {
            inventory.setItem(22, actionItem(Material.COMMAND_BLOCK,
                    MessageUtil.toSmall("<reset><gold>Админ-панель"),
                    List.of(
                            MessageUtil.toSmall("<reset><gray>Создание и управление титулами")
                    ),
                    "open_admin"
            ));
        }
        player.openInventory(inventory);
    }

    public void openTitles(Player player, MenuType type, int page) {
        // ROOT falls to default and yields an empty list.
        List<TitleData> titles = switch (type) {
            case PUBLIC -> plugin.getTitleService().publicTitles();
            case PRIVATE -> plugin.getTitleService().privateTitles(player.getUniqueId());
            case ADMIN -> plugin.getTitleService().allTitles();
            default -> List.of();
        };

        // Bukkit needs a chest size that is a multiple of 9; the last row holds the controls.
        int size = plugin.getConfig().getInt("menu.size", 54);
        // Capped at size - 9 so titles never reach the control row; with the defaults 54 and 45
        // this gives 45, with size 27 it gives 18.
        int itemsPerPage = Math.min(plugin.getConfig().getInt("menu.items-per-page", 45), size - 9);
        // Last page index: 46 titles at 45 per page gives 45 / 45 = 1, so pages 0 and 1; no titles
        // gives -1 / 45 = 0 in Java.
        int maxPage = Math.max(0, (titles.size() - 1) / itemsPerPage);
        // Clamps into 0..maxPage, so an out-of-range page still opens a valid one, which the
        // holder records.
        int safePage = Math.max(0, Math.min(page, maxPage));
        String titlePath = switch (type) {
            case PUBLIC -> "menu.public-title";
            case PRIVATE -> "menu.private-title";
            case ADMIN -> "menu.admin-title";
            default -> "menu.title";
        };

        Inventory inventory = Bukkit.createInventory(
                new MenuHolder(type, safePage),
                size,
                MessageUtil.component(plugin.getConfig().getString(titlePath, "<dark_gray>Титулы"))
        );
        // Only the bottom row gets filler; unused title slots above it stay empty.
        fillBottom(inventory);

        int start = safePage * itemsPerPage;
        int end = Math.min(start + itemsPerPage, titles.size());
        Optional<TitleData> selected = plugin.getTitleService().selected(player.getUniqueId());
        for (int i = start; i < end; i++) {
            TitleData title = titles.get(i);
            // Slot is the index within the page: on page 1 at 45 per page, title 45 goes to slot
            // 0.
            inventory.setItem(i - start, titleItem(title, selected.isPresent() && selected.get().id().equals(title.id()), type == MenuType.ADMIN));
        }

        // Offsets from the end of the bottom row: with 54 slots back is 49, previous 45, next 53
        // and create 51. Previous and next appear only when that page exists, otherwise the filler
        // stays.
        inventory.setItem(size - 5, actionItem(Material.ARROW, "<yellow>Назад", List.of(), "back"));
        if (safePage > 0) {
            inventory.setItem(size - 9, actionItem(Material.SPECTRAL_ARROW, "<yellow>Предыдущая страница", List.of(), "prev"));
        }
        if (safePage < maxPage) {
            inventory.setItem(size - 1, actionItem(Material.SPECTRAL_ARROW, "<yellow>Следующая страница", List.of(), "next"));
        }
        if (type == MenuType.ADMIN) {
            inventory.setItem(size - 3, actionItem(Material.ANVIL,
                    "<green>Создать титул",
                    List.of("<gray>Создание через пошаговый ввод в чат"),
                    "admin_create"
            ));
        }

        player.openInventory(inventory);
    }

    /**
     * Lore order is visibility lines, then selected or available lines, then, in the admin view,
     * the id, the owner if any and the admin lines.
     */
    private ItemStack titleItem(TitleData title, boolean selected, boolean admin) {
        ItemStack item = new ItemStack(title.icon());
        ItemMeta meta = item.getItemMeta();
        meta.displayName(MessageUtil.component(title.text()));

        List<Component> lore = new ArrayList<>();
        String typePath = title.isPublic() ? "lore.public" : "lore.private";
        for (String line : plugin.getConfig().getStringList(typePath)) {
            lore.add(MessageUtil.component(line));
        }
        for (String line : plugin.getConfig().getStringList(selected ? "lore.selected" : "lore.available")) {
            lore.add(MessageUtil.component(line));
        }

        if (admin) {
            lore.add(MessageUtil.component("<dark_gray>ID: " + title.id()));
            if (title.owner() != null) {
                lore.add(MessageUtil.component("<dark_gray>Владелец: " + title.owner()));
            }
            for (String line : plugin.getConfig().getStringList("lore.admin")) {
                lore.add(MessageUtil.component(line));
            }
        }

        meta.lore(lore);
        meta.getPersistentDataContainer().set(titleIdKey, PersistentDataType.STRING, title.id());
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack actionItem(Material material, String name, List<String> loreLines, String action) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(MessageUtil.component(name));
        // With no lines the item's lore is left unset.
        if (!loreLines.isEmpty()) {
            meta.lore(loreLines.stream().map(MessageUtil::component).toList());
        }
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    private void fill(Inventory inventory) {
        // Filler panes carry the noop action, so clicks on empty-looking slots still resolve to an
        // action.
        ItemStack filler = actionItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of(), "noop");
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }

    private void fillBottom(Inventory inventory) {
        ItemStack filler = actionItem(Material.BLACK_STAINED_GLASS_PANE, " ", List.of(), "noop");
        // Covers the last nine slots, the bottom row.
        for (int i = inventory.getSize() - 9; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }
    }
}
