/*
 * A mutable per-player record of positions, mask heights, bypass and masking flags, and scan
 * results, plus three synchronised chunk sets. Every scalar field is volatile, so each single read
 * or write is seen across threads, but a group of related fields is not updated as one unit.
 * Integer fields start at Integer.MIN_VALUE or Integer.MAX_VALUE rather than 0, so an untouched
 * record differs from a real position at the origin.
 */
package px86.phantom.track;

import java.util.UUID;

public final class ClientProbe {
    /**
     * The previous* fields and the last* fields below hold the same kinds of values, each as its
     * own group.
     */
    public volatile String previousWorld;
    public volatile UUID previousWorldId;
    public volatile int previousChunkX = Integer.MIN_VALUE;
    public volatile int previousChunkZ = Integer.MIN_VALUE;
    public volatile int previousBlockY = Integer.MAX_VALUE;

    public volatile String lastWorld;
    public volatile UUID lastWorldId;
    public volatile int lastChunkX = Integer.MIN_VALUE;
    public volatile int lastChunkZ = Integer.MIN_VALUE;
    public volatile int lastBlockX = Integer.MIN_VALUE;
    public volatile int lastBlockY = Integer.MAX_VALUE;
    public volatile int lastBlockZ = Integer.MIN_VALUE;

    /**
     * Integer.MAX_VALUE means that no mask or clear height has been stored.
     */
    public volatile int appliedMaskY = Integer.MAX_VALUE;
    public volatile int appliedClearY = Integer.MAX_VALUE;
    public volatile boolean bypass;
    public volatile boolean maskingActive;
    public volatile boolean maskStateKnown;

    /**
     * Chunk coordinates start at Integer.MIN_VALUE until a resync records real ones.
     */
    public volatile int lastResyncChunkX = Integer.MIN_VALUE;
    public volatile int lastResyncChunkZ = Integer.MIN_VALUE;

    /**
     * Inputs of the last vertical path check, stored together with its result.
     */
    public volatile String lastVerticalPathWorld;
    public volatile int lastVerticalPathX = Integer.MIN_VALUE;
    public volatile int lastVerticalPathY = Integer.MIN_VALUE;
    public volatile int lastVerticalPathZ = Integer.MIN_VALUE;
    public volatile int lastVerticalPathMaskY = Integer.MIN_VALUE;
    public volatile boolean lastVerticalPathOpen;

    /**
     * Inputs of the last cave scan; the MIN_VALUE starts mean no scan has been recorded.
     */
    public volatile String lastCaveScanWorld;
    public volatile int lastCaveScanX = Integer.MIN_VALUE;
    public volatile int lastCaveScanY = Integer.MIN_VALUE;
    public volatile int lastCaveScanZ = Integer.MIN_VALUE;
    public volatile int lastCaveScanMaskY = Integer.MIN_VALUE;
    /**
     * One status object reused for every scan; openChunkKeys resets it at the start of each call
     * that receives it.
     */
    public final LineOfSight.ScanStatus caveScanStatus = new LineOfSight.ScanStatus();
    public volatile boolean caveScanNeedsRetry;

    /** Chunks a cave has opened. */
    public final LongChunkSet openChunks = new LongChunkSet();
    /** Open chunks waiting to be sent real. */
    public final LongChunkSet pendingOpenChunks = new LongChunkSet();
    /** Chunks already visited. */
    public final LongChunkSet visitedChunks = new LongChunkSet();
}
