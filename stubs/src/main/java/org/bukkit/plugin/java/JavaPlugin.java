// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private Server server;
    private String name;
    private String version;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    // Done by the server before enabling: what plugin.yml says, and the data folder.
    public final void init(Server server, Map<String, Object> description, File dataFolder) {
        this.server = server;
        this.name = String.valueOf(description.get("name"));
        this.version = String.valueOf(description.get("version"));
        this.dataFolder = dataFolder;
        if (description.get("commands") instanceof Map<?, ?> names) {
            names.keySet().forEach(command -> commands.put(String.valueOf(command), new PluginCommand()));
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                server.print("[" + name + "] " + record.getLevel() + ": " + record.getMessage());
            }

            @Override public void flush() {
            }

            @Override public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getName() {
        return name;
    }

    public final PluginMeta getPluginMeta() {
        return () -> version;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    public final PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    // Writes the jar's config.yml to the data folder unless it is there already.
    public final void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            // A jar without config.yml leaves resource null, so this throws NullPointerException
            // where Paper throws IllegalArgumentException.
            Files.copy(resource, file.toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public final FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public final void reloadConfig() {
        // Unlike Paper, the jar's config.yml is not set as defaults, so a path missing from the
        // data folder's file finds nothing.
        config = new FileConfiguration(new File(dataFolder, "config.yml"));
    }
}
