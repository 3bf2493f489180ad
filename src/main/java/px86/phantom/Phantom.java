/*
 * Plugin entry point that makes sure the packet library is present when it loads, validates
 * configuration when it is enabled, and then, in a scheduled task, builds the presence tracker,
 * chunk packet filter, terrain, ore and entity pulses, trace listener and admin command. Those
 * components live in fields, are reached through getters and are stopped and nulled in onDisable
 * before the worker pool is drained. The volatile settings and armed fields are swapped whole, so
 * readers see either the old or the new value; reloadConfigModel replaces settings only after
 * validation succeeds. It also serves as the TerrainAccess API, answering whether a player is
 * masked and resolving per-player clear and mask depths through optional resolver hooks.
 */
package px86.phantom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

import px86.phantom.access.TerrainAccess;
import px86.phantom.admin.AdminCommands;
import px86.phantom.bstats.bukkit.Metrics;
import px86.phantom.conf.ConfigMerge;
import px86.phantom.conf.Options;
import px86.phantom.conf.OptionsIO;
import px86.phantom.conf.RulesCheck;
import px86.phantom.platform.ChunkPush;
import px86.phantom.platform.PeBootstrap;
import px86.phantom.platform.RealmFilter;
import px86.phantom.platform.Sched;
import px86.phantom.pulse.TerrainPulse;
import px86.phantom.store.VisitedChunkStore;
import px86.phantom.trace.EntityTracePulse;
import px86.phantom.trace.HiddenOreBook;
import px86.phantom.trace.OreTracePulse;
import px86.phantom.trace.TraceListener;
import px86.phantom.track.ClientProbe;
import px86.phantom.track.PresenceHub;
import px86.phantom.wire.ChunkWireFilter;

public final class Phantom extends JavaPlugin implements TerrainAccess {

    private static final int BSTATS_PLUGIN_ID = 28305;

    /**
     * Set true at the start of onEnable and false at the start of onDisable; isClientMasked
     * answers false whenever it is false, and setArmed lets callers toggle it.
     */
    private volatile boolean armed = false;

    /**
     * Null before the first successful reload and after onDisable, so every reader checks for
     * null.
     */
    private volatile Options settings;

    private PresenceHub presence;
    private ChunkWireFilter wireFilter;
    private TerrainPulse pulse;
    private HiddenOreBook oreBook;
    private OreTracePulse orePulse;
    private EntityTracePulse entityPulse;
    private VisitedChunkStore visitedChunks;
    private ExecutorService pool;

    /**
     * Optional per-player resolvers installed through the API; null means the configured base
     * depth is used.
     */
    private Function<Player, Integer> maskDepthHook;
    private Function<Player, Integer> clearDepthHook;

    @Override
    public void onLoad() {
        // A failure here is only logged, because onEnable tries again and disables the plugin if
        // it still fails.
        if (!PeBootstrap.ensure(this)) {
            getLogger().severe("Phantom requires PacketEvents 2.13.0. Autodownload failed; place the jar in plugins/ and restart.");
        }
    }

