// Stand-in for a player on a Minecraft server (stubs/): the host sets its state in these fields.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class StandInPlayer implements Player {
    private final String name;
    private final UUID id = UUID.randomUUID();
    public final Set<String> permissions;
    /** Every message sent to this player, in order. */
    public final List<String> messages = new ArrayList<>();
    public Location location = new Location(0, 64, 0, 0);
    public Vector velocity = new Vector(0, 0, 0);
    public GameMode gameMode = GameMode.SURVIVAL;
    public boolean onGround = true, flying, allowFlight, insideVehicle, gliding, sneaking, online = true;

    public StandInPlayer(String name, String... permissions) {
        this.name = name;
        this.permissions = new HashSet<>(Arrays.asList(permissions));
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public Location getLocation() { return location; }
    public Vector getVelocity() { return velocity; }
    public boolean isOnGround() { return onGround; }
    public boolean isInsideVehicle() { return insideVehicle; }
    public boolean isGliding() { return gliding; }
    public boolean isFlying() { return flying; }
    public boolean getAllowFlight() { return allowFlight; }
    /**
     * Clearing allowFlight leaves flying unchanged here; Bukkit also stops a flying player.
     */
    public void setAllowFlight(boolean flight) { allowFlight = flight; }
    public GameMode getGameMode() { return gameMode; }
    public boolean isOnline() { return online; }
    public boolean isSneaking() { return sneaking; }
    /**
     * Only the listed names count here; Bukkit also weighs operator status and permission
     * defaults.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }

    public void sendMessage(String message) {
        messages.add(message);
        // Also printed to standard output here, unlike Bukkit.
        System.out.println("[to " + name + "] " + message);
    }
}
