/*
 * Decides whether a block can be seen from a camera by marching voxel cells along the ray from the
 * eye to the block's centre. The block is hidden only when it lies behind the look direction past
 * a margin, or when the march crosses an occluding cell that isSealed judges closed. An occluding
 * cell with an open side neighbour still counts as closed when the next cell from that neighbour
 * toward the target occludes. isVisibleFromAny returns true as soon as one camera passes. Each
 * instance owns one VoxelMarch, so it must not be used by two threads at once.
 */
package px86.phantom.trace;

/** Sealed-face full-block line-of-sight culling for {@link OreSite} targets. */
public final class SightCulling {
    /**
     * Four neighbours in the plane perpendicular to the dominant axis of the ray: x here, then y
     * and z below.
     */
    private static final int[][] FACE_YZ = {{0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
    private static final int[][] FACE_XZ = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}};
    private static final int[][] FACE_XY = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};
    /**
     * Look direction (0,0,1) with the target centre at offset (0,0,-1) gives a dot product of -1,
     * which is behind; an offset of (0,0,-0.5) gives -0.5, which is not.
     */
    private static final double BEHIND_MARGIN = 0.75;

    private final VoxelMarch march = new VoxelMarch();

    /** Marches from the eye to the target's centre; hidden only when an occluding, sealed cell is crossed. */
    public boolean isVisible(int tx, int ty, int tz, double eyeX, double eyeY, double eyeZ,
                             double lookX, double lookY, double lookZ, OcclusionGrid grid, boolean includeBehindGate) {
        double dx = tx + 0.5 - eyeX, dy = ty + 0.5 - eyeY, dz = tz + 0.5 - eyeZ;
        double distSq = dx * dx + dy * dy + dz * dz;
        if (distSq < 1e-8) return true;
        // The gate needs a unit look vector; TraceEyes cameras are normalized.
        if (includeBehindGate && isBehindUnitLook(dx, dy, dz, lookX, lookY, lookZ)) return false;

        double dist = Math.sqrt(distSq);
        march.reset(eyeX, eyeY, eyeZ, dx, dy, dz, dist);
        int[] first = march.next();
        if (first == null) return true;
        // The first cell is never tested for occlusion; a null march or a first cell that is the
        // target counts as visible.
        if (first[0] == tx && first[1] == ty && first[2] == tz) return true;

        int[] cell;
        while ((cell = march.next()) != null) {
            int x = cell[0], y = cell[1], z = cell[2];
            if (x == tx && y == ty && z == tz) return true;
            // Cells outside the grid's Y range count as visible.
            if (y < grid.minY() || y > grid.maxY()) return true;
            if (!grid.isOccluding(x, y, z)) continue;
            if (isSealed(grid, x, y, z, tx, ty, tz, eyeX, eyeY, eyeZ)) return false;
        }
        return true;
    }

    public boolean isVisibleFromAny(int tx, int ty, int tz, TraceEyes.Camera[] cameras,
                                    OcclusionGrid grid, boolean includeBehindGate) {
        if (cameras == null || cameras.length == 0) return false;
        for (TraceEyes.Camera camera : cameras) {
            if (camera != null && isVisible(tx, ty, tz, camera.x(), camera.y(), camera.z(),
                    camera.lookX(), camera.lookY(), camera.lookZ(), grid, includeBehindGate)) return true;
        }
        return false;
    }

    static boolean isBehind(double tcx, double tcy, double tcz, double lookX, double lookY, double lookZ) {
        double len = Math.sqrt(lookX * lookX + lookY * lookY + lookZ * lookZ);
        // A zero look vector never marks anything as behind.
        if (len < 1e-8) return false;
        return isBehindUnitLook(tcx, tcy, tcz, lookX / len, lookY / len, lookZ / len);
    }

    static boolean isBehindUnitLook(double tcx, double tcy, double tcz, double ux, double uy, double uz) {
        return tcx * ux + tcy * uy + tcz * uz < -BEHIND_MARGIN;
    }

    static boolean isSealed(OcclusionGrid grid, int ox, int oy, int oz,
                            int tx, int ty, int tz, double eyeX, double eyeY, double eyeZ) {
        double dx = ox + 0.5 - eyeX, dy = oy + 0.5 - eyeY, dz = oz + 0.5 - eyeZ;
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // The dominant axis of the eye-to-occluder vector picks the faces, with ties going to x
        // and then y. For example, (3,3,1) uses FACE_YZ.
        int[][] faces = ax >= ay && ax >= az ? FACE_YZ : ay >= az ? FACE_XZ : FACE_XY;
        for (int[] face : faces) {
            int x = ox + face[0], y = oy + face[1], z = oz + face[2];
            // The target itself next to the occluder leaves the occluder unsealed.
            if (x == tx && y == ty && z == tz) return false;
            if (grid.isOccluding(x, y, z)) continue;
            // An open side neighbour is sealed only if the next cell toward the target occludes.
            int sx = x + Integer.signum(tx - x), sy = y + Integer.signum(ty - y), sz = z + Integer.signum(tz - z);
            if (sx == tx && sy == ty && sz == tz) return false;
            // Every open neighbour must be backed by an occluding cell toward the target; one open
            // path makes the occluder unsealed.
            if (!grid.isOccluding(sx, sy, sz)) return false;
        }
        return true;
    }
}
