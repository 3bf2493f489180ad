package px86.phantom.wire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.phantom.StandIn;

/** Job 8: dungeons, mineshafts and geodes painted over until the player comes near. */
class StructureHidingTest {

    @TempDir
    Path dir;

    @Test
    void structuresShowOnlyWithinTheirRevealDistance() throws Exception {
        try (StandIn s = StandIn.start(dir, "ore-trace:\n  enabled: false\nstructures:\n  amethyst-geodes:\n    enabled: true\n")) {
            s.run(// A dungeon in chunk (0, 0): cobblestone floor with moss, a spawner and a chest.
                    "fill world 3 28 3 13 28 13 COBBLESTONE", "fill world 3 28 3 5 28 5 MOSSY_COBBLESTONE",
                    "fill world 5 29 5 11 32 11 AIR", "setblock world 8 29 8 SPAWNER", "setblock world 6 29 8 CHEST",
                    // A mineshaft spawner among cobwebs in chunk (2, 0).
                    "fill world 37 29 5 43 30 11 COBWEB", "setblock world 40 29 8 SPAWNER",
                    // A geode in chunk (-2, 0): calcite shell, amethyst inside, a budding block.
                    "fill world -28 26 4 -20 34 12 CALCITE", "fill world -27 27 5 -21 33 11 AMETHYST_BLOCK",
                    "setblock world -24 30 8 BUDDING_AMETHYST",
                    "join alice 8 30 48", "wait 5");
            assertNotEquals("SPAWNER", s.client("alice", 8, 29, 8));
            assertNotEquals("AIR", s.client("alice", 8, 30, 8));
            assertNotEquals("SPAWNER", s.client("alice", 40, 29, 8));
            assertNotEquals("BUDDING_AMETHYST", s.client("alice", -24, 30, 8));

            s.run("tp alice world 8 30 17", "wait 10");
            assertEquals("SPAWNER", s.client("alice", 8, 29, 8));
            assertNotEquals("SPAWNER", s.client("alice", 40, 29, 8));
            s.run("tp alice world 40 30 17", "wait 10");
            assertEquals("SPAWNER", s.client("alice", 40, 29, 8));
            s.run("tp alice world -24 30 21", "wait 10");
            assertEquals("BUDDING_AMETHYST", s.client("alice", -24, 30, 8));
        }
    }
}
