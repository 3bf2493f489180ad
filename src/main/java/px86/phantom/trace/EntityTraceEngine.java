/*
 * Static geometry and ordering helpers for entity line-of-sight checks. isVisible measures from
 * each camera to the nearest point of an axis-aligned box. It skips cameras out of range, treats
 * very close boxes as visible and otherwise asks SightCulling to trace to the block holding that
 * point. inRange does only the distance part. viewerMovedEnough and lookDelta decide whether a
 * viewer's pose changed enough, and prioritize picks which entities to trace first.
 */
package px86.phantom.trace;

public final class EntityTraceEngine {
    /**
     * A distance of 1.5 blocks, kept squared so it can be compared without a square root.
     */
    public static final double CLOSE_DISTANCE_SQUARED = 1.5 * 1.5;

    private EntityTraceEngine() {
    }

    public static boolean isVisible(
            TraceEyes.Camera[] cameras, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, double maxDistance, OcclusionGrid grid, SightCulling traversal) {
        // With no cameras or no culler there is nothing to test with, so the answer falls back to
        // visible.
        if (cameras == null || cameras.length == 0 || traversal == null) return true;
        double distanceSquared = maxDistance * maxDistance;
        for (TraceEyes.Camera camera : cameras) {
            if (camera == null) continue;
            // Clamping each camera coordinate into the box gives the box point nearest the camera.
            // A camera inside the box gets distance zero.
            double nearestX = clamp(camera.x(), minX, maxX);
            double nearestY = clamp(camera.y(), minY, maxY);
            double nearestZ = clamp(camera.z(), minZ, maxZ);
            double dx = nearestX - camera.x();
            double dy = nearestY - camera.y();
            double dz = nearestZ - camera.z();
            double candidateDistanceSquared = dx * dx + dy * dy + dz * dz;
            // An out-of-range camera only skips itself, because another camera may still see the
            // box. False is returned only after every camera fails.
            if (candidateDistanceSquared > distanceSquared) continue;
            if (candidateDistanceSquared <= CLOSE_DISTANCE_SQUARED) return true;
            // The target is the block containing the nearest box point, traced from the camera
            // position along its look direction through the given grid.
            if (traversal.isVisible(
                    VoxelMarch.floor(nearestX),
                    VoxelMarch.floor(nearestY),
                    VoxelMarch.floor(nearestZ),
                    camera.x(),
                    camera.y(),
                    camera.z(),
                    camera.lookX(),
                    camera.lookY(),
                    camera.lookZ(),
                    grid,
                    true
            )) return true;
        }
        return false;
    }

    public static boolean inRange(
            TraceEyes.Camera camera, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, double maxDistance
    ) {
        if (camera == null) return false;
        double nearestX = clamp(camera.x(), minX, maxX);
        double nearestY = clamp(camera.y(), minY, maxY);
        double nearestZ = clamp(camera.z(), minZ, maxZ);
        // A null camera counts as out of range.
        return camera.distanceSquaredTo(nearestX, nearestY, nearestZ) <= maxDistance * maxDistance;
    }

    public static boolean viewerMovedEnough(
            double previousX, double previousY, double previousZ, float previousYaw, float previousPitch,
            double x, double y, double z, float yaw, float pitch, double moveThreshold, float lookThreshold
    ) {
        double dx = x - previousX;
        double dy = y - previousY;
        double dz = z - previousZ;
        // Comparing squared lengths means a threshold of 0.3 is met by any move of 0.3 blocks or
        // more.
        if (dx * dx + dy * dy + dz * dz >= moveThreshold * moveThreshold) return true;
        // Pitch uses a plain difference, while yaw goes through lookDelta to handle wrap-around.
        return lookDelta(previousYaw, yaw) >= lookThreshold || Math.abs(pitch - previousPitch) >= lookThreshold;
    }

    public static float lookDelta(float previousYaw, float yaw) {
        // Example: from 350 to 10, abs(-340) % 360 is 340, and 360 - 340 gives 20. The result is
        // always between 0 and 180.
        float delta = Math.abs(yaw - previousYaw) % 360f;
        return delta > 180f ? 360f - delta : delta;
    }

    // Orders by new entities first, then moved ones, then by distance; keeps at most maximum ids.
    public static int[] prioritize(int[] ids, double[] distances, boolean[] newEntity, boolean[] moved, int maximum) {
        if (ids == null || ids.length == 0 || maximum <= 0) return new int[0];
        int[] order = new int[ids.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        for (int i = 1; i < order.length; i++) {
            int value = order[i];
            int j = i - 1;
            while (j >= 0 && worse(order[j], value, newEntity, moved, distances)) order[j + 1] = order[j--];
            order[j + 1] = value;
        }
        // If maximum exceeds the number of ids, all ids come back, sorted.
        int count = Math.min(maximum, order.length);
        int[] selected = new int[count];
        for (int i = 0; i < count; i++) selected[i] = ids[order[i]];
        return selected;
    }

    private static boolean worse(int leftIndex, int rightIndex, boolean[] newEntity, boolean[] moved, double[] distances) {
        int left = rank(leftIndex, newEntity, moved);
        int right = rank(rightIndex, newEntity, moved);
        if (left != right) return left > right;
        // Without a distances array, every same-rank pair ties and keeps input order.
        double leftDistance = distances == null ? 0 : distances[leftIndex];
        double rightDistance = distances == null ? 0 : distances[rightIndex];
        return leftDistance > rightDistance;
    }

    private static int rank(int index, boolean[] newEntity, boolean[] moved) {
        // Rank 0 is new, 1 is moved and 2 is everything else. A null flag array counts as all
        // false.
        if (newEntity != null && newEntity[index]) return 0;
        if (moved != null && moved[index]) return 1;
        return 2;
    }

    static double clamp(double value, double minimum, double maximum) {
        if (value < minimum) return minimum;
        if (value > maximum) return maximum;
        return value;
    }
}
