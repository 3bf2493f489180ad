package px86.phantom.store;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.LongStream;

/**
 * Visited chunk keys per player and world, kept as raw big-endian longs in
 * visited/&lt;player&gt;/&lt;world&gt;.bin under the data folder. One background thread runs appends
 * and loads in the order they were asked for, so a load always sees the writes queued before it.
 */
public final class VisitedChunkStore {

    private static final Runnable STOP = () -> { };

    private final Path root;
    private final Logger logger;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private Thread worker;
    private volatile boolean closed;

    public VisitedChunkStore(Path dataFolder, Logger logger) {
        this.root = dataFolder.resolve("visited");
        this.logger = logger;
    }

    public synchronized void start() {
        if (worker != null || closed) return;
        worker = Thread.ofPlatform().daemon(true).name("Phantom-VisitedChunks").start(this::drain);
    }

    /** Runs what is still queued, then stops the thread. */
    public synchronized void close() {
        if (closed) return;
        closed = true;
        queue.add(STOP);
        if (worker == null) {
            // Never started: the queued work runs on the caller.
            drain();
            return;
        }
        try {
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void enqueue(UUID player, UUID world, long[] chunks, int count) {
        if (closed || player == null || world == null || chunks == null || count <= 0) return;
        long[] copy = Arrays.copyOf(chunks, count);
        queue.add(() -> append(file(player, world), copy));
    }

    /** Hands the stored keys to callback on the store's thread; an empty array when none. */
    public void load(UUID player, UUID world, Consumer<long[]> callback) {
        if (closed || player == null || world == null || callback == null) return;
        queue.add(() -> callback.accept(read(file(player, world))));
    }

    private void drain() {
        try {
            for (Runnable task = queue.take(); task != STOP; task = queue.take()) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "Visited chunk task failed", e);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Path file(UUID player, UUID world) {
        return root.resolve(player.toString()).resolve(world + ".bin");
    }

    private void append(Path file, long[] chunks) {
        ByteBuffer bytes = ByteBuffer.allocate(chunks.length * Long.BYTES);
        bytes.asLongBuffer().put(chunks);
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, bytes.array(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save visited chunks to " + file, e);
        }
    }

    private long[] read(Path file) {
        try {
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file));
            // A torn last write leaves fewer than eight bytes at the end; they are ignored.
            long[] keys = new long[bytes.remaining() / Long.BYTES];
            bytes.asLongBuffer().get(keys);
            return LongStream.of(keys).distinct().toArray();
        } catch (NoSuchFileException e) {
            return new long[0];
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not read visited chunks from " + file, e);
            return new long[0];
        }
    }
}
