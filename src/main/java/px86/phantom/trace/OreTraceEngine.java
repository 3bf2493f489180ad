/*
 * Decides which hidden-ore sites should switch between shown and hidden for one viewer, without
 * calling any server API. The callback overload walks the sites and skips those farther than
 * maxDistance from the first camera. It marks a site visible only if the site is inside the rehide
 * distance and SightCulling finds a line of sight from some camera. It reports only sites whose
 * hidden flag would change. The list overload collects those reports into Update records.
 * chunkInRange is a separate pre-filter on the horizontal distance from the eye to a chunk's
 * square.
 */
package px86.phantom.trace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Pure hidden-ore visibility policy. */
public final class OreTraceEngine {
    private OreTraceEngine() {}

    public record Update(int x, int y, int z, boolean visible, String material) {}

    @FunctionalInterface
    public interface Decision {
        void accept(OreSite site, boolean visible);
    }

    public static List<Update> evaluate(Collection<OreSite> ores, TraceEyes.Camera[] cameras,
            OcclusionGrid grid, SightCulling culling, double maxDistance, boolean rehide,
            double rehideDistance, OreCatalog catalog) {
        // Empty input returns the immutable List.of(), so callers must not add to the result.
        if (ores == null || ores.isEmpty()) return List.of();
        ArrayList<Update> out = new ArrayList<>();
        evaluate(ores, cameras, grid, culling, maxDistance, rehide, rehideDistance, catalog,
                (site, visible) -> out.add(new Update(site.x, site.y, site.z, visible, site.material)));
        return out;
    }

    public static int evaluate(Iterable<OreSite> ores, TraceEyes.Camera[] cameras,
            OcclusionGrid grid, SightCulling culling, double maxDistance, boolean rehide,
            double rehideDistance, OreCatalog catalog, Decision out) {
        // A missing camera array, culling instance or sink yields zero reports instead of an
        // exception; a null catalog means every material may be rehidden.
        if (ores == null || cameras == null || cameras.length == 0 || culling == null || out == null) return 0;
        double maxSq = maxDistance * maxDistance;
        double rehideSq = rehideDistance * rehideDistance;
        // Range is measured from cameras[0] only, which TraceEyes.cameras makes the first-person
        // eye.
        TraceEyes.Camera main = cameras[0];
        int n = 0;
        for (OreSite ore : ores) {
            if (ore == null) continue;
            double distSq = ore.distanceSquaredTo(main.x(), main.y(), main.z());
            if (distSq > maxSq) continue;

            // The short-circuit skips the ray march beyond the rehide distance, so such sites are
            // treated as not visible. For example, with rehideDistance 8 (rehideSq 64), a site at
            // distSq 70 that is still within maxSq goes to the hide branch.
            boolean visible = distSq < rehideSq
                    && culling.isVisibleFromAny(ore.x, ore.y, ore.z, cameras, grid, true);
            if (visible) {
                if (ore.hidden) {
                    out.accept(ore, true);
                    n++;
                }
            } else if (!ore.hidden && rehide && (catalog == null || !catalog.neverRehide(ore.material))) {
                out.accept(ore, false);
                n++;
            }
        }
        return n;
    }

    public static boolean chunkInRange(long key, double eyeX, double eyeZ, double maxDistance) {
        int cx = BlockPosPack.chunkX(key);
        int cz = BlockPosPack.chunkZ(key);
        // Chunk coordinates become block bounds: chunk -2 spans x from -32 to -16.
        double minX = cx << 4;
        double maxX = minX + 16.0;
        double minZ = cz << 4;
        double maxZ = minZ + 16.0;
        // The distance is zero on an axis where the eye lies within the span. For example, eye x
        // -40 against that chunk gives dx 8; the final test uses <=, so a chunk touching the
        // boundary counts.
        double dx = eyeX < minX ? minX - eyeX : eyeX > maxX ? eyeX - maxX : 0.0;
        double dz = eyeZ < minZ ? minZ - eyeZ : eyeZ > maxZ ? eyeZ - maxZ : 0.0;
        return dx * dx + dz * dz <= maxDistance * maxDistance;
    }
}
