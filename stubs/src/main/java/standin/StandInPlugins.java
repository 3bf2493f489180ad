// Stand-in for the Paper server: the plug-in manager (loading, enabling, events) and the PacketEvents plug-in entry.
package standin;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommandYamlParser;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLogger;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

final class StandInPlugins implements PluginManager {
    private final StandInServer server;
    private final JavaPluginLoader loader;
    final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, Plugin> lookup = new ConcurrentHashMap<>();
    private final Map<String, PermissionDefault> permissions = new ConcurrentHashMap<>();

    StandInPlugins(StandInServer server, File pluginsFolder) {
        this.server = server;
        this.loader = new JavaPluginLoader(server, pluginsFolder);
    }

    void register(Plugin plugin) {
        plugins.add(plugin);
        lookup.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        for (Permission p : plugin.getDescription().getPermissions()) {
            permissions.putIfAbsent(p.getName().toLowerCase(Locale.ROOT), p.getDefault());
        }
        for (Command c : PluginCommandYamlParser.parse(plugin)) server.registerCommand(plugin, c);
    }

    /** The default of a permission declared by some plugin.yml; null when none declares it. */
    PermissionDefault permissionDefault(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin getPlugin(String name) {
        return lookup.get(name.toLowerCase(Locale.ROOT));
    }

    /** The files in the order to load them: each after the plug-ins it depends or soft-depends on. */
    List<File> loadOrder(List<File> files) {
        Map<String, File> byName = new LinkedHashMap<>();
        Map<File, List<String>> needs = new HashMap<>();
        for (File f : files) {
            try {
                PluginDescriptionFile d = loader.getPluginDescription(f);
                byName.putIfAbsent(d.getName().toLowerCase(Locale.ROOT), f);
                List<String> deps = new ArrayList<>(d.getDepend());
                deps.addAll(d.getSoftDepend());
                needs.put(f, deps);
            } catch (Exception ex) {
                needs.put(f, List.of()); // loadPlugin reports it
            }
        }
        List<File> ordered = new ArrayList<>();
        for (File f : files) addAfterNeeds(f, byName, needs, ordered);
        return ordered;
    }

    private static void addAfterNeeds(File f, Map<String, File> byName, Map<File, List<String>> needs, List<File> ordered) {
        List<String> deps = f == null ? null : needs.remove(f);
        if (deps == null) return;
        // A dependency that names no file is skipped, so a plug-in missing a hard depend still
        // loads in this stub, where Paper refuses it. A dependency cycle is also cut without
        // notice, because needs.remove runs before the recursion, where Paper reports the cycle.
        for (String dep : deps) addAfterNeeds(byName.get(dep.toLowerCase(Locale.ROOT)), byName, needs, ordered);
        ordered.add(f);
    }

    @Override
    public Plugin loadPlugin(File file) throws InvalidPluginException {
        Plugin plugin = loader.loadPlugin(file);
        register(plugin);
        return plugin;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin) loader.enablePlugin(plugin);
        else if (plugin instanceof PacketEventsPlugin pe) pe.enabled = true;
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        if (plugin instanceof JavaPlugin) loader.disablePlugin(plugin);
        else if (plugin instanceof PacketEventsPlugin pe) pe.enabled = false;
        server.scheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    void disablePlugins() {
        List<Plugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (Plugin p : reversed) disablePlugin(p);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods, inherited ones included, are scanned here, whereas Bukkit also
        // collects private handlers declared on the listener class. No check is made that the
        // plug-in is enabled, whereas Bukkit throws when a disabled plug-in registers a listener.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler eh = method.getAnnotation(EventHandler.class);
            if (eh == null) continue;
            method.setAccessible(true);
            HandlerList handlers;
            try {
                handlers = (HandlerList) method.getParameterTypes()[0].getMethod("getHandlerList").invoke(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(method + " takes no event with a handler list", e);
            }
            handlers.register(new RegisteredListener(listener, (l, event) -> {
                try {
                    method.invoke(l, event);
                } catch (ReflectiveOperationException ex) {
                    throw new EventException(ex instanceof InvocationTargetException ? ex.getCause() : ex);
                }
            }, eh.priority(), plugin, eh.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        // Listeners of disabled plug-ins are still called, and the event runs on whatever thread
        // calls this. Bukkit instead skips listeners of disabled plug-ins and rejects a
        // synchronous event fired off the main thread.
        for (RegisteredListener registration : event.getHandlers().getRegisteredListeners()) {
            try {
                registration.callEvent(event);
            } catch (Throwable ex) {
                Throwable cause = ex instanceof EventException ? ex.getCause() : ex;
                registration.getPlugin().getLogger().log(Level.SEVERE, "a handler of " + event.getEventName() + " failed", cause);
            }
        }
    }

    /** PacketEvents as the server shows it: an enabled plug-in named packetevents (not a jar). */
    static final class PacketEventsPlugin implements Plugin {
        private final File dataFolder;
        private final PluginDescriptionFile description = new PluginDescriptionFile("packetevents", "2.13.0",
                PacketEventsPlugin.class.getName());
        private final Logger logger = new PluginLogger(this);
        volatile boolean enabled;

        PacketEventsPlugin(File pluginsFolder) {
            this.dataFolder = new File(pluginsFolder, "packetevents");
        }

        @Override
        public File getDataFolder() { return dataFolder; }

        @Override
        @Deprecated
        public PluginDescriptionFile getDescription() { return description; }

        @Override
        public PluginMeta getPluginMeta() { return description; }

        @Override
        public boolean isEnabled() { return enabled; }

        @Override
        public void onLoad() {}

        @Override
        public Logger getLogger() { return logger; }

        @Override
        public String getName() { return description.getName(); }

        @Override
        public String toString() { return description.getFullName(); }
    }
}
