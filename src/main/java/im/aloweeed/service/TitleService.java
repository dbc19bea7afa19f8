/*
 * Manages titles and each player's selected title in the database, with two in-memory caches in
 * front. loadCache fills the title cache from the database and empties the selection cache, which
 * selected then fills lazily. Each write goes to the database first and updates the caches only
 * after that call returns, so a thrown SQLException leaves the caches as they were. Title lookups
 * and lists read only the cache, and every list is sorted newest first.
 */
package im.aloweeed.service;

import im.aloweeed.RBXTituls;
import im.aloweeed.data.Database;
import im.aloweeed.model.TitleData;
import im.aloweeed.model.TitleVisibility;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;

public final class TitleService {
    /**
     * One of these is picked at random as the menu icon of each new title.
     */
    private static final List<Material> ICONS = List.of(
            Material.DIAMOND,
            Material.ELYTRA,
            Material.BLAZE_POWDER,
            Material.REDSTONE,
            Material.LAPIS_LAZULI,
            Material.GOLD_INGOT,
            Material.NETHERITE_INGOT,
            Material.NETHER_STAR,
            Material.MAGMA_CREAM,
            Material.ENDER_EYE
    );

    private final RBXTituls plugin;
    private final Database database;
    private final SecureRandom random = new SecureRandom();
    /**
     * Title id to title; filled by loadCache and kept in step by create and delete.
     */
    private final Map<String, TitleData> titleCache = new ConcurrentHashMap<>();
    /**
     * Player to selected title id, only for players whose selection has been read or set.
     */
    private final Map<UUID, String> selectionCache = new ConcurrentHashMap<>();

    public TitleService(RBXTituls plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
    }

    public void loadCache() throws SQLException {
        titleCache.clear();
        for (TitleData title : database.findAllTitles()) {
            titleCache.put(title.id(), title);
        }
        // Emptied so selections are read again from the database after a reload.
        selectionCache.clear();
    }

    public TitleData create(String text, UUID owner, TitleVisibility visibility) throws SQLException {
        if (text == null || text.isBlank() || text.length() > 256) {
            throw new IllegalArgumentException("Invalid title text");
        }
        if (visibility == TitleVisibility.PRIVATE && owner == null) {
            throw new IllegalArgumentException("Private title requires an owner");
        }
        String id;
        // Repeats until the id is not in the cache; with 33 symbols and 10 characters there are
        // 33^10, about 1.5e15, possible ids, so repeats are rare.
        do {
            id = randomId(10);
        } while (titleCache.containsKey(id));
        TitleData title = new TitleData(id, text, owner, visibility, ICONS.get(random.nextInt(ICONS.size())), System.currentTimeMillis());
        database.insertTitle(title);
        titleCache.put(id, title);
        return title;
    }

    public boolean delete(String id) throws SQLException {
        boolean deleted = database.deleteTitle(id);
        if (deleted) {
            titleCache.remove(id);
            // Any cached selection pointing at the deleted title is dropped as well.
            selectionCache.entrySet().removeIf(entry -> id.equals(entry.getValue()));
        }
        return deleted;
    }

    public Optional<TitleData> find(String id) {
        return Optional.ofNullable(titleCache.get(id));
    }

    public List<TitleData> publicTitles() {
        return titleCache.values().stream()
                .filter(TitleData::isPublic)
                .sorted(Comparator.comparingLong(TitleData::createdAt).reversed())
                .toList();
    }

    public List<TitleData> privateTitles(UUID owner) {
        return titleCache.values().stream()
                .filter(title -> !title.isPublic() && owner.equals(title.owner()))
                .sorted(Comparator.comparingLong(TitleData::createdAt).reversed())
                .toList();
    }

    public List<TitleData> allTitles() {
        return titleCache.values().stream()
                .sorted(Comparator.comparingLong(TitleData::createdAt).reversed())
                .toList();
    }

    public boolean select(UUID playerId, String id, boolean bypassVisibility) throws SQLException {
        TitleData title = titleCache.get(id);
        if (title == null) {
            return false;
        }
        // The bypass lets a player select any title, including another player's private one.
        if (!bypassVisibility && !title.isAvailableTo(playerId)) {
            return false;
        }
        database.setSelectedTitle(playerId, id);
        selectionCache.put(playerId, id);
        return true;
    }

    public void clearSelection(UUID playerId) throws SQLException {
        database.setSelectedTitle(playerId, null);
        selectionCache.remove(playerId);
    }

    public Optional<TitleData> selected(UUID playerId) {
        String id = selectionCache.get(playerId);
        // Not cached yet: read the selection from the database
        if (id == null && !selectionCache.containsKey(playerId)) {
            try {
                id = database.getSelectedTitleId(playerId).orElse(null);
                if (id != null) {
                    selectionCache.put(playerId, id);
                }
            } catch (SQLException exception) {
                plugin.getLogger().severe("Could not read selected title: " + exception.getMessage());
                return Optional.empty();
            }
        }
        // For example, a cached id "abc" whose title was deleted gives null here, and the
        // selection is then cleared.
        TitleData title = id == null ? null : titleCache.get(id);
        if (title != null) {
            return Optional.of(title);
        }
        // Drop a selection whose title is gone
        if (id != null) {
            try {
                clearSelection(playerId);
            } catch (SQLException ignored) {
            }
        }
        return Optional.empty();
    }

    /**
     * Builds an id with SecureRandom, each character drawn uniformly from an alphabet that leaves
     * out l, 0 and 1.
     */
    private String randomId(int length) {
        String alphabet = "abcdefghijkmnopqrstuvwxyz23456789";
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return builder.toString();
    }
}
