package im.aloweeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import im.aloweeed.model.TitleData;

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

    private static List<TitleData> titles() {
        return RBXTituls.get().getTitleService().allTitles();
    }

    private static TitleData title(String text) {
        return titles().stream().filter(title -> title.text().equals(text)).findFirst().orElseThrow();
    }

    // A message from config.yml as a player or the console sees it.
    private static String message(String key) {
        return Server.plain(MessageUtil.component(RBXTituls.get().message(key)));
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

    @Test
    void createStoresPublicAndPrivateTitlesAndAnswersEachFailure() {
        server.run("join Alex op", "join Bob");
        String answer = server.run("as Alex tituls create public &aHero");
        TitleData hero = title("&aHero");
        assertEquals(10, hero.id().length());
        assertEquals("[Alex] " + message("wizard-created").replace("%id%", MessageUtil.toSmall(hero.id())) + "\n", answer);
        server.run("as Alex tituls create Bob Bob's own");
        assertEquals(Server.offlineId("Bob"), title("Bob's own").owner());
        assertEquals("[Alex] " + message("invalid-player") + "\n", server.run("as Alex tituls create Nobody x"));
        assertTrue(server.run("as Alex tituls create public " + "a".repeat(300)).contains("[Alex] " + MessageUtil.toSmall("Не удалось создать титул")));
        assertEquals("[Bob] " + message("no-permission") + "\n", server.run("as Bob tituls create public x"));
        assertTrue(server.run("as Alex tituls create public").startsWith("[Alex] " + MessageUtil.toSmall("Использование")));
        assertEquals(2, titles().size());
    }
}
