package px86.phantom.trace;

/** Read-only view of which blocks stop line of sight. */
public interface OcclusionGrid {
    /** @return true if the block fully stops line of sight. */
    boolean isOccluding(int x, int y, int z);

    /** @return whether this block is known/loaded enough to be trusted. */
    default boolean isLoaded(int x, int y, int z) {
        // By default every block counts as loaded.
        return true;
    }

    /**
     * Both bounds are inclusive, so the defaults span 384 block rows.
     */
    default int minY() {
        return -64;
    }

    default int maxY() {
        return 319;
    }
}
