/*
 * Starts the plugin through StandIn with different config.yml texts and checks how it enables,
 * refuses to enable, keeps older keys, merges missing ones and rewrites the world lists. Each test
 * gets a fresh temporary server folder, and the try-with-resources block stops the server so that
 * the state after shutdown can be asserted. File checks read config.yml back from disk, so they
 * see what the plugin wrote and not only what it parsed.
 */
package px86.phantom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import px86.phantom.conf.ConfigMerge;

class PhantomLifecycleTest {

    @TempDir
    Path dir;

    @Test
    void startsWithTheDefaultConfigAndStopsCleanly() throws Exception {
        // Declared outside the try so the same instance can still be checked after close stops the
        // server.
        Phantom phantom;
        try (StandIn s = StandIn.start(dir, null)) {
            s.run("wait 2");
            phantom = s.phantom();
            assertTrue(phantom.isEnabled());
            assertEquals(16, phantom.options().maskY());
            assertNotNull(phantom.getChunkWireFilter());
            // No file was written before start, so this text comes from the plugin writing its
            // default.
            assertTrue(Files.readString(s.config).contains("mask-y: 16"));
        }
        // Stopping the server disables the plugin and clears its options to null.
        assertFalse(phantom.isEnabled());
        assertNull(phantom.options());
    }

    @Test
    void anInvalidFileRefusesToEnable() throws Exception {
        try (StandIn s = StandIn.start(dir, "mask-y: 999\n")) {
            // 999 is out of range for mask-y, so validation fails and the plugin stays disabled.
            assertFalse(s.phantom().isEnabled());
        }
    }

    @Test
    void aFileInTheOlderKeysKeepsThem() throws Exception {
        String legacy = "y-level-hiding:\n  enabled: true\n  y-threshold: 0\n";
        try (StandIn s = StandIn.start(dir, legacy)) {
            assertEquals(0, s.phantom().options().maskY());
            // The file must come back byte for byte, because older-schema files are read through
            // aliases and not rewritten.
            assertEquals(legacy, Files.readString(s.config));
        }
    }

    @Test
    void missingKeysAreMergedAndTheAdminsOwnStay() throws Exception {
        try (StandIn s = StandIn.start(dir, "# my server\nmask-y: 10 # deeper\n")) {
            String text = Files.readString(s.config);
            assertTrue(text.startsWith("# my server\nmask-y: 10 # deeper\n"));
            // Each merged block comes with its own comment, once.
            assertTrue(text.indexOf("# Exposed ores sent as filler") > 0);
            assertEquals(text.indexOf("# Exposed ores sent as filler"), text.lastIndexOf("# Exposed ores sent as filler"));
            // Keys missing from the admin's file, such as max-chunks-per-tick, are added with
            // their values, here 192.
            assertTrue(text.contains("max-chunks-per-tick: 192"));
            assertEquals(10, s.phantom().options().maskY());
        }
        // A key with upper-case letters is merged as well, under its parent.
        assertTrue(ConfigMerge.mergedText("Reveal:\n  a: 1\n", "Reveal:\n  a: 1\n  maxChunks: 2\n")
                .startsWith("Reveal:\n  a: 1\n  maxChunks: 2\n"));
    }

    @Test
    void aLoadedDisabledWorldLeavesTheEnabledList() throws Exception {
        String config = "worlds:\n  enabled: [world, world_nether]\n  disabled: [world_nether]\n";
        try (StandIn s = StandIn.start(dir, config)) {
            s.run("wait 2");
            // world_nether is listed as both enabled and disabled; after the wait the plugin has
            // rewritten the file so that the enabled list keeps only world.
            assertEquals(List.of("world"), YamlConfiguration.loadConfiguration(s.config.toFile()).getStringList("worlds.enabled"));
        }
    }
}
