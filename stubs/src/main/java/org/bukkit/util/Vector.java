// Stand-in for the Bukkit API (stubs/), not the real one.
package org.bukkit.util;

public class Vector {
    private final double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getY() { return y; }

    @Override
    public boolean equals(Object o) {
        // Exact equality here; Bukkit's Vector.equals allows a small epsilon per coordinate.
        return o instanceof Vector v && v.x == x && v.y == y && v.z == z;
    }
}
