// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
