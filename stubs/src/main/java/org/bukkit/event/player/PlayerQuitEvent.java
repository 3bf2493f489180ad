// Stand-in for the Paper API: a player left.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerQuitEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    /**
     * Final, unlike Paper, where listeners can replace it through quitMessage(Component).
     */
    private final Component quitMessage;

    public PlayerQuitEvent(Player player, Component quitMessage) {
        super(player);
        this.quitMessage = quitMessage;
    }

    public Component quitMessage() { return quitMessage; }

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }
}
