// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {
    /**
     * Two causes here; Bukkit lists many more.
     */
    public enum DamageCause { ENTITY_ATTACK, FALL }

    private final Entity entity;
    private final DamageCause cause;
    private final double finalDamage;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause, double finalDamage) {
        this.entity = entity;
        this.cause = cause;
        this.finalDamage = finalDamage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    /**
     * Fixed at construction here; Bukkit derives it from the damage modifiers.
     */
    public double getFinalDamage() { return finalDamage; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
