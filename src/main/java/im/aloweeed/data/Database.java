/*
 * Stores titles and each player's chosen title in a SQLite file in the plugin data folder, over
 * one JDBC connection. Every public method is synchronized on the instance and first reopens the
 * connection if it is missing or closed, so connect need not be called before other methods. Rows
 * are mapped to TitleData by readTitle, which the single-title lookup and the list queries share.
 * Deleting a title clears any selection that points at it, through the foreign key's ON DELETE SET
 * NULL.
 */
package im.aloweeed.data;

import im.aloweeed.RBXTituls;
import im.aloweeed.model.TitleData;
import im.aloweeed.model.TitleVisibility;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Material;

public final class Database implements AutoCloseable {
    private final RBXTituls plugin;
    /**
     * Null until connect succeeds; only read or replaced while holding the instance lock.
     */
    private Connection connection;

    public Database(RBXTituls plugin) {
        this.plugin = plugin;
    }

    /**
     * Reruns safely: the CREATE ... IF NOT EXISTS statements leave existing tables and rows as
     * they are.
     */
    public synchronized void connect() throws SQLException {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new SQLException("Could not create plugin data directory");
        }

        File file = new File(plugin.getDataFolder(), "tituls.db");
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // SQLite keeps foreign keys off by default and per connection, so this must run on
            // every new connection for ON DELETE SET NULL to work.
            statement.execute("PRAGMA foreign_keys = ON");
            statement.execute("PRAGMA journal_mode = WAL");
            statement.execute("PRAGMA synchronous = NORMAL");
            // Waits up to 5000 ms for a lock held elsewhere instead of failing at once with a busy
            // error.
            statement.execute("PRAGMA busy_timeout = 5000");
            // Visibility is stored as the enum constant name; the CHECK makes inserting any name
            // other than PUBLIC or PRIVATE fail. owner_uuid is null for ownerless titles.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS titles (
                        id TEXT PRIMARY KEY,
                        text TEXT NOT NULL,
                        owner_uuid TEXT NULL,
                        visibility TEXT NOT NULL CHECK (visibility IN ('PUBLIC', 'PRIVATE')),
                        icon TEXT NOT NULL,
                        created_at INTEGER NOT NULL
                    )
                    """);
            // One row per player; a null title_id and a missing row both mean no selection to
            // getSelectedTitleId.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS player_selection (
                        player_uuid TEXT PRIMARY KEY,
                        title_id TEXT NULL,
                        updated_at INTEGER NOT NULL,
                        FOREIGN KEY(title_id) REFERENCES titles(id) ON DELETE SET NULL
                    )
                    """);
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_titles_owner ON titles(owner_uuid)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_titles_visibility ON titles(visibility)");
        }
    }

    /**
     * Reconnecting also reruns the schema setup; callers hold the lock, so two threads cannot
     * reconnect at once.
     */
    private void ensureConnected() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connect();
        }
    }

    public synchronized void insertTitle(TitleData title) throws SQLException {
        ensureConnected();
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO titles(id, text, owner_uuid, visibility, icon, created_at)
                VALUES (?, ?, ?, ?, ?, ?)
                """)) {
            statement.setString(1, title.id());
            statement.setString(2, title.text());
            if (title.owner() == null) {
                statement.setNull(3, Types.VARCHAR);
            } else {
                statement.setString(3, title.owner().toString());
            }
            statement.setString(4, title.visibility().name());
            // Stored by Material name; readTitle falls back to NAME_TAG if the name no longer
            // resolves.
            statement.setString(5, title.icon().name());
            statement.setLong(6, title.createdAt());
            // A duplicate id breaks the primary key and throws SQLException rather than
            // overwriting.
            statement.executeUpdate();
        }
    }

    public synchronized boolean deleteTitle(String id) throws SQLException {
        ensureConnected();
        try (PreparedStatement statement = connection.prepareStatement("DELETE FROM titles WHERE id = ?")) {
            statement.setString(1, id);
            // False for an unknown id.
            return statement.executeUpdate() > 0;
        }
    }

    public synchronized Optional<TitleData> findTitle(String id) throws SQLException {
        ensureConnected();
        try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM titles WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Optional.of(readTitle(result)) : Optional.empty();
            }
        }
    }

    public synchronized List<TitleData> findPublicTitles() throws SQLException {
        return queryTitles("SELECT * FROM titles WHERE visibility = 'PUBLIC' ORDER BY created_at DESC");
    }

    public synchronized List<TitleData> findPrivateTitles(UUID owner) throws SQLException {
        ensureConnected();
        // Ownerless private titles never match, since NULL is never equal to the parameter.
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT * FROM titles WHERE visibility = 'PRIVATE' AND owner_uuid = ? ORDER BY created_at DESC")) {
            statement.setString(1, owner.toString());
            try (ResultSet result = statement.executeQuery()) {
                return readTitles(result);
            }
        }
    }

    public synchronized List<TitleData> findAllTitles() throws SQLException {
        return queryTitles("SELECT * FROM titles ORDER BY created_at DESC");
    }

    /**
     * Only called with fixed SQL from this class, so a plain Statement is used.
     */
    private List<TitleData> queryTitles(String sql) throws SQLException {
        ensureConnected();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(sql)) {
            return readTitles(result);
        }
    }

    private List<TitleData> readTitles(ResultSet result) throws SQLException {
        List<TitleData> titles = new ArrayList<>();
        while (result.next()) {
            titles.add(readTitle(result));
        }
        return titles;
    }

    private TitleData readTitle(ResultSet result) throws SQLException {
        String ownerValue = result.getString("owner_uuid");
        // A non-UUID string here makes UUID.fromString throw IllegalArgumentException and fails
        // the whole query.
        UUID owner = ownerValue == null ? null : UUID.fromString(ownerValue);
        // An unknown name or an air material falls back to NAME_TAG, so the returned icon is never
        // air.
        Material icon = Material.matchMaterial(result.getString("icon"));
        if (icon == null || icon.isAir()) {
            icon = Material.NAME_TAG;
        }

        return new TitleData(
                result.getString("id"),
                result.getString("text"),
                owner,
                TitleVisibility.valueOf(result.getString("visibility")),
                icon,
                result.getLong("created_at")
        );
    }

    /**
     * Upsert: inserts the player's first row, otherwise replaces title_id and stamps updated_at. A
     * null titleId records a cleared selection; an id with no matching title fails the foreign key
     * check and throws.
     */
    public synchronized void setSelectedTitle(UUID playerId, String titleId) throws SQLException {
        ensureConnected();
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO player_selection(player_uuid, title_id, updated_at)
                VALUES (?, ?, ?)
                ON CONFLICT(player_uuid) DO UPDATE SET title_id = excluded.title_id, updated_at = excluded.updated_at
                """)) {
            statement.setString(1, playerId.toString());
            if (titleId == null) {
                statement.setNull(2, Types.VARCHAR);
            } else {
                statement.setString(2, titleId);
            }
            statement.setLong(3, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    public synchronized Optional<String> getSelectedTitleId(UUID playerId) throws SQLException {
        ensureConnected();
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT title_id FROM player_selection WHERE player_uuid = ?")) {
            statement.setString(1, playerId.toString());
            try (ResultSet result = statement.executeQuery()) {
                if (!result.next()) {
                    return Optional.empty();
                }
                // ofNullable turns a cleared or deleted selection into empty.
                return Optional.ofNullable(result.getString("title_id"));
            }
        }
    }

    @Override
    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            // The field is not reset, but isClosed then reports true, so a later call reopens
            // through ensureConnected.
            connection.close();
        } catch (SQLException exception) {
            // Failures are logged, not thrown, which the narrower close signature allows.
            plugin.getLogger().warning("Could not close SQLite database: " + exception.getMessage());
        }
    }
}
