/*
 * Checks depth masking end to end by reading back which block each player's client holds after
 * masking, cave reveal, refresh and the mask-depth hook have acted. Every test starts from the
 * server helper, which turns ore-trace off, turns skip-bedrock-players on and builds an air cave
 * with OBSIDIAN in its wall. TerrainVisibilityEvent is watched through a listener registered on
 * the plugin.
 */
package px86.phantom.wire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.phantom.StandIn;
import px86.phantom.access.TerrainVisibilityEvent;

/** Jobs 4, 5, 7, 13, 14: depth masking, cave reveal, refresh and the depth hooks, through the stand-in. */
class DepthMaskingTest {

    @TempDir
    Path dir;

    /** A cave of air at y -40..-30 with obsidian in its wall, below (3, 100, 3). */
    private StandIn server(String extra) throws Exception {
        // extra is appended as more top-level YAML, so it must start at column zero; the base text
        // ends in a newline for that.
        StandIn s = StandIn.start(dir, "ore-trace:\n  enabled: false\naccess:\n  skip-bedrock-players: true\n" + extra);
        s.run("fill world 0 -40 0 6 -30 6 AIR", "setblock world 7 -35 3 OBSIDIAN");
        return s;
    }

    @Test
    void blocksBelowTheMaskDepthAreSentAsFillExceptToExemptPlayers() throws Exception {
        try (StandIn s = server("")) {
            s.run("join alice 3 100 3", "join bob 1000 100 1000", "perm bob phantom.bypass true",
                    "tp bob world 3 100 3", "join carol 3 100 3 00000000-0000-0000-0009-01f64f65c7c3", "wait 5");
            assertEquals("DEEPSLATE", s.client("alice", 3, -35, 3));
            assertEquals("DEEPSLATE", s.client("alice", 7, -35, 3));
            // y 10 lies below the default mask-y of 16 and gets the fill, while y 20 lies above
            // it.
            assertEquals("DEEPSLATE", s.client("alice", 3, 10, 3));
            assertEquals("STONE", s.client("alice", 3, 20, 3));
            for (String exempt : List.of("bob", "carol")) {
                assertEquals("AIR", s.client(exempt, 3, -35, 3));
                assertEquals("OBSIDIAN", s.client(exempt, 7, -35, 3));
            }

            // Disarmed and refreshed, the real underground reaches the masked player too.
            AtomicBoolean done = new AtomicBoolean();
            s.phantom().setArmed(false);
            // The count is the three online players; the callback is checked only after the wait.
            assertEquals(3, s.phantom().refreshOnlinePlayers(() -> done.set(true)));
            s.run("wait 10");
            assertTrue(done.get());
            assertEquals("OBSIDIAN", s.client("alice", 7, -35, 3));
        }
    }

    public static final class Events implements Listener {
        /**
         * A copy-on-write list, so events can be recorded while the test thread reads the list.
         */
        final List<Boolean> hidden = new CopyOnWriteArrayList<>();

        @EventHandler
        public void on(TerrainVisibilityEvent event) {
            hidden.add(event.isHidden());
        }
    }

    @Test
    void aPlayerInACaveSeesItAndLosesItAgainWhenLeaving() throws Exception {
        try (StandIn s = server("reveal:\n  rehide-when-leaving: true\n")) {
            Events events = new Events();
            Bukkit.getPluginManager().registerEvents(events, s.phantom());
            s.run("join alice 3 100 3", "wait 2");
            // Joining at y 100 fires one event with terrain hidden, and going into the cave adds
            // one with it shown.
            assertEquals(List.of(true), events.hidden);
            s.run("tp alice world 3 -35 3", "wait 5");
            assertEquals(List.of(true, false), events.hidden);
            assertEquals("AIR", s.client("alice", 3, -33, 3));
            assertEquals("OBSIDIAN", s.client("alice", 7, -35, 3));

            s.run("tp alice world 3 100 3", "wait 5");
            // rehide-when-leaving masks the wall again once alice is back at y 100.
            assertEquals("DEEPSLATE", s.client("alice", 7, -35, 3));
        }
    }

    @Test
    void withoutRehideTheCaveStaysShown() throws Exception {
        try (StandIn s = server("")) {
            s.run("join alice 3 100 3", "tp alice world 3 -35 3", "wait 5", "tp alice world 3 100 3", "wait 5");
            // Without rehide-when-leaving, the reveal from the cave outlasts the climb back.
            assertEquals("OBSIDIAN", s.client("alice", 7, -35, 3));
        }
    }

    @Test
    void aFallingPlayerOverAnOpenShaftGetsTheirOwnChunk() throws Exception {
        try (StandIn s = server("")) {
            // The shaft runs from y 10 to 63 at x and z 20, in the chunk spanning 16 to 31, and
            // dave stops at y 30, still above the mask depth.
            s.run("fill world 20 10 20 20 63 20 AIR", "join dave 20 64 20", "wait 2",
                    "move dave 20 50 20", "move dave 20 30 20", "wait 5");
            assertEquals("AIR", s.client("dave", 20, 12, 20));
            // Only the shaft's chunk is revealed: STONE beside the shaft at y 5 is sent, while
            // chunk (0, 0) keeps the fill.
            assertEquals("STONE", s.client("dave", 24, 5, 24));
            assertEquals("DEEPSLATE", s.client("dave", 3, 5, 3));
        }
    }

    @Test
    void aMaskDepthHookMovesOnePlayersMask() throws Exception {
        try (StandIn s = server("")) {
            // The hook returns -20 for erin and null for everyone else, who keep the configured
            // depth.
            s.phantom().getApi().hookMaskDepth(p -> p.getName().equals("erin") ? -20 : null);
            s.run("setblock world 3 -10 3 OBSIDIAN", "join erin 3 100 3", "join frank 3 100 3", "wait 5");
            // erin's mask starts at -20, so the block at -10 is sent as it is and -35 still gets
            // the fill.
            assertEquals("OBSIDIAN", s.client("erin", 3, -10, 3));
            assertEquals("DEEPSLATE", s.client("erin", 7, -35, 3));
            assertEquals("DEEPSLATE", s.client("frank", 3, -10, 3));
            assertEquals("DEEPSLATE", s.client("frank", 3, 5, 3));
            assertTrue(s.phantom().isClientMasked(Bukkit.getPlayerExact("erin")));
            s.run("tp frank world 3 -35 3", "wait 2");
            assertFalse(s.phantom().isClientMasked(Bukkit.getPlayerExact("frank")));
        }
    }
}
