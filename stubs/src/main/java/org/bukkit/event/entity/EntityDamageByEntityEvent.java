// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity entity, double finalDamage) {
        // Cause is fixed to ENTITY_ATTACK here; Bukkit's constructor takes it.
        super(entity, DamageCause.ENTITY_ATTACK, finalDamage);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
