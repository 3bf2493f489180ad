/*
 * Spawns entities where a player cannot see them and checks, through the entity ids the client
 * holds, that they are withheld until the position, the config or the terrain changes. It covers
 * entities below the mask depth and entities hidden behind walls by entity-trace.
 */
package px86.phantom.wire;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.phantom.StandIn;

/** Jobs 10 and 11: entities below the hide level and out of sight are not sent. */
class EntityHidingTest {

    @TempDir
    Path dir;

    @Test
    void anEntityBelowTheHideLevelShowsOnceThePlayerIsBesideIt() throws Exception {
        try (StandIn s = StandIn.start(dir, "ore-trace:\n  enabled: false\n")) {
            s.run("fill world 0 -40 0 6 -30 6 AIR");
            int zombie = s.spawn("ZOMBIE", 3, -40, 3);
            s.run("join alice 3 100 3", "wait 5");
            // The zombie lies below the mask depth and out of view from y 100, so it is withheld.
            assertFalse(s.entities("alice").contains(zombie));
            // Yaw 135 faces the zombie.
            s.run("tp alice world 5 -40 5 135 0", "wait 10");
            assertTrue(s.entities("alice").contains(zombie));
        }
    }

    @Test
    void anEntityBelowTheHideLevelShowsOnceTheMaskDepthIsLowered() throws Exception {
        // entity-trace is off here, so only the depth rule can hide the zombie at y 5.
        try (StandIn s = StandIn.start(dir, "ore-trace:\n  enabled: false\nentity-trace:\n  enabled: false\n")) {
            int zombie = s.spawn("ZOMBIE", 3, 5, 3);
            s.run("join alice 3 100 3", "wait 5");
            assertFalse(s.entities("alice").contains(zombie));
            // This replace depends on the merged default line mask-y: 16 being in the file.
            Files.writeString(s.config, Files.readString(s.config).replace("mask-y: 16", "mask-y: 0"));
            s.run("phantom reload", "wait 20");
            assertTrue(s.entities("alice").contains(zombie));
        }
    }

    @Test
    void anEntityBehindAWallShowsOnceTheWallIsGone() throws Exception {
        try (StandIn s = StandIn.start(dir, "entity-trace:\n  hide-items: true\n")) {
            s.run("fill world 0 64 7 8 70 7 STONE");
            int zombie = s.spawn("ZOMBIE", 3, 64, 12);
            int item = s.spawn("ITEM", 5, 64, 12);
            int arrow = s.spawn("ARROW", 1, 64, 12);
            s.run("join alice 3 64 3", "wait 10");
            assertFalse(s.entities("alice").contains(zombie));
            assertFalse(s.entities("alice").contains(item));
            // The wall at z 7 stands between alice at z 3 and the entities at z 12; the zombie
            // and, with hide-items, the item are withheld, but the arrow is still sent.
            assertTrue(s.entities("alice").contains(arrow));
            s.run("fill world 0 64 7 8 70 7 AIR", "wait 10");
            assertTrue(s.entities("alice").contains(zombie));
            assertTrue(s.entities("alice").contains(item));
        }
    }
}
