// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.command;

public class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No executor gives false here; Bukkit falls back to the owning plugin.
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
