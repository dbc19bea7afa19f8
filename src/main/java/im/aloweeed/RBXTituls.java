/*
 * Main plugin class. On enable it writes the default config, opens the database and loads the
 * title cache. It then wires up menus, the admin wizard listener, the /tituls command and, if
 * PlaceholderAPI is running, the placeholder expansion. A database failure disables the plugin
 * before any of those later steps. The static instance lets MessageUtil read the PlaceholderAPI
 * flag, and message() builds prefixed config text for the rest of the plugin.
 */
package im.aloweeed;

import im.aloweeed.command.TitulsCommand;
import im.aloweeed.data.Database;
import im.aloweeed.gui.MenuManager;
import im.aloweeed.listener.MenuListener;
import im.aloweeed.service.AdminWizardService;
import im.aloweeed.service.TitleService;

import java.sql.SQLException;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class RBXTituls extends JavaPlugin {

    private static RBXTituls instance;
    private Database database;
    private TitleService titleService;
    private MenuManager menuManager;
    private AdminWizardService adminWizardService;
    private PAPIExpansion papiExpansion;
    private boolean placeholderApiEnabled;

    public static RBXTituls get() {
        return instance;
    }

    @Override
    public void onEnable() {
        // Set before anything else so that static get() works during enable; onDisable clears it.
        instance = this;
        saveDefaultConfig();

        database = new Database(this);
        try {
            database.connect();
            titleService = new TitleService(this, database);
            titleService.loadCache();
        } catch (SQLException exception) {
            getLogger().severe("Could not initialize SQLite: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        menuManager = new MenuManager(this);
        adminWizardService = new AdminWizardService(this);

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(adminWizardService, this);

        TitulsCommand executor = new TitulsCommand(this);
        PluginCommand command = getCommand("tituls");
        if (command == null) throw new IllegalStateException("Command tituls is missing from plugin.yml");
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        // Checked once at enable, so the flag keeps this value until the plugin is enabled again.
        placeholderApiEnabled = getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        if (placeholderApiEnabled) {
            papiExpansion = new PAPIExpansion(this);
            papiExpansion.register();
        }
        getLogger().info("RBXTituls 2.0 enabled. Loaded " + titleService.allTitles().size() + " titles.");
    }

    @Override
    public void onDisable() {
        if (papiExpansion != null) papiExpansion.unregister();
        if (database != null) database.close();
        instance = null;
    }

    /**
     * Reloads config.yml and the title cache; a cache error is only logged, not thrown.
     */
    public void reloadPlugin() {
        reloadConfig();
        try {
            titleService.loadCache();
        } catch (SQLException exception) {
            getLogger().severe("Could not reload title cache: " + exception.getMessage());
        }
    }

    /**
     * The prefix is prepended even to the fallback, so a missing key foo gives the prefix followed
     * by <red>Missing message: foo.
     */
    public String message(String key) {
        String prefix = getConfig().getString("messages.prefix", "");
        return prefix + getConfig().getString("messages." + key, "<red>Missing message: " + key);
    }

    public void send(CommandSender sender, String key, Map<String, String> replacements) {
        MessageUtil.send(sender, message(key), replacements);
    }

    public TitleService getTitleService() {
        return titleService;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public AdminWizardService getAdminWizardService() {
        return adminWizardService;
    }

    public boolean isPlaceholderApiEnabled() {
        return placeholderApiEnabled;
    }
}
