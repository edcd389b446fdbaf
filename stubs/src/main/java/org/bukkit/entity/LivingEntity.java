// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    boolean isGliding();
}
