/*
 * Handles /tituls and its tab completion. With no arguments, a player holding rbxtituls.use gets
 * the root menu. Otherwise the lower-cased first argument picks a subcommand, which does its own
 * sender and permission checks before calling TitleService or MenuManager. Replies come either
 * from config keys through RBXTituls.message or from fixed MiniMessage strings, and database
 * errors are logged to the console.
 */
package im.aloweeed.command;

import im.aloweeed.MessageUtil;
import im.aloweeed.RBXTituls;
import im.aloweeed.gui.MenuType;
import im.aloweeed.model.TitleData;
import im.aloweeed.model.TitleVisibility;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TitulsCommand implements CommandExecutor, TabCompleter {

    private final RBXTituls plugin;

    public TitulsCommand(RBXTituls plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text; unknown subcommands
     * get sendUsage instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                MessageUtil.send(sender, plugin.message("player-only"));
                return true;
            }
            if (!sender.hasPermission("rbxtituls.use")) {
                MessageUtil.send(sender, plugin.message("no-permission"));
                return true;
            }
            plugin.getMenuManager().openRoot(player);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "admin" -> {
                if (!requireAdmin(sender)) return true;
                if (sender instanceof Player player) plugin.getMenuManager().openTitles(player, MenuType.ADMIN, 0);
                else MessageUtil.send(sender, plugin.message("player-only"));
            }
            case "create" -> create(sender, args);
            case "delete" -> delete(sender, args);
            case "select" -> select(sender, args);
            case "clear" -> clear(sender, args);
            case "reload" -> reload(sender);
            default -> sendUsage(sender);
        }
        return true;
    }

    /**
     * Expects create, a target, then words. A target of public (any case) makes a PUBLIC title
     * with no owner. Any other target must resolve to a player and makes a PRIVATE title owned by
     * them.
     */
    private void create(CommandSender sender, String[] args) {
        if (!requireAdmin(sender)) return;
        if (args.length < 3) {
            MessageUtil.send(sender, "<yellow>Использование: /tituls create <public|игрок> <текст титула>");
            return;
        }
        String target = args[1];
        // Everything after the target becomes one title text. For example, /tituls create Steve
        // &6Hero of spawn gives target Steve and text &6Hero of spawn.
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        UUID owner = null;
        TitleVisibility visibility = TitleVisibility.PUBLIC;

        if (!target.equalsIgnoreCase("public")) {
            owner = resolvePlayer(target);
            visibility = TitleVisibility.PRIVATE;
            if (owner == null) {
                MessageUtil.send(sender, plugin.message("invalid-player"));
                return;
            }
        }

        try {
            TitleData title = plugin.getTitleService().create(text, owner, visibility);
            MessageUtil.send(sender, plugin.message("wizard-created"), Map.of("%id%", title.id()));
        } catch (SQLException | IllegalArgumentException exception) {
            plugin.getLogger().severe("Could not create title: " + exception.getMessage());
            MessageUtil.send(sender, "<red>Не удалось создать титул. Проверьте консоль.");
        }
    }

    private void delete(CommandSender sender, String[] args) {
        if (!requireAdmin(sender)) return;
        if (args.length < 2) {
            MessageUtil.send(sender, "<yellow>Использование: /tituls delete <id>");
            return;
        }
        try {
            // The boolean from delete picks the reply, deleted for true and not-found for false; a
            // database error is only logged.
            MessageUtil.send(sender, plugin.message(plugin.getTitleService().delete(args[1]) ? "deleted" : "not-found"));
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not delete title: " + exception.getMessage());
        }
    }

    private void select(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            MessageUtil.send(sender, plugin.message("player-only"));
            return;
        }
        if (args.length < 2) {
            MessageUtil.send(sender, "<yellow>Использование: /tituls select <id>");
            return;
        }
        try {
            // Holders of rbxtituls.bypass.visibility may pick titles not otherwise available to
            // them, and a false result sends unavailable.
            if (!plugin.getTitleService().select(player.getUniqueId(), args[1], player.hasPermission("rbxtituls.bypass.visibility"))) {
                MessageUtil.send(player, plugin.message("unavailable"));
                return;
            }
            // orElseThrow relies on a true result from select meaning the id can be found.
            TitleData title = plugin.getTitleService().find(args[1]).orElseThrow();
            MessageUtil.send(player, plugin.message("selected"), Map.of("%title%", title.text()));
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not select title: " + exception.getMessage());
        }
    }

    /**
     * With a player argument, this clears someone else's title and needs rbxtituls.admin. Without
     * one, it clears the sender's own with no permission check, and a console sender gets the
     * usage line.
     */
    private void clear(CommandSender sender, String[] args) {
        UUID target;
        if (args.length >= 2) {
            if (!requireAdmin(sender)) return;
            target = resolvePlayer(args[1]);
            if (target == null) {
                MessageUtil.send(sender, plugin.message("invalid-player"));
                return;
            }
        } else if (sender instanceof Player player) {
            target = player.getUniqueId();
        } else {
            MessageUtil.send(sender, "<yellow>Использование: /tituls clear <игрок>");
            return;
        }
        try {
            plugin.getTitleService().clearSelection(target);
            MessageUtil.send(sender, plugin.message("cleared"));
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not clear title: " + exception.getMessage());
        }
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("rbxtituls.reload")) {
            MessageUtil.send(sender, plugin.message("no-permission"));
            return;
        }
        plugin.reloadPlugin();
        MessageUtil.send(sender, plugin.message("reload"));
    }

    /**
     * Sends no-permission itself, so callers just return on false.
     */
    private boolean requireAdmin(CommandSender sender) {
        if (sender.hasPermission("rbxtituls.admin")) return true;
        MessageUtil.send(sender, plugin.message("no-permission"));
        return false;
    }

    /**
     * A valid UUID string is returned as it is, whether or not that player ever joined. A name
     * resolves only if the player is online or has played before; otherwise the result is null.
     */
    private UUID resolvePlayer(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(value);
            return player.hasPlayedBefore() || player.isOnline() ? player.getUniqueId() : null;
        }
    }

    private void sendUsage(CommandSender sender) {
        MessageUtil.send(sender, "<gold>/tituls <gray>— открыть меню");
        MessageUtil.send(sender, "<gold>/tituls select <id> <gray>— выбрать титул");
        MessageUtil.send(sender, "<gold>/tituls clear <gray>— снять титул");
        // Admin lines are shown only to holders of rbxtituls.admin.
        if (sender.hasPermission("rbxtituls.admin")) {
            MessageUtil.send(sender, "<gold>/tituls admin <gray>— админ-панель");
            MessageUtil.send(sender, "<gold>/tituls create <public|игрок> <текст>");
            MessageUtil.send(sender, "<gold>/tituls delete <id>");
        }
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Completes the subcommand by prefix of the lower-cased input. Admin, create and delete
        // are hidden without rbxtituls.admin, while select, clear and reload are offered to
        // everyone.
        if (args.length == 1) {
            return List.of("admin", "select", "clear", "create", "delete", "reload").stream()
                    .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .filter(value -> List.of("admin", "create", "delete").contains(value) ? sender.hasPermission("rbxtituls.admin") : true).toList();
        }
        // Offers ids of titles the player may pick, matching the typed prefix case-sensitively.
        if (args.length == 2 && args[0].equalsIgnoreCase("select") && sender instanceof Player player) {
            return plugin.getTitleService().allTitles().stream()
                    .filter(title -> title.isAvailableTo(player.getUniqueId()) || player.hasPermission("rbxtituls.bypass.visibility"))
                    .map(TitleData::id)
                    .filter(id -> id.startsWith(args[1]))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("delete") && sender.hasPermission("rbxtituls.admin")) {
            return plugin.getTitleService().allTitles().stream()
                    .map(TitleData::id)
                    .filter(id -> id.startsWith(args[1]))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("create") && sender.hasPermission("rbxtituls.admin")) {
            // Offers online player names with public appended at the end, not narrowed by what has
            // been typed.
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.collectingAndThen(Collectors.toList(), list -> { list.add("public"); return list; }));
        }
        // An empty list, unlike null, stops Bukkit from falling back to player-name completion.
        return List.of();
    }
}
