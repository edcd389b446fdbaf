// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
