// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    boolean isOnline();
}
