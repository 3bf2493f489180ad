/*
 * Tests the world-name helpers of RealmFilter: index builds a lookup set, and allows checks a name
 * against the enabled and disabled sets.
 */
package px86.phantom.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RealmFilterTest {

    @Test
    void indexNormalisesAndDropsBlanks() {
        assertEquals(Set.of("world", "world_nether"),
                RealmFilter.index(Arrays.asList(" World ", "", null, "  ", "world_nether", "WORLD")));
        assertEquals(Set.of(), RealmFilter.index(null));
    }

    @Test
    void onlyEnabledAndNotDisabledWorldsAreAllowed() {
        Set<String> enabled = RealmFilter.index(List.of("world", "world_nether"));
        Set<String> disabled = RealmFilter.index(List.of("world_nether"));
        assertTrue(RealmFilter.allows("World", enabled, disabled));
        // Disabled wins when a name is in both sets.
        assertFalse(RealmFilter.allows("world_nether", enabled, disabled));
        assertFalse(RealmFilter.allows("world_the_end", enabled, disabled));
        assertFalse(RealmFilter.allows("world", Set.of(), Set.of()));
        assertFalse(RealmFilter.allows(null, enabled, disabled));
    }
}
