/*
 * Drives the RBXTituls plug-in end to end through org.bukkit.Server by feeding it console lines
 * such as join, as, click, chat, papi and tab, then comparing the text each run returns. Each test
 * gets a fresh temporary folder, so config.yml and tituls.db start from what the plug-in writes on
 * its first enable. Expected answers are not hard-coded: message, shown and selected read the live
 * config through RBXTituls.get() and render it with MessageUtil, so they follow edits made by
 * editConfigAndReload. Some checks skip the commands and read titles from the title service, or
 * open the SQLite file with JDBC.
 */
package im.aloweeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import im.aloweeed.model.TitleData;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each job of the plug-in, driven as the console start drives the stand-in server.
final class JobsTest {
    /**
     * JUnit makes a new empty directory for each test, and the plug-in's data lands in
     * plugins/RBXTituls under it, which is why the first enable reports 0 titles.
     */
    @TempDir
    File folder;
    /**
     * Replaced on every start; one test points it at a second folder, and the after-each stop then
     * acts on that server.
     */
    private Server server;

    /**
     * Server.start enables the plug-in but does not drain its output, so the next run call returns
     * the enable log, as the first test checks.
     */
    @BeforeEach
    void start() throws ReflectiveOperationException {
        server = Server.start(folder);
    }

    @AfterEach
    void stop() {
        server.run("stop");
    }

    /**
     * Restarts on the same folder, so the new plug-in instance reads the config and tituls.db the
     * old one left behind; run with no lines only drains the enable log, e.g. one ending in
     * "Loaded 2 titles.".
     */
    private String restart() throws ReflectiveOperationException {
        stop();
        start();
        return server.run();
    }

    // Public titles created by the console, a moment apart so that their order is known.
    private void createPublic(String... texts) throws InterruptedException {
        for (String text : texts) {
            // Runs from the console, which has every permission, so no player has to be online;
            // the public menu later lists these newest first.
            server.run("tituls create public " + text);
            Thread.sleep(2);
        }
    }

    /**
     * A plain text replacement on the file the plug-in wrote, so from must match its default
     * layout exactly, including indentation and line breaks; if it does not match, the file stays
     * as it was and the reload still runs. Returns everything printed since the last run, normally
     * just the reload answer.
     */
    private String editConfigAndReload(String from, String to) throws Exception {
        Path config = folder.toPath().resolve("plugins/RBXTituls/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
        return server.run("tituls reload");
    }

    private static List<TitleData> titles() {
        return RBXTituls.get().getTitleService().allTitles();
    }

    /**
     * Matches the stored text exactly, colour codes included ("&aHero", not "Hero"). When nothing
     * matches, orElseThrow throws NoSuchElementException and the test stops there instead of going
     * on with null.
     */
    private static String id(String text) {
        return titles().stream().filter(title -> title.text().equals(text)).findFirst().orElseThrow().id();
    }

    // A text of config.yml, or a message with its prefix, as a player or the console sees it.
    private static String shown(String path) {
        // A path missing from config.yml renders as an empty string instead of failing on null.
        return Server.plain(MessageUtil.component(RBXTituls.get().getConfig().getString(path, "")));
    }

    private static String message(String key) {
        // Plain serialisation drops the colours, just as the test Server prints the console's
        // messages ("[CONSOLE] " plus Server.plain), so expected and actual lines compare as plain
        // strings.
        return Server.plain(MessageUtil.component(RBXTituls.get().message(key)));
    }

    private static String selected(String text) {
        // %title% is replaced after rendering, so the title must be put into small capitals by
        // hand to match; selected("Mine") gives the selected message with toSmall("Mine") in its
        // place.
        return message("selected").replace("%title%", MessageUtil.toSmall(text));
    }

    // The line of the slot that shows this name in the last menu opened in the output: "SLOT MATERIAL NAME | LORE…".
    private static String slot(String output, String name) {
        // Only the text after the last " opens menu " is searched, so earlier menus in the same
        // output are ignored; if no menu was opened, lastIndexOf gives -1 and substring throws.
        // The quoted name is matched literally at the start of a slot's name, so the first slot
        // whose name begins with it wins, e.g. "10 ENDER_CHEST …" for the private-titles button.
        Matcher line = Pattern.compile("\n  (\\d+ \\w+ " + Pattern.quote(MessageUtil.toSmall(name)) + ".*)")
                .matcher(output.substring(output.lastIndexOf(" opens menu ")));
        return line.find() ? line.group(1) : "none";
    }

    @Test
    void enableWritesConfigOpensDatabaseAndDisableClosesIt() throws Exception {
        File data = new File(folder, "plugins/RBXTituls");
        assertEquals("[RBXTituls] INFO: RBXTituls 2.0 enabled. Loaded 0 titles.\n", server.run());
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(PlaceholderAPI.EXPANSIONS.containsKey("rbxtituls"));
        // Opens the database file directly through the SQLite JDBC driver to see that enabling
        // created both tables.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "tituls.db"));
             ResultSet tables = connection.createStatement().executeQuery("SELECT count(*) FROM sqlite_master WHERE name IN ('titles', 'player_selection')")) {
            assertEquals(2, tables.getInt(1));
        }
        server.run("stop");
        assertFalse(PlaceholderAPI.EXPANSIONS.containsKey("rbxtituls"));
        // SQLite deletes the -wal file when the last connection closes cleanly, so its absence
        // shows that disabling closed the database.
        assertFalse(new File(data, "tituls.db-wal").exists());
    }

