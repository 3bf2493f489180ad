// Stand-in for the Paper API: the registered handlers of one event type.
package org.bukkit.event;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private volatile RegisteredListener[] listeners = new RegisteredListener[0];

    public HandlerList() { ALL.add(this); }

    /**
     * The same listener may be added twice, unlike Bukkit, which throws IllegalStateException.
     */
    public synchronized void register(RegisteredListener listener) {
        RegisteredListener[] next = Arrays.copyOf(listeners, listeners.length + 1);
        next[listeners.length] = listener;
        Arrays.sort(next, Comparator.comparing(RegisteredListener::getPriority)); // stable: keeps registration order
        listeners = next;
    }

    public synchronized void unregister(Plugin plugin) {
        listeners = Arrays.stream(listeners).filter(l -> l.getPlugin() != plugin).toArray(RegisteredListener[]::new);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList h : ALL) h.unregister(plugin);
    }

    /** In priority order; registration order within a priority. */
    public RegisteredListener[] getRegisteredListeners() { return listeners; }
}
