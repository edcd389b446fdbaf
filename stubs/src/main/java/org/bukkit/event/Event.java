// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.event;

/**
 * Empty here; a Bukkit Event must supply getHandlers and a HandlerList.
 */
public abstract class Event {}