    @Test
    void databaseThatCannotOpenIsLoggedAndDisablesThePlugin() throws ReflectiveOperationException {
        // Stops the default server first, so the expansion of its plug-in cannot satisfy the last
        // assertion.
        stop();
        File other = new File(folder, "other");
        // A directory at the database's path leaves SQLite unable to open it as a file.
        assertTrue(new File(other, "plugins/RBXTituls/tituls.db").mkdirs());
        server = Server.start(other);
        // With the plug-in disabled, Server.command finds no command; run catches the
        // IllegalArgumentException and prints it as "Error: …Unknown command: tituls", hence the
        // endsWith check.
        String output = server.run("tituls");
        assertTrue(output.startsWith("[RBXTituls] SEVERE: Could not initialize SQLite"), output);
        assertTrue(output.endsWith("Unknown command: tituls\n"), output);
        assertFalse(PlaceholderAPI.EXPANSIONS.containsKey("rbxtituls"));
    }

    @Test
    void titulsOpensTheRootMenuWithTheAdminPanelForAdminsOnly() {
        server.run("join Alex op", "join Bob");
        String bob = server.run("as Bob tituls");
        assertTrue(bob.startsWith("Bob opens menu \"" + MessageUtil.toSmall("Титулы") + "\""));
        // Without the header line, 27 lines remain, the size of the three-row root menu.
        assertEquals(27, bob.lines().count() - 1);
        assertTrue(slot(bob, "Личные титулы").startsWith("10 ENDER_CHEST"));
        assertTrue(slot(bob, "Публичные титулы").startsWith("13 NETHER_STAR"));
        assertTrue(slot(bob, "Снять титул").startsWith("16 BARRIER"));
        assertEquals("none", slot(bob, "Админ-панель"));
        assertTrue(slot(server.run("as Alex tituls"), "Админ-панель").startsWith("22 COMMAND_BLOCK"));
        assertEquals("[CONSOLE] " + message("player-only") + "\n", server.run("tituls"));
    }

    @Test
    void createStoresPublicAndPrivateTitlesAndAnswersEachFailure() {
        server.run("join Alex op", "join Bob");
        String answer = server.run("as Alex tituls create public &aHero");
        String hero = id("&aHero");
        // Ids are generated, so only their length of 10 is pinned.
        assertEquals(10, hero.length());
        assertEquals("[Alex] " + message("wizard-created").replace("%id%", MessageUtil.toSmall(hero)) + "\n", answer);
        server.run("as Alex tituls create Bob Bob's own");
        // The stored owner must equal the offline-mode UUID that Server.offlineId derives from
        // "OfflinePlayer:Bob".
        assertEquals(Server.offlineId("Bob"), RBXTituls.get().getTitleService().find(id("Bob's own")).orElseThrow().owner());
        assertEquals("[Alex] " + message("invalid-player") + "\n", server.run("as Alex tituls create Nobody x"));
        assertTrue(server.run("as Alex tituls create public " + "a".repeat(300)).contains("[Alex] " + MessageUtil.toSmall("Не удалось создать титул")));
        assertEquals("[Bob] " + message("no-permission") + "\n", server.run("as Bob tituls create public x"));
        assertTrue(server.run("as Alex tituls create public").startsWith("[Alex] " + MessageUtil.toSmall("Использование")));
        // Only Hero and Bob's own were stored; none of the refused creates left a row behind.
        assertEquals(2, titles().size());
    }

