package px86.phantom.trace;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import px86.phantom.Phantom;

/**
 * Feeds block breaks to the ore trace and drops a player's trace state when they leave or change
 * world.
 */
public final class TraceListener implements Listener {

    private final Phantom plugin;

    public TraceListener(Phantom plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        OreTracePulse pulse = plugin.getOreTracePulse();
        if (pulse == null) return;
        Block block = event.getBlock();
        pulse.revealAtAndNeighbors(event.getPlayer(), block.getX(), block.getY(), block.getZ());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        forget(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        forget(event.getPlayer().getUniqueId());
    }

    private void forget(UUID id) {
        OreTracePulse orePulse = plugin.getOreTracePulse();
        if (orePulse != null) orePulse.forget(id);
        EntityTracePulse entityPulse = plugin.getEntityTracePulse();
        if (entityPulse != null) entityPulse.forget(id);
        HiddenOreBook book = plugin.getOreBook();
        if (book != null) book.clearPlayer(id);
    }
}
