// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    Player getPlayer(String name);
    Collection<? extends Player> getOnlinePlayers();
    BukkitScheduler getScheduler();
}
