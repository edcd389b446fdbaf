// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.plugin;

public interface Plugin {}
