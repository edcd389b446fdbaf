// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit;

public class Location {
    private final double x, y, z;
    private final float pitch;

    public Location(double x, double y, double z, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getPitch() { return pitch; }

    /**
     * No world check here; Bukkit's distance throws when worlds differ or are missing.
     */
    public double distance(Location o) {
        return Math.sqrt((x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z));
    }
}
