package im.aloweeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job of the plug-in, driven as the console start drives the stand-in server.
final class JobsTest {
    @TempDir
    File folder;
    private Server server;

    @BeforeEach
    void start() throws ReflectiveOperationException {
        server = Server.start(folder);
    }

    @AfterEach
    void stop() {
        server.run("stop");
    }

    @Test
    void enableWritesConfigOpensDatabaseAndDisableClosesIt() throws Exception {
        File data = new File(folder, "plugins/RBXTituls");
        assertEquals("[RBXTituls] INFO: RBXTituls 2.0 enabled. Loaded 0 titles.\n", server.run());
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(PlaceholderAPI.EXPANSIONS.containsKey("rbxtituls"));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "tituls.db"));
             ResultSet tables = connection.createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE name IN ('titles', 'player_selection')")) {
            assertEquals(2, tables.getInt(1));
        }
        server.run("stop");
        assertFalse(PlaceholderAPI.EXPANSIONS.containsKey("rbxtituls"));
        assertFalse(new File(data, "tituls.db-wal").exists());
    }
}
