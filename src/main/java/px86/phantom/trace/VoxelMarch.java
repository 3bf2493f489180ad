/*
 * Walks a ray through the unit block grid one cell at a time, always crossing into the
 * neighbouring cell whose boundary the ray reaches first. reset normalises the direction and works
 * out, for each axis, the step sign, the ray distance to the first cell boundary (tMax) and the
 * distance between boundaries (tDelta). next then hands out the current cell and calls advance,
 * which moves along the axis with the smallest tMax until that crossing would lie beyond the
 * distance limit. next depends on state that only reset sets, and it returns one reused array.
 */
package px86.phantom.trace;

public final class VoxelMarch {
    private int x;
    private int y;
    private int z;
    private int stepX;
    private int stepY;
    private int stepZ;

    private double tMaxX;
    private double tMaxY;
    private double tMaxZ;
    private double tDeltaX;
    private double tDeltaY;
    private double tDeltaZ;

    private double limit;
    private boolean done;
    private final int[] cell = new int[3];

    public VoxelMarch reset(double originX, double originY, double originZ,
                            double dirX, double dirY, double dirZ, double maxDistance) {
        // A zero, infinite or NaN length cannot be normalised, so those inputs take the
        // single-cell path below.
        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        if (length == 0.0 || !Double.isFinite(length)) {

            // With every tMax infinite and limit 0, the first advance finds tMaxZ > limit and sets
            // done, so next yields only the origin cell, once.
            x = floor(originX);
            y = floor(originY);
            z = floor(originZ);
            stepX = stepY = stepZ = 1;
            tMaxX = tMaxY = tMaxZ = Double.POSITIVE_INFINITY;
            tDeltaX = tDeltaY = tDeltaZ = Double.POSITIVE_INFINITY;
            limit = 0.0;
            done = false;
            return this;
        }
        // With a unit direction, tMax and tDelta are distances in blocks along the ray, so they
        // compare directly with limit.
        dirX /= length;
        dirY /= length;
        dirZ /= length;

        x = floor(originX);
        y = floor(originY);
        z = floor(originZ);
        // A zero component still gets step 1, but its tMax and tDelta are infinite, so advance
        // never picks that axis while another component is non-zero.
        stepX = dirX < 0.0 ? -1 : 1;
        stepY = dirY < 0.0 ? -1 : 1;
        stepZ = dirZ < 0.0 ? -1 : 1;

        // Example: origin 2.3 gives cell 2; moving +x the boundary is 0.7 away, moving -x it is
        // 0.3 away, each divided by |dir| on that axis.
        tMaxX = firstBoundary(originX, x, stepX, dirX);
        tMaxY = firstBoundary(originY, y, stepY, dirY);
        tMaxZ = firstBoundary(originZ, z, stepZ, dirZ);

        // Ray distance needed to cross one whole cell on this axis; a component of 0.5 gives 2.0.
        tDeltaX = dirX == 0.0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dirX);
        tDeltaY = dirY == 0.0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dirY);
        tDeltaZ = dirZ == 0.0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dirZ);

        // The absolute value makes a negative maxDistance act like its positive.
        limit = Math.abs(maxDistance);
        done = false;
        return this;
    }

    /**
     * @return the next voxel, or null once the ray has left&nbsp;{@code maxDistance}
     */
    public int[] next() {
        // The same array is returned on every call, so its contents change on the next call.
        if (done) return null;
        cell[0] = x;
        cell[1] = y;
        cell[2] = z;
        // Advancing only after copying means the first call yields the origin cell itself.
        advance();
        return cell;
    }

    public int currentX() {
        return x;
    }

    public int currentY() {
        return y;
    }

    public int currentZ() {
        return z;
    }

    /**
     * On equal tMax values Z wins over X or Y, and Y wins over X. When the chosen crossing lies
     * past limit, done is set and x, y, z stay on the last returned cell; for example limit 0.5
     * with the nearest boundary at 0.7 ends after the origin cell.
     */
    private void advance() {
        if (tMaxX < tMaxY) {
            if (tMaxX < tMaxZ) {
                if (tMaxX > limit) {
                    done = true;
                    return;
                }
                x += stepX;
                tMaxX += tDeltaX;
            } else {
                if (tMaxZ > limit) {
                    done = true;
                    return;
                }
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        } else if (tMaxY < tMaxZ) {
            if (tMaxY > limit) {
                done = true;
                return;
            }
            y += stepY;
            tMaxY += tDeltaY;
        } else {
            if (tMaxZ > limit) {
                done = true;
                return;
            }
            z += stepZ;
            tMaxZ += tDeltaZ;
        }
    }

    /**
     * A cast truncates toward zero, so negative fractions need one subtracted: -2.5 truncates to
     * -2, and since -2.5 < -2 the result is -3, while 2.5 gives 2.
     */
    static int floor(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    private static double firstBoundary(double origin, int cell, int step, double dir) {
        // A zero component never reaches a boundary.
        if (dir == 0.0) return Double.POSITIVE_INFINITY;
        double boundary = (step > 0 ? (cell + 1) - origin : origin - cell);
        return boundary / Math.abs(dir);
    }
}
