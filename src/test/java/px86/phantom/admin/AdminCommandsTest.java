/*
 * Drives /phantom from the console and as player bob, covering the permission check, status,
 * unknown input, tab completion, reload with valid and invalid files, and off/on. The client's
 * view of a real OBSIDIAN block at y -35 shows whether masking is in force after each step.
 */
package px86.phantom.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.phantom.StandIn;

/** Job 12: /phantom through the stand-in's command path. */
class AdminCommandsTest {

    @TempDir
    Path dir;

    @Test
    void theAdminCommandReloadsArmsAndReports() throws Exception {
        try (StandIn s = StandIn.start(dir, "ore-trace:\n  enabled: false\n")) {
            s.run("setblock world 7 -35 3 OBSIDIAN", "join alice 3 100 3", "join bob 3 100 3", "wait 5");
            // bob does not have phantom.admin yet, so the reply mentions permission.
            assertTrue(s.run("as bob phantom status").contains("permission"));
            s.run("perm bob phantom.admin true");
            String status = s.run("as bob phantom status alice");
            assertTrue(status.contains("Masked: yes"), status);
            assertTrue(s.run("phantom status nobody").contains("Unknown player"));
            assertTrue(s.run("phantom bogus").contains("Unknown sub-command"));
            String completions = s.run("complete bob phantom ");
            assertTrue(completions.contains("reload") && completions.contains("refresh"), completions);
            assertTrue(s.run("complete console phantom status a").contains("alice"));

            // The file was given only ore-trace, so this replace works only because the plugin
            // merged the default mask-y: 16 line into it.
            Files.writeString(s.config, Files.readString(s.config).replace("mask-y: 16", "mask-y: 0"));
            assertTrue(s.run("phantom reload", "wait 10").contains("Reload done"));
            assertEquals("STONE", s.client("alice", 3, 5, 3));
            assertEquals("DEEPSLATE", s.client("alice", 7, -35, 3));

            Files.writeString(s.config, Files.readString(s.config).replace("mask-y: 0", "mask-y: 999"));
            assertTrue(s.run("phantom reload").contains("Reload failed"));
            // A failed reload leaves the depth of 0 from the previous reload in force.
            assertEquals(0, s.phantom().options().maskY());

            s.run("phantom off", "wait 10");
            // Off sends the real block, and on brings back the fill.
            assertEquals("OBSIDIAN", s.client("alice", 7, -35, 3));
            s.run("phantom on", "wait 10");
            assertEquals("DEEPSLATE", s.client("alice", 7, -35, 3));
        }
    }
}