    @Test
    void deleteRemovesTheTitleAndTheSelectionsOfIt() throws InterruptedException {
        server.run("join Alex op", "join Bob");
        createPublic("Hero");
        String hero = id("Hero");
        server.run("as Bob tituls select " + hero);
        assertEquals("[Bob] " + message("no-permission") + "\n", server.run("as Bob tituls delete " + hero));
        assertEquals("[Alex] " + message("deleted") + "\n", server.run("as Alex tituls delete " + hero));
        assertEquals("[Alex] " + message("not-found") + "\n", server.run("as Alex tituls delete " + hero));
        // Bob selected the title before the deletion, so false here shows his selection went with
        // it.
        assertEquals("false\n", server.run("papi Bob %rbxtituls_has_selected%"));
        assertTrue(titles().isEmpty());
    }

    @Test
    void selectFollowsVisibilityAndSurvivesARestart() throws Exception {
        server.run("join Alex op", "join Bob", "join Carl");
        createPublic("Hero");
        server.run("tituls create Bob Mine");
        String hero = id("Hero");
        String mine = id("Mine");
        // Carl is no op and Mine is private to Bob, so it is refused in the same way as the
        // unknown id "nothing".
        assertEquals("[Carl] " + message("unavailable") + "\n", server.run("as Carl tituls select " + mine));
        assertEquals("[Carl] " + message("unavailable") + "\n", server.run("as Carl tituls select nothing"));
        assertEquals("[Alex] " + selected("Mine") + "\n", server.run("as Alex tituls select " + mine));
        assertEquals("[Bob] " + selected("Mine") + "\n", server.run("as Bob tituls select " + mine));
        assertEquals("[Carl] " + selected("Hero") + "\n", server.run("as Carl tituls select " + hero));
        assertEquals("[CONSOLE] " + message("player-only") + "\n", server.run("tituls select " + hero));
        // After the restart the selections must come back from tituls.db before the placeholders
        // can read them.
        assertTrue(restart().endsWith("Loaded 2 titles.\n"));
        assertEquals(mine + "\n" + mine + "\n" + hero + "\n", server.run("papi Alex %rbxtituls_id%", "papi Bob %rbxtituls_id%", "papi Carl %rbxtituls_id%"));
    }

    @Test
    void clearEndsOwnOrAnAdminEndsAnotherPlayersSelection() throws InterruptedException {
        server.run("join Alex op", "join Bob");
        createPublic("Hero");
        server.run("as Bob tituls select " + id("Hero"));
        assertEquals("[Bob] " + message("cleared") + "\n", server.run("as Bob tituls clear"));
        assertEquals("false\n", server.run("papi Bob %rbxtituls_has_selected%"));
        server.run("as Bob tituls select " + id("Hero"));
        assertEquals("[Bob] " + message("no-permission") + "\n", server.run("as Bob tituls clear Alex"));
        assertEquals("[Alex] " + message("cleared") + "\n", server.run("as Alex tituls clear Bob"));
        assertEquals("false\n", server.run("papi Bob %rbxtituls_has_selected%"));
        assertEquals("[Alex] " + message("invalid-player") + "\n", server.run("as Alex tituls clear Nobody"));
        // Without a player name, the console gets the usage text rather than player-only.
        assertTrue(server.run("tituls clear").startsWith("[CONSOLE] " + MessageUtil.toSmall("Использование")));
    }

