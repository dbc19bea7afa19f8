// Stand-in (stubs/) for the Paper server: loads the plug-in named by plugin.yml and runs console lines; see README.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final Map<String, Player> known = new LinkedHashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final StringBuilder printed = new StringBuilder();
    private final CommandSender console = new CommandSender() {
        @Override public String getName() {
            return "CONSOLE";
        }

        @Override public boolean hasPermission(String permission) {
            return true;
        }

        @Override public void sendMessage(Component message) {
            print("[CONSOLE] " + plain(message));
        }
    };
    private JavaPlugin plugin;

    private record Unknown(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override public boolean hasPlayedBefore() {
            return false;
        }

        @Override public boolean isOnline() {
            return false;
        }
    }

    public static void main(String[] args) throws Exception {
        Server server = start(new File(args.length > 0 ? args[0] : "server"));
        System.out.print(server.take());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.equals("stop"); line = input.readLine()) {
            System.out.print(server.run(line));
        }
        System.out.print(server.run("stop"));
    }

    // Reads plugin.yml from the classpath, creates its main class and enables it in folder/plugins/NAME.
    @SuppressWarnings("unchecked")
    public static Server start(File folder) throws ReflectiveOperationException {
        Server server = new Server();
        Bukkit.server = server;
        Map<String, Object> description = new Yaml().load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((name, permission) -> {
            // Only default: true counts in this stub; Paper also honours the op, not op and false
            // defaults from plugin.yml.
            if (Boolean.TRUE.equals(permission.get("default"))) server.defaultPermissions.add(name);
        });
        server.plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        server.plugin.init(server, description, new File(folder, "plugins/" + description.get("name")));
        server.pluginManager.enablePlugin(server.plugin);
        return server;
    }

    // Runs each line, then the tasks scheduled for that tick; answers all that was printed since the last call.
    public String run(String... lines) {
        for (String line : lines) {
            try {
                handle(line);
            } catch (RuntimeException | LinkageError exception) {
                print("Error: " + exception);
            }
            scheduler.tick();
        }
        return take();
    }

    private void handle(String line) {
        String[] words = line.split(" ", 3);
        String name = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> {
                Player player = new Player(name, rest.equals("op"));
                known.put(name.toLowerCase(Locale.ROOT), player);
                online.put(name.toLowerCase(Locale.ROOT), player);
                print(name + " joined");
            }
            case "quit" -> {
                Player player = online(name);
                player.closeInventory();
                online.remove(name.toLowerCase(Locale.ROOT));
                pluginManager.callEvent(new PlayerQuitEvent(player));
                print(name + " left");
            }
            case "as" -> dispatch(online(name), rest);
            case "tab" -> {
                String[] command = rest.split(" ", -1);
                print("tab: " + String.join(", ", command(command[0]).tabComplete(online(name), command[0], Arrays.copyOfRange(command, 1, command.length))));
            }
            case "chat" -> {
                // Fired on the calling thread in this stub, while Paper fires AsyncChatEvent off
                // the main thread for player chat.
                AsyncChatEvent event = new AsyncChatEvent(online(name), Component.text(rest));
                pluginManager.callEvent(event);
                if (!event.isCancelled()) online.values().forEach(player -> player.sendMessage(Component.text("<" + name + "> " + rest)));
            }
            case "click" -> {
                Player player = online(name);
                Inventory menu = player.getOpenMenu();
                if (menu == null) throw new IllegalArgumentException(name + " has no menu open");
                String[] click = rest.split(" ");
                int slot = Integer.parseInt(click[0]);
                InventoryClickEvent event = new InventoryClickEvent(player, menu, slot, click.length > 1 && click[1].equals("shift-right"));
                pluginManager.callEvent(event);
                // An uncancelled click here only prints "takes" and empties the slot, rather than
                // moving the item as a real inventory does.
                if (!event.isCancelled()) {
                    print(name + " takes " + menu.getItem(slot));
                    menu.setItem(slot, null);
                }
            }
            case "papi" -> print(PlaceholderAPI.setPlaceholders(getOfflinePlayer(name), rest));
            case "stop" -> pluginManager.disablePlugin(plugin);
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
        if (command == null) throw new IllegalArgumentException("Unknown command: " + label);
        return command;
    }

    private Player online(String name) {
        Player player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public String take() {
        String text = printed.toString();
        printed.setLength(0);
        return text;
    }

    public void print(String line) {
        printed.append(line).append('\n');
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isDefaultPermission(String permission) {
        return defaultPermissions.contains(permission);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /**
     * Hands out the live view of the online map, which allows removal; Paper's collection is
     * unmodifiable.
     */
    public Collection<Player> getOnlinePlayers() {
        return online.values();
    }

    /**
     * Unknown names always get the offline-mode UUID here, while Paper in online mode may look the
     * name up over the network.
     */
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer player = known.get(name.toLowerCase(Locale.ROOT));
        return player != null ? player : new Unknown(name, offlineId(name));
    }
}
