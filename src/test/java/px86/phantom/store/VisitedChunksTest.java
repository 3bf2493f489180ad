/*
 * Runs two servers in turn on the same folder, so the second start reads the config.yml that the
 * first one left.
 */
package px86.phantom.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.phantom.StandIn;

/** Job 6: chunks a player saw stay open to them across a restart, through VisitedChunkStore. */
class VisitedChunksTest {

    /**
     * The fixed UUID lets both runs see alice as the same player.
     */
    private static final String ALICE = "join alice 3 100 3 6a1d0a5e-0000-4000-8000-000000000001";
    private static final String CAVE = "fill world 0 -40 0 6 -30 6 AIR";

    @TempDir
    Path dir;

    @Test
    void visitedChunksAreRememberedAcrossARestartUntilTurnedOff() throws Exception {
        String config = "ore-trace:\n  enabled: false\nreveal:\n  rehide-when-leaving: true\n  remember-visited: true\n";
        try (StandIn s = StandIn.start(dir, config)) {
            s.run(CAVE, "setblock world 7 -35 3 OBSIDIAN", ALICE, "wait 2",
                    "tp alice world 3 -35 3", "wait 5", "tp alice world 3 100 3", "wait 5");
            // With rehide-when-leaving on, leaving the cave would mask it again; remember-visited
            // keeps the chunk shown.
            assertEquals("OBSIDIAN", s.client("alice", 7, -35, 3));
        }
        try (StandIn s = StandIn.start(dir, null)) {
            // alice never goes down in this run, yet she sees OBSIDIAN, while bob, who never
            // visited, gets the fill.
            s.run(CAVE, "setblock world 7 -35 3 OBSIDIAN", ALICE, "join bob 3 100 3", "wait 10");
            assertEquals("OBSIDIAN", s.client("alice", 7, -35, 3));
            assertEquals("DEEPSLATE", s.client("bob", 7, -35, 3));

            Files.writeString(s.config, Files.readString(s.config).replace("remember-visited: true", "remember-visited: false"));
            s.run("phantom reload", "wait 10");
            // After a reload with remember-visited off, the chunk alice visited is masked again.
            assertEquals("DEEPSLATE", s.client("alice", 7, -35, 3));
        }
    }
}
