// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.command;

public abstract class Command {
    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
