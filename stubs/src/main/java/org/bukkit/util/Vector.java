// Stand-in for the Paper API: a mutable 3D vector.
package org.bukkit.util;

public class Vector {
    protected double x;
    protected double y;
    protected double z;

    public Vector() {}

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vector v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(x, y, z); }

    @Override
    public String toString() { return x + "," + y + "," + z; }
}
