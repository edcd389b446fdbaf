// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, CommandSender {
    String getName();
    boolean isFlying();
    boolean getAllowFlight();
    void setAllowFlight(boolean flight);
    GameMode getGameMode();
    boolean isOnline();
    boolean isSneaking();
}
