package px86.phantom.access;

import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * The API other plugins get from Phantom#getApi(): whether a client is masked, and the mask and
 * clear depths, with hooks that override them per player. A hook returning null keeps the base
 * depth.
 */
public interface TerrainAccess {

    boolean isClientMasked(Player player);

    int baseClearDepth();

    int clearDepthFor(Player player);

    void hookClearDepth(Function<Player, Integer> resolver);

    void clearClearDepthHook();

    int baseMaskDepth();

    int maskDepthFor(Player player);

    void hookMaskDepth(Function<Player, Integer> resolver);

    void clearMaskDepthHook();
}
