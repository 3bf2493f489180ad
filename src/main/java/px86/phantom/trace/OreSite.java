package px86.phantom.trace;

/**
 * Block position and material of a traced site. The hidden flag is mutable so
 * it can be toggled in place.
 */
public final class OreSite {
    public final int x;
    public final int y;
    public final int z;
    public final String material;
    /**
     * Volatile, so a flag flipped on one thread is seen by readers on other threads without
     * locking.
     */
    public volatile boolean hidden;

    public OreSite(int x, int y, int z, String material, boolean hidden) {
        this.x = x;
        this.y = y;
        this.z = z;
        // A null material becomes an empty string, which isTraceBlock never matches.
        this.material = material == null ? "" : material;
        this.hidden = hidden;
    }

    public long packed() { return BlockPosPack.pack(x, y, z); }
    /**
     * Block 3 has centre 3.5; distances are measured from the centre, not the corner.
     */
    public double centerX() { return x + 0.5D; }
    public double centerY() { return y + 0.5D; }
    public double centerZ() { return z + 0.5D; }

    /**
     * Squared to avoid a square root; compare against a squared radius, e.g. 64 for 8 blocks.
     */
    public double distanceSquaredTo(double px, double py, double pz) {
        double dx = centerX() - px;
        double dy = centerY() - py;
        double dz = centerZ() - pz;
        return dx * dx + dy * dy + dz * dz;
    }
}