    @Test
    void reloadRereadsConfigAndTitles() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/RBXTituls/tituls.db"))) {
            // The row is written while the plug-in runs, and id("Fresh") after the reload shows
            // that reload rereads titles; the values are positional, so they follow the table's
            // column order.
            connection.createStatement().executeUpdate("INSERT INTO titles VALUES ('fresh', 'Fresh', NULL, 'PUBLIC', 'DIAMOND', 1)");
        }
        server.run("join Bob");
        // The reload answer already uses the edited text, so the config is reread before the
        // answer is sent.
        assertEquals("[CONSOLE] " + MessageUtil.toSmall("[Титулы] Готово.") + "\n", editConfigAndReload("Конфигурация перезагружена.", "Готово."));
        assertEquals("fresh", id("Fresh"));
        assertEquals("[Bob] " + message("no-permission") + "\n", server.run("as Bob tituls reload"));
    }

    @Test
    void usageShowsAdminLinesToAdminsOnly() {
        server.run("join Bob");
        assertEquals(3, server.run("as Bob tituls help").lines().count());
        // The console sees three admin lines more than Bob.
        assertEquals(6, server.run("tituls help").lines().count());
    }

    @Test
    void tabCompletesSubCommandsIdsAndPlayers() throws InterruptedException {
        server.run("join Alex op", "join Bob");
        createPublic("Hero");
        server.run("tituls create Alex Mine");
        String hero = id("Hero");
        // The trailing space makes split with limit -1 keep an empty last argument, so completion
        // runs for an empty prefix.
        assertEquals("tab: select, clear, reload\n", server.run("tab Bob tituls "));
        assertEquals("tab: clear, create\n", server.run("tab Alex tituls c"));
        assertEquals("tab: " + hero + "\n", server.run("tab Bob tituls select "));
        // Alex, an op, also gets his private Mine, which Bob's list above lacks.
        assertEquals("tab: " + id("Mine") + ", " + hero + "\n", server.run("tab Alex tituls select "));
        assertEquals("tab: " + hero + "\n", server.run("tab Alex tituls delete " + hero));
        assertEquals("tab: \n", server.run("tab Bob tituls delete "));
        // Owners offered for create are the online names plus the word public.
        assertEquals("tab: Alex, Bob, public\n", server.run("tab Alex tituls create "));
    }

    @Test
    void titleMenusPageSelectClearAndCancelEveryClick() throws Exception {
        // Shrinks the public menu to two rows with two titles a page, so three titles need two
        // pages; the page buttons sit on the bottom row at slots 9 and 17.
        editConfigAndReload("size: 54\n  items-per-page: 45", "size: 18\n  items-per-page: 2");
        server.run("join Alex op", "join Bob");
        createPublic("One", "Two", "Three");
        String first = server.run("as Bob tituls", "click Bob 13");
        assertTrue(first.contains("Bob opens menu \"" + shown("menu.public-title") + "\""));
        // Newest first: Three and Two fill page one, and One moves to page two.
        assertTrue(slot(first, "Three").startsWith("0 "));
        assertTrue(slot(first, "Two").startsWith("1 "));
        assertEquals("none", slot(first, "One"));
        assertTrue(slot(first, "Следующая страница").startsWith("17 "));
        assertEquals("none", slot(first, "Предыдущая страница"));
        String second = server.run("click Bob 17");
        assertTrue(slot(second, "One").startsWith("0 "));
        assertTrue(slot(second, "One").endsWith(MessageUtil.toSmall("Публичный титул | Нажмите, чтобы выбрать")));
        assertTrue(slot(second, "Предыдущая страница").startsWith("9 "));
        assertEquals("none", slot(second, "Следующая страница"));
        String picked = server.run("click Bob 0");
        assertTrue(picked.startsWith("[Bob] " + selected("One") + "\nBob opens menu"));
        assertTrue(slot(picked, "One").endsWith(MessageUtil.toSmall("Выбран: нажмите, чтобы снять")));
        assertTrue(server.run("click Bob 0").startsWith("[Bob] " + message("cleared") + "\nBob opens menu"));
        // One is deleted while Bob still has the old page open, so his click on it finds nothing.
        server.run("tituls delete " + id("One"));
        assertEquals("[Bob] " + message("not-found") + "\n", server.run("click Bob 0"));
        // Back to page one, Two deleted, then next page: with one title only one page is left, so
        // the menu stays on it with Three at slot 0 and no next button.
        String clamped = server.run("click Bob 9", "tituls delete " + id("Two"), "click Bob 17");
        assertTrue(slot(clamped, "Three").startsWith("0 "));
        assertEquals("none", slot(clamped, "Следующая страница"));
        assertTrue(server.run("click Bob 13").startsWith("Bob opens menu \"" + shown("menu.title") + "\""));
        // The test Server prints "takes" for any click a listener leaves uncancelled, so its
        // absence shows each of these clicks was cancelled.
        assertFalse(server.run("click Bob 0", "click Bob 13", "click Bob 0", "click Bob 0").contains(" takes "));
    }

    @Test
    void rootMenuClicksOpenEachMenuAndClear() throws InterruptedException {
        server.run("join Alex op", "join Bob");
        createPublic("Hero");
        server.run("as Bob tituls select " + id("Hero"));
        assertTrue(server.run("as Bob tituls", "click Bob 10").contains("Bob opens menu \"" + shown("menu.private-title") + "\""));
        assertTrue(server.run("as Bob tituls", "click Bob 13").contains("Bob opens menu \"" + shown("menu.public-title") + "\""));
        assertTrue(server.run("as Bob tituls", "click Bob 16").endsWith("\n[Bob] " + message("cleared") + "\n"));
        assertEquals("false\n", server.run("papi Bob %rbxtituls_has_selected%"));
        // Slot 22 holds nothing for a non-op, so no admin menu opens.
        assertFalse(server.run("as Bob tituls", "click Bob 22").contains(shown("menu.admin-title")));
        assertTrue(server.run("as Alex tituls", "click Alex 22").contains("Alex opens menu \"" + shown("menu.admin-title") + "\""));
    }

    @Test
    void adminMenuShowsIdsDeletesOnShiftRightClickAndStartsTheWizard() {
        server.run("join Alex op", "tituls create Alex Hero");
        String hero = id("Hero");
        assertEquals("[CONSOLE] " + message("player-only") + "\n", server.run("tituls admin"));
        String menu = server.run("as Alex tituls admin");
        assertTrue(menu.startsWith("Alex opens menu \"" + shown("menu.admin-title") + "\""));
        assertTrue(slot(menu, "Hero").endsWith(MessageUtil.toSmall("ID: " + hero + " | Владелец: " + Server.offlineId("Alex") + " | Shift + ПКМ: удалить")));
        String deleted = server.run("click Alex 0 shift-right");
        assertTrue(deleted.startsWith("[Alex] " + message("deleted") + "\nAlex opens menu"));
        assertEquals("none", slot(deleted, "Hero"));
        // Slot 51 closes the menu and starts the chat wizard, which asks for the owner first.
        assertEquals("Alex closes the menu\n[Alex] " + message("wizard-player") + "\n", server.run("click Alex 51"));
    }

    @Test
    void chatWizardAsksOwnerAndTextThenCreatesTheTitle() {
        server.run("join Alex op", "join Bob", "as Alex tituls admin", "click Alex 51");
        // The wizard cancels the chat lines it consumes, so no "<Alex>" line is broadcast for
        // these answers.
        assertEquals("[Alex] " + message("invalid-player") + "\n", server.run("chat Alex Nobody"));
        assertEquals("[Alex] " + message("wizard-title") + "\n", server.run("chat Alex Bob"));
        // A 257-character text is refused and the wizard keeps waiting, which the next line uses.
        assertEquals("[Alex] " + message("invalid-title") + "\n", server.run("chat Alex " + "a".repeat(257)));
        String created = server.run("chat Alex &6Wizard title");
        String id = id("&6Wizard title");
        assertTrue(created.startsWith("[Alex] " + message("wizard-created").replace("%id%", MessageUtil.toSmall(id)) + "\nAlex opens menu \"" + shown("menu.admin-title")));
        assertEquals(Server.offlineId("Bob"), RBXTituls.get().getTitleService().find(id).orElseThrow().owner());
        // "public" is taken as the owner answer and leads straight to the text step.
        assertTrue(server.run("click Alex 51", "chat Alex public").endsWith("[Alex] " + message("wizard-title") + "\n"));
        assertEquals("[Alex] " + message("wizard-cancelled") + "\n", server.run("chat Alex cancel"));
        assertEquals("[Alex] <Alex> hi\n[Bob] <Alex> hi\n", server.run("chat Alex hi"));
        // Quitting drops the pending wizard; rejoining puts Alex last in the online map, so Bob's
        // line now comes first.
        server.run("as Alex tituls admin", "click Alex 51", "quit Alex", "join Alex op");
        assertEquals("[Bob] <Alex> hi\n[Alex] <Alex> hi\n", server.run("chat Alex hi"));
        assertEquals(1, titles().size());
    }

    @Test
    void placeholdersShowTheSelectedTitleAndFillMessages() throws Exception {
        server.run("join Bob");
        createPublic("&aHero");
        String hero = id("&aHero");
        server.run("as Bob tituls select " + hero);
        // Both text placeholders give the raw text with its colour code, both id forms give the
        // id, and an unknown parameter is left as typed.
        assertEquals("&aHero &aHero " + hero + " " + hero + " true %rbxtituls_other%\n",
                server.run("papi Bob %rbxtituls_selected% %rbxtituls_title% %rbxtituls_selected_id% %rbxtituls_id% %rbxtituls_has_selected% %rbxtituls_other%"));
        editConfigAndReload("Титул снят.", "Титул снят: %rbxtituls_has_selected%");
        // It reads false, so the placeholder in the message is filled after the selection is
        // cleared.
        assertTrue(server.run("as Bob tituls clear").endsWith(MessageUtil.toSmall("Титул снят: false") + "\n"));
    }
}
