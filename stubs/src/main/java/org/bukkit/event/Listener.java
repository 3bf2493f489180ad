// Stand-in for the Paper API: marker of event listeners.
package org.bukkit.event;

public interface Listener {
}
