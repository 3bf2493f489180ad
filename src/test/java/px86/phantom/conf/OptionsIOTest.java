/*
 * Checks OptionsIO loading against the bundled config.yml, the older key names and invalid values,
 * with RulesCheck.validate deciding validity. Configurations are built straight from YAML text, so
 * no server is started.
 */
package px86.phantom.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class OptionsIOTest {

    private static final Logger LOG = Logger.getLogger("test");

    /**
     * loadFromString throws InvalidConfigurationException on malformed YAML, where
     * loadConfiguration would return an empty configuration, so a typo in a test fails loudly.
     */
    private static YamlConfiguration yaml(String text) throws InvalidConfigurationException {
        YamlConfiguration c = new YamlConfiguration();
        c.loadFromString(text);
        return c;
    }

    @Test
    void theBundledConfigIsValidAndHoldsTheDocumentedValues() throws Exception {
        YamlConfiguration bundled;
        // Reads the jar's own /config.yml resource as UTF-8, the file the plugin bundles.
        try (Reader in = new InputStreamReader(OptionsIOTest.class.getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            bundled = YamlConfiguration.loadConfiguration(in);
        }
        Options options = OptionsIO.load(bundled);
        assertTrue(RulesCheck.validate(options, LOG).isValid());
        // The bundled file must use the current key names, not the aliases tested below.
        assertFalse(OptionsIO.usesLegacySchema(bundled));
        // Every bundled value is the one OptionsIO falls back to without the key.
        assertEquals(OptionsIO.load(yaml("worlds:\n  enabled: [world, world_nether, world_the_end]")), options);
        assertEquals(16, options.maskY());
        assertEquals("DEEPSLATE", options.fillBlock());
    }

    @Test
    void olderKeysAreTakenAsAliases() throws Exception {
        // Each older key maps onto a current option: y-threshold to maskY, reveal-y to clearY,
        // mask-block to fillBlock, the ray-trace keys to oreTrace, and raytrace-entity-hiding to
        // entityTrace.
        YamlConfiguration legacy = yaml("""
                worlds: [World, world_nether]
                y-level-hiding:
                  enabled: true
                  y-threshold: 0
                  reveal-y: 8
                  mask-block: STONE
                raytrace-anti-xray:
                  ray-trace-distance: 40.0
                  ray-trace-blocks: [DIAMOND_ORE]
                raytrace-entity-hiding:
                  enabled: false
                """);
        assertTrue(OptionsIO.usesLegacySchema(legacy));
        Options options = OptionsIO.load(legacy);
        assertTrue(RulesCheck.validate(options, LOG).isValid());
        assertEquals(0, options.maskY());
        assertEquals(8, options.clearY());
        assertEquals("STONE", options.fillBlock());
        // A plain worlds list becomes the protected set in lower case, so World becomes world, and
        // the excluded set stays empty.
        assertEquals(Set.of("world", "world_nether"), options.protectedWorlds());
        assertEquals(Set.of(), options.excludedWorlds());
        assertEquals(40.0, options.oreTrace().distance());
        assertEquals(Set.of("DIAMOND_ORE"), options.oreTrace().blocks());
        assertFalse(options.entityTrace().enabled());
    }

    @Test
    void aDepthOutOfRangeOrAnUnknownFillIsRefused() throws Exception {
        // Loading accepts both values without throwing; only validation refuses them.
        assertFalse(RulesCheck.validate(OptionsIO.load(yaml("mask-y: 999")), LOG).isValid());
        assertFalse(RulesCheck.validate(OptionsIO.load(yaml("fill:\n  block: NOT_A_BLOCK")), LOG).isValid());
    }
}
