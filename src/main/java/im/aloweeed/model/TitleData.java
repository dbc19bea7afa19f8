/*
 * Immutable title entry: id, text, owning player, visibility, menu icon and creation time in
 * milliseconds.
 */
package im.aloweeed.model;

import java.util.UUID;

import org.bukkit.Material;

public record TitleData(
        String id,
        String text,
        UUID owner,
        TitleVisibility visibility,
        Material icon,
        long createdAt
) {
    public boolean isPublic() {
        return visibility == TitleVisibility.PUBLIC;
    }

    /**
     * A private title with a null owner is available to nobody.
     */
    public boolean isAvailableTo(UUID playerId) {
        return isPublic() || (owner != null && owner.equals(playerId));
    }
}
