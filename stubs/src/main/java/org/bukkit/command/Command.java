// Stand-in (stubs/) for the Paper API, which no registry here serves: only what RBXTituls calls.
package org.bukkit.command;

public abstract class Command {
}