    @Override
    public void onEnable() {
        armed = true;
        // ensure is skipped when the library is already available, so it is attempted a second
        // time only if the first attempt failed.
        if (!PeBootstrap.isAvailable() && !PeBootstrap.ensure(this)) {
            getLogger().severe("Phantom cannot enable without PacketEvents 2.13.0");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Writes the bundled config only when none exists, so the merge and load in
        // reloadConfigModel always have a file to read.
        saveDefaultConfig();
        if (!reloadConfigModel()) {
            getLogger().severe("Phantom cannot start with an invalid configuration");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        new Metrics(this, BSTATS_PLUGIN_ID);
        // Startup runs as a scheduled task rather than inline, so every component is built after
        // onEnable has returned.
        Sched.runTask(this, this::startPlugin);
    }

    private void startPlugin() {
        syncWorldLists();
        // The pool is created only when absent or shut down; its size comes from workerThreads at
        // creation, so a later reload does not resize it.
        if (pool == null || pool.isShutdown()) {
            // Daemon threads named Phantom-Worker-1, Phantom-Worker-2 and so on, so they do not
            // keep the JVM alive on their own.
            ThreadFactory tf = Thread.ofPlatform()
                    .daemon(true)
                    .name("Phantom-Worker-", 1)
                    .factory();
            pool = Executors.newFixedThreadPool(settings.workerThreads(), tf);
        }
        // Runs while presence is still null, so the store is opened without calling
        // reloadVisitedMemory; the hub built next sees the store from the start.
        syncVisitedChunkStore();
        presence = new PresenceHub(this);
        getServer().getPluginManager().registerEvents(presence, this);
        // The filter and the terrain pulse both take the hub, so it must be built first; likewise
        // oreBook must exist before OreTracePulse receives it.
        wireFilter = new ChunkWireFilter(this, presence);
        wireFilter.register();
        pulse = new TerrainPulse(this, presence);
        pulse.start();
        oreBook = new HiddenOreBook();
        orePulse = new OreTracePulse(this, oreBook);
        orePulse.start();
        entityPulse = new EntityTracePulse(this);
        entityPulse.start();
        getServer().getPluginManager().registerEvents(new TraceListener(this), this);
        AdminCommands ac = new AdminCommands(this);
        // getCommand returns null when the command is not declared in plugin.yml, so the executor
        // is only set when it exists.
        if (getCommand("phantom") != null) {
            getCommand("phantom").setExecutor(ac);
            getCommand("phantom").setTabCompleter(ac);
        }
    }

    @Override
    public void onDisable() {
        // Cleared first so that API calls arriving during teardown already answer false.
        armed = false;
        // Every component is null-checked because startPlugin may never have run, for example when
        // onEnable disabled the plugin early.
        if (wireFilter != null) {
            wireFilter.unregister();
            wireFilter = null;
        }
        if (pulse != null) {
            pulse.stop();
            pulse = null;
        }
        if (orePulse != null) {
            orePulse.stop();
            orePulse = null;
        }
        if (entityPulse != null) {
            entityPulse.stop();
            entityPulse = null;
        }
        oreBook = null;
        if (presence != null) {
            presence.stop();
            presence = null;
        }
        if (visitedChunks != null) {
            visitedChunks.close();
            visitedChunks = null;
        }
        ChunkPush.shutdown(this);
        HandlerList.unregisterAll(this);
        // Lets queued work finish for up to three seconds, then interrupts whatever is left; an
        // interrupted wait restores the thread's interrupt flag and still reaches shutdownNow.
        if (pool != null) {
            pool.shutdown();
            try {
                pool.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            pool.shutdownNow();
            pool = null;
        }
        // Hooks and settings are dropped so that a later enable starts from the configured
        // defaults.
        maskDepthHook = null;
        clearDepthHook = null;
        settings = null;
    }

    public Options options() {
        return settings;
    }

    public boolean isArmed() {
        return armed;
    }

    public ExecutorService getWorkerPool() {
        return pool;
    }

    public ChunkWireFilter getChunkWireFilter() {
        return wireFilter;
    }

    public TerrainPulse getTerrainPulse() {
        return pulse;
    }

    public HiddenOreBook getOreBook() {
        return oreBook;
    }

    public OreTracePulse getOreTracePulse() {
        return orePulse;
    }

    public EntityTracePulse getEntityTracePulse() {
        return entityPulse;
    }

    public PresenceHub getPresenceHub() {
        return presence;
    }

    public VisitedChunkStore getVisitedChunkStore() {
        return visitedChunks;
    }

    /**
     * Opens or closes the store so it matches rememberVisited, with null settings counting as off;
     * the hub reloads its memory only when the store's existence actually flips, so a reload that
     * keeps the same value does not trigger it.
     */
    private void syncVisitedChunkStore() {
        var cfg = settings;
        boolean want = cfg != null && cfg.rememberVisited();
        boolean had = visitedChunks != null;
        if (want) {
            if (visitedChunks == null) {
                visitedChunks = new VisitedChunkStore(getDataFolder().toPath(), getLogger());
                visitedChunks.start();
            }
        } else {
            if (visitedChunks != null) {
                visitedChunks.close();
                visitedChunks = null;
            }
        }
        if (presence != null && want != had) {
            presence.reloadVisitedMemory();
        }
    }

    public TerrainAccess getApi() {
        return this;
    }

    /**
     * Returns false if any guard fails: no hub or player, no tracked state, no settings, not
     * armed, disabled, excluded Bedrock player, allowed bypass, or a world that RealmFilter
     * rejects; otherwise the depth test decides.
     */
    @Override
    public boolean isClientMasked(Player player) {
        PresenceHub hub = presence;
        if (hub == null || player == null) return false;
        ClientProbe probe = hub.state(player);
        if (probe == null) return false;
        var cfg = options();
        if (cfg == null || !isArmed() || !cfg.enabled()) return false;
        if (isExcludedPlayer(player, cfg)) return false;
        if (cfg.bypassAllowed() && probe.bypass) return false;
        if (!RealmFilter.allows(probe.lastWorld, cfg.protectedWorlds(), cfg.excludedWorlds())) return false;
        // Integer.MAX_VALUE marks that no per-player value has been applied; for example, with
        // appliedClearY at MAX_VALUE and clearY at 64, the threshold is 64.
        int threshold = probe.appliedClearY != Integer.MAX_VALUE
                ? probe.appliedClearY : cfg.clearY();
        return PresenceHub.hideByDepth(probe, threshold);
    }

    @Override
    public int baseClearDepth() {
        var cfg = options();
        // Falls back to 0 when no settings are loaded.
        return cfg != null ? cfg.clearY() : 0;
    }

    @Override
    public int clearDepthFor(Player player) {
        var hook = clearDepthHook;
        if (hook != null) {
            // A hook that returns null for a player falls back to the base depth; an exception
            // thrown by the hook is not caught here.
            var value = hook.apply(player);
            if (value != null) return value;
        }
        return baseClearDepth();
    }

    @Override
    public void hookClearDepth(Function<Player, Integer> resolver) {
        clearDepthHook = resolver;
    }

    @Override
    public void clearClearDepthHook() {
        clearDepthHook = null;
    }

    @Override
    public int baseMaskDepth() {
        var cfg = options();
        // Falls back to 255 when no settings are loaded.
        return cfg != null ? cfg.maskY() : 255;
    }

    @Override
    public int maskDepthFor(Player player) {
        var hook = maskDepthHook;
        if (hook != null) {
            var value = hook.apply(player);
            if (value != null) return value;
        }
        return baseMaskDepth();
    }

    @Override
    public void hookMaskDepth(Function<Player, Integer> resolver) {
        maskDepthHook = resolver;
    }

    @Override
    public void clearMaskDepthHook() {
        maskDepthHook = null;
    }

    public void setArmed(boolean value) {
        armed = value;
    }

    /**
     * Fills in missing keys on disk before reloading, so the loaded model sees them. On a
     * validation failure it returns false and leaves the previous settings untouched. On success
     * it swaps in the new settings, syncs the store, clears the filter's fill cache and calls
     * start on each pulse that already exists; during onEnable the pulses are still null, so none
     * are started here.
     */
    public boolean reloadConfigModel() {
        mergeMissingConfigKeys();
        reloadConfig();
        if (OptionsIO.usesLegacySchema(getConfig())) {
            getLogger().info("Detected original Phantom config keys; applying compatibility aliases.");
        }
        Options next = OptionsIO.load(getConfig());
        var outcome = RulesCheck.validate(next, getLogger());
        if (!outcome.isValid()) {
            getLogger().severe("Failed to reload settings due to validation errors. Keeping previous settings.");
            return false;
        }
        settings = next;
        syncVisitedChunkStore();
        if (wireFilter != null) {
            wireFilter.clearFillCache();
        }
        if (pulse != null) {
            pulse.start();
        }
        if (orePulse != null) {
            orePulse.start();
        }
        if (entityPulse != null) {
            entityPulse.start();
        }
        getLogger().info("Options reloaded successfully");
        return true;
    }

    /**
     * Returns 0 when the terrain pulse has not been built; otherwise returns whatever the
     * staggered refresh reports.
     */
    public int refreshOnlinePlayers() {
        if (pulse == null) {
            return 0;
        }
        return pulse.refreshAllPlayersStaggered();
    }

    public int refreshOnlinePlayers(Runnable onComplete) {
        if (pulse == null) {
            return 0;
        }
        return pulse.refreshAllPlayersStaggered(onComplete);
    }

    /**
     * A player is excluded only when skipBedrock is on and the UUID passes the Bedrock test.
     */
    public boolean isExcludedPlayer(Player player, Options cfg) {
        return player != null && cfg != null && cfg.skipBedrock() && isBedrockPlayerUuid(player.getUniqueId());
    }

    public static boolean isBedrockPlayerUuid(UUID uid) {
        // The test is purely textual: any UUID whose string form begins with six zeros counts as
        // Bedrock.
        return uid != null && uid.toString().startsWith("000000");
    }

    /**
     * Removes from the enabled list any world that is both in the excluded list and currently
     * loaded. It returns early when no settings are loaded or the excluded list is empty, and logs
     * any exception instead of throwing it.
     */
    public void syncWorldLists() {
        var cfg = options();
        if (cfg == null) {
            getLogger().warning("Options not loaded, skipping world scan");
            return;
        }
        var disabled = cfg.excludedWorlds();
        var enabled = cfg.protectedWorlds();
        if (disabled == null || disabled.isEmpty()) {
            getLogger().info("No worlds in disabled list, skipping world scan");
            return;
        }
        getLogger().info("Starting world scan for disabled-world filtering...");
        try {
            var audit = scanLoadedWorlds(disabled);
            if (audit.liveExcluded.isEmpty()) {
                getLogger().info("No disabled worlds are currently loaded (scanned " + audit.scannedCount + " worlds)");
                return;
            }
            getLogger().info("Found " + audit.liveExcluded.size() + " disabled world(s): "
                    + String.join(", ", audit.liveExcluded));
            var updated = persistProtectedWorlds(enabled, audit.liveExcluded);
            if (updated) {
                getLogger().info("World scan completed successfully");
            } else {
                getLogger().info("No changes needed to enabled-worlds configuration");
            }
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Error during world scan", e);
        }
    }

    private static class WorldAudit {
        final int scannedCount;
        final Set<String> liveExcluded;

        WorldAudit(int count, Set<String> excluded) {
            this.scannedCount = count;
            this.liveExcluded = excluded;
        }
    }

    /**
     * Names are lowercased and trimmed on both sides, so a config entry " Nether " matches a
     * loaded world "nether"; scannedCount counts distinct cleaned names, so two worlds whose names
     * differ only in case count once.
     */
    private WorldAudit scanLoadedWorlds(Set<String> disabledWorlds) {
        var all = new HashSet<String>();
        var live = new HashSet<String>();
        for (World w : Bukkit.getWorlds()) {
            if (w == null || w.getName() == null) continue;
            var cleanName = w.getName().toLowerCase(Locale.ROOT).trim();
            all.add(cleanName);
            for (var d : disabledWorlds) {
                if (d != null && d.toLowerCase(Locale.ROOT).trim().equals(cleanName)) {
                    live.add(cleanName);
                    break;
                }
            }
        }
        return new WorldAudit(all.size(), live);
    }

    /**
     * Retained entries keep their original spelling but pass through a HashSet, so the saved list
     * loses its order and duplicates; blank entries disappear from the file only when at least one
     * removal makes the list dirty.
     */
    private boolean persistProtectedWorlds(Set<String> enabled, Set<String> excluded) {
        boolean dirty = false;
        var retained = new HashSet<String>();
        for (var e : enabled) {
            if (e == null || e.trim().isEmpty()) continue;
            var clean = e.toLowerCase(Locale.ROOT).trim();
            if (excluded.contains(clean)) {
                getLogger().warning("Removing disabled world '" + e + "' from enabled worlds");
                dirty = true;
                continue;
            }
            retained.add(e);
        }
        if (dirty) {
            try {
                getConfig().set("worlds.enabled", new ArrayList<>(retained));
                saveConfig();
                // Rebuilt from the just-saved config so the in-memory model matches the written
                // list.
                settings = OptionsIO.load(getConfig());
                getLogger().info("Enabled worlds updated: " + (retained.isEmpty() ? "none"
                        : String.join(", ", retained)));
                return true;
            } catch (Exception e) {
                getLogger().severe("Failed to save updated world list: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the bundled config.yml as UTF-8 and hands it to ConfigMerge along with the data-folder
     * file, logging whichever keys were added. A missing bundled resource returns silently, and an
     * I/O failure is only logged as a warning.
     */
    private void mergeMissingConfigKeys() {
        File file = new File(getDataFolder(), "config.yml");
        // A file in the older keys gets no current keys, which would override its aliases.
        if (file.isFile() && OptionsIO.usesLegacySchema(YamlConfiguration.loadConfiguration(file))) return;
        try (InputStream in = getResource("config.yml")) {
            if (in == null) return;
            String built = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            var outcome = ConfigMerge.mergeFile(file.toPath(), built);
            if (outcome.changed()) {
                getLogger().info("Added missing config keys: " + String.join(", ", outcome.added()));
            }
        } catch (IOException e) {
            getLogger().log(Level.WARNING, "Could not merge missing config keys", e);
        }
    }
}
