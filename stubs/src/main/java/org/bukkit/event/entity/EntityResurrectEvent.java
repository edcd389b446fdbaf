// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Cancellable resurrection event holding only its entity; the cancel flag starts false.
 */
public class EntityResurrectEvent extends Event implements Cancellable {
    private final LivingEntity entity;
    private boolean cancelled;

    public EntityResurrectEvent(LivingEntity entity) { this.entity = entity; }

    public LivingEntity getEntity() { return entity; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
