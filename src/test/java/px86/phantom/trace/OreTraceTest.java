package px86.phantom.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.phantom.StandIn;

/** Job 9: an exposed ore is filler until seen, hidden again out of sight, shown when mined beside. */
class OreTraceTest {

    @TempDir
    Path dir;

    @Test
    void anExposedOreShowsWhenLookedAt() throws Exception {
        try (StandIn s = StandIn.start(dir, null)) {
            s.run("fill world 0 28 0 6 32 6 AIR", "setblock world 7 30 3 DIAMOND_ORE",
                    "join alice 3 28 3", "tp alice world 3 28 3 90 0", "wait 5");
            assertEquals("STONE", s.client("alice", 7, 30, 3));
            // Yaw -90 faces +x, towards the ore.
            s.run("tp alice world 3 28 3 -90 0", "wait 10");
            assertEquals("DIAMOND_ORE", s.client("alice", 7, 30, 3));
            s.run("tp alice world 3 28 3 90 0", "wait 10");
            assertEquals("STONE", s.client("alice", 7, 30, 3));
            s.run("break alice 7 31 3", "wait 5");
            assertEquals("DIAMOND_ORE", s.client("alice", 7, 30, 3));
        }
    }
}
