// Stand-in for the Paper server: plug-in loading, the 20-tick main loop, the worlds, the players and a console on stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final long TICK_NANOS = 50_000_000L;
    private static final int VIEW_DISTANCE = 4;

    private final Path runDir;
    private final File pluginsDir;
    private final List<Path> extraPlugins;
    private final Logger logger = Logger.getLogger("StandIn");
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPlugins plugins;
    private final List<StandInWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private final AtomicInteger entityIds = new AtomicInteger(1);
    private final Thread mainThread;
    private final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>();
    private final CompletableFuture<Void> started = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private final Object outLock = new Object();
    private volatile StringBuilder capture;
    private volatile long currentTick;
    private volatile boolean running = true;
    private Job waiting;
    private long waitUntil;

    private record Job(String line, CompletableFuture<Void> done) {}

    private StandInServer(Path runDir, List<Path> extraPlugins) {
        this.runDir = runDir.toAbsolutePath();
        this.pluginsDir = this.runDir.resolve("plugins").toFile();
        this.extraPlugins = extraPlugins;
        this.plugins = new StandInPlugins(this, pluginsDir);
        this.mainThread = new Thread(this::run, "stand-in main");
    }

    // ---------------------------------------------------------------- entry points

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Paths.get(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.running && (line = in.readLine()) != null) {
            if (!line.isBlank()) server.exec(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Starts a server in runDir; extra plug-ins are jars or class folders holding plugin.yml. */
    public static StandInServer start(Path runDir, Path... extraPlugins) {
        StandInServer server = new StandInServer(runDir, List.of(extraPlugins));
        server.mainThread.start();
        server.started.join();
        return server;
    }

    /** Runs one console line on the main thread between ticks; returns everything printed meanwhile. */
    public synchronized String exec(String line) {
        if (!running) return "";
        StringBuilder out = new StringBuilder();
        capture = out;
        Job job = new Job(line, new CompletableFuture<>());
        jobs.add(job);
        job.done().join();
        synchronized (outLock) {
            capture = null;
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    public <T> T plugin(String name) { return (T) plugins.getPlugin(name); }

    /** Disables the plug-ins and ends the loop; idempotent. */
    public void stop() {
        exec("stop");
        stopped.join();
    }

    // ---------------------------------------------------------------- main loop

    private void run() {
        try {
            startup();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Startup failed", t);
        } finally {
            started.complete(null);
        }
        long next = System.nanoTime();
        try {
            while (running) {
                tick();
                next += TICK_NANOS;
                long sleep = next - System.nanoTime();
                if (sleep > 0) LockSupport.parkNanos(sleep);
                else next = System.nanoTime();
            }
        } finally {
            running = false;
            scheduler.shutdown();
            if (waiting != null) waiting.done().complete(null);
            Job j;
            while ((j = jobs.poll()) != null) j.done().complete(null);
            stopped.complete(null);
        }
    }

    private void tick() {
        currentTick++;
        scheduler.heartbeat(currentTick);
        for (StandInPlayer p : players) p.updateView();
        if (waiting != null) {
            if (currentTick < waitUntil) return;
            waiting.done().complete(null);
            waiting = null;
        }
        Job job = jobs.poll();
        if (job == null) return;
        System.out.println("> " + job.line());
        try {
            if (!console(job)) return;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Console command failed: " + job.line(), t);
        }
        job.done().complete(null);
    }

    private void startup() throws Exception {
        Bukkit.setServer(this);
        PacketEvents.setAPI(new PacketEventsAPI<>());
        installLogging();
        Path bstats = pluginsDir.toPath().resolve("bStats/config.yml");
        Files.createDirectories(bstats.getParent());
        if (!Files.exists(bstats)) Files.writeString(bstats, "enabled: false\n");
        logger.info("Stand-in server starting in " + runDir);
        StandInPlugins.PacketEventsPlugin pe = new StandInPlugins.PacketEventsPlugin(pluginsDir);
        plugins.register(pe);
        plugins.enablePlugin(pe);

        List<File> files = new ArrayList<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(pluginsDir.toPath(), "*.jar")) {
            for (Path p : dir) files.add(p.toFile());
        }
        for (Path p : extraPlugins) files.add(p.toFile());
        List<Plugin> loaded = new ArrayList<>();
        for (File f : plugins.loadOrder(files)) loaded.add(plugins.loadPlugin(f));
        for (Plugin p : loaded) p.onLoad();
        worlds.add(new StandInWorld(this, "world", World.Environment.NORMAL, -64, 320));
        worlds.add(new StandInWorld(this, "world_nether", World.Environment.NETHER, 0, 256));
        worlds.add(new StandInWorld(this, "world_the_end", World.Environment.THE_END, 0, 256));
        for (Plugin p : loaded) plugins.enablePlugin(p);
        logger.info("Stand-in server ready");
    }

    private void shutdown() {
        logger.info("Stand-in server shutting down");
        plugins.disablePlugins();
        running = false;
    }

    // ---------------------------------------------------------------- output

    /** Prints a line to stdout and to the output of the console line being run. */
    void print(String line) {
        synchronized (outLock) {
            System.out.println(line);
            StringBuilder c = capture;
            if (c != null) c.append(line).append('\n');
        }
    }

    /** Flattens a component to its plain text. */
    static String plain(Component component) {
        StringBuilder sb = new StringBuilder();
        appendPlain(component, sb);
        return sb.toString();
    }

    private static void appendPlain(Component c, StringBuilder sb) {
        if (c instanceof TextComponent t) sb.append(t.content());
        for (Component child : c.children()) appendPlain(child, sb);
    }

    private void installLogging() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) root.removeHandler(h);
        root.addHandler(printer(true));
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.setUseParentHandlers(false);
        logger.addHandler(printer(false));
    }

    /** Prints log records; plug-in loggers have already put "[Name] " in front. */
    private Handler printer(boolean prefixLoggerName) {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                String msg = prefixLoggerName ? "[" + record.getLoggerName() + "] " + record.getMessage() : record.getMessage();
                if (record.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(sw));
                    msg = msg + System.lineSeparator() + sw.toString().stripTrailing();
                }
                print(msg);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
    }

    // ---------------------------------------------------------------- console

    /** Runs one console line; false when the job completes later (wait). */
    private boolean console(Job job) {
        String line = job.line().stripLeading();
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "stop" -> shutdown();
            case "wait" -> {
                waiting = job;
                waitUntil = currentTick + Long.parseLong(a[1]);
                return false;
            }
            case "join" -> join(a);
            case "quit" -> quit(player(a[1]));
            case "move", "tp" -> move(a);
            case "perm" -> player(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3]));
            case "setblock" -> world(a[1]).setType(i(a[2]), i(a[3]), i(a[4]), Material.matchMaterial(a[5]));
            case "fill" -> fill(a);
            case "break" -> breakBlock(a);
            case "spawn" -> spawn(a);
            case "client" -> print(player(a[1]).clientBlock(i(a[2]), i(a[3]), i(a[4])));
            case "entities" -> print(player(a[1]).clientEntityIds().toString());
            case "complete" -> {
                String[] w = line.split("\\s+", 3);
                print(complete(w[1].equals("console") ? console : player(w[1]), w[2]).toString());
            }
            case "as" -> {
                String[] w = line.split("\\s+", 3);
                dispatchCommand(player(w[1]), w[2]);
            }
            default -> dispatchCommand(console, line);
        }
        return true;
    }

    private static int i(String s) { return Integer.parseInt(s); }

    private static double d(String s) { return Double.parseDouble(s); }

    private StandInPlayer player(String name) { return (StandInPlayer) getPlayerExact(name); }

    private StandInWorld world(String name) { return (StandInWorld) getWorld(name); }

    private void join(String[] a) {
        String name = a[1];
        UUID uuid = a.length > 5 ? UUID.fromString(a[5]) : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        StandInPlayer p = new StandInPlayer(this, name, uuid, worlds.get(0), d(a[2]), d(a[3]), d(a[4]));
        players.add(p);
        // The join message is only printed and captured here, whereas the server broadcasts it to
        // the online players.
        PlayerJoinEvent event = new PlayerJoinEvent(p, Component.text(name + " joined"));
        plugins.callEvent(event);
        print(plain(event.joinMessage()));
    }

    private void quit(StandInPlayer p) {
        PlayerQuitEvent event = new PlayerQuitEvent(p, Component.text(p.getName() + " left"));
        plugins.callEvent(event);
        p.online = false;
        players.remove(p);
        print(plain(event.quitMessage()));
    }

    /** move player x y z [yaw pitch] / tp player world x y z [yaw pitch] */
    private void move(String[] a) {
        boolean tp = a[0].equals("tp");
        StandInPlayer p = player(a[1]);
        int at = tp ? 3 : 2;
        Location from = p.getLocation();
        World w = tp ? world(a[2]) : from.getWorld();
        float yaw = a.length > at + 4 ? Float.parseFloat(a[at + 3]) : from.getYaw();
        float pitch = a.length > at + 4 ? Float.parseFloat(a[at + 4]) : from.getPitch();
        Location to = new Location(w, d(a[at]), d(a[at + 1]), d(a[at + 2]), yaw, pitch);
        plugins.callEvent(tp ? new PlayerTeleportEvent(p, from, to, PlayerTeleportEvent.TeleportCause.COMMAND)
                : new PlayerMoveEvent(p, from, to));
        // A cancelled or altered move or teleport event is ignored, and the player moves to the
        // parsed location anyway. Paper keeps the player in place when either event is cancelled.
        p.moveTo(to);
        if (w != from.getWorld()) plugins.callEvent(new PlayerChangedWorldEvent(p, from.getWorld()));
    }

    private void fill(String[] a) {
        StandInWorld w = world(a[1]);
        Material m = Material.matchMaterial(a[8]);
        int x1 = i(a[2]), y1 = i(a[3]), z1 = i(a[4]), x2 = i(a[5]), y2 = i(a[6]), z2 = i(a[7]);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++)
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) w.setType(x, y, z, m);
    }

    private void breakBlock(String[] a) {
        StandInPlayer p = player(a[1]);
        int x = i(a[2]), y = i(a[3]), z = i(a[4]);
        plugins.callEvent(new BlockBreakEvent(p.world.getBlockAt(x, y, z), p));
        // The block becomes air even when the break event is cancelled, whereas the server leaves
        // the block standing after a cancelled break.
        p.world.setType(x, y, z, Material.AIR);
    }

    private void spawn(String[] a) {
        StandInWorld w = world(a[1]);
        StandInEntity e = StandInEntity.create(this, a[2], w, d(a[3]), d(a[4]), d(a[5]));
        w.touch(e.chunkX(), e.chunkZ());
        w.entities.put(e.getEntityId(), e);
        print(String.valueOf(e.getEntityId()));
    }

    private List<String> complete(CommandSender sender, String line) {
        int sp = line.indexOf(' ');
        if (sp < 0) {
            return commands.keySet().stream()
                    .filter(l -> l.startsWith(line) && commands.get(l).testPermissionSilent(sender)).sorted().toList();
        }
        PluginCommand command = getPluginCommand(line.substring(0, sp));
        if (command == null || !command.testPermissionSilent(sender)) return List.of();
        return command.tabComplete(sender, line.substring(0, sp), line.substring(sp + 1).split(" ", -1));
    }

    /**
     * Only the command's own name is mapped, and the first plug-in to claim it keeps it. Aliases
     * and the plugin:command form that Bukkit also registers do not resolve here.
     */
    void registerCommand(Plugin plugin, Command command) { commands.putIfAbsent(command.getName(), (PluginCommand) command); }

    // ---------------------------------------------------------------- internals used by the other stand-in classes

    long currentTick() { return currentTick; }

    int nextEntityId() { return entityIds.getAndIncrement(); }

    StandInScheduler scheduler() { return scheduler; }

    StandInPlugins plugins() { return plugins; }

    List<StandInPlayer> players() { return players; }

    // ---------------------------------------------------------------- Server

    @Override
    public String getName() { return "Paper"; }

    @Override
    public String getVersion() { return "1.21.4-standin"; }

    @Override
    public Logger getLogger() { return logger; }

    /**
     * The live list is returned, so callers can change it, whereas Bukkit returns an unmodifiable
     * view.
     */
    @Override
    public Collection<? extends Player> getOnlinePlayers() { return players; }

    @Override
    public Player getPlayerExact(String name) {
        for (StandInPlayer p : players) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /**
     * Always true here, whereas the server reads online-mode from server.properties.
     */
    @Override
    public boolean getOnlineMode() { return true; }

    @Override
    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    public World getWorld(String name) {
        for (StandInWorld w : worlds) if (w.getName().equalsIgnoreCase(name)) return w;
        return null;
    }

    /**
     * Both the view and simulation distances are a fixed 4 chunks here, whereas the server reads
     * them from server.properties.
     */
    @Override
    public int getViewDistance() { return VIEW_DISTANCE; }

    @Override
    public int getSimulationDistance() { return VIEW_DISTANCE; }

    @Override
    public PluginManager getPluginManager() { return plugins; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler.global; }

    @Override
    public AsyncScheduler getAsyncScheduler() { return scheduler.async; }

    /**
     * The lookup is exact and case-sensitive here, whereas Bukkit's command map lowers the name
     * first and also resolves aliases.
     */
    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            // An unknown command gets this message and false here, whereas the server sends its
            // own unknown-command message.
            sender.sendMessage("No such command: " + parts[0]);
            return false;
        }
        command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    /** The console: holds every permission; its messages print as "[CONSOLE] text". */
    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) { print("[CONSOLE] " + message); }

        @Override
        public void sendMessage(Component message) { sendMessage(plain(message)); }

        @Override
        public Server getServer() { return StandInServer.this; }

        @Override
        public String getName() { return "CONSOLE"; }

        /**
         * Every name gives true here, even a permission declared with default false. The server's
         * console, being an operator, does not hold such a permission.
         */
        @Override
        public boolean hasPermission(String name) { return true; }
    }
}
