/*
 * Exercises DepthRule.shouldHide with a clear depth of 16, setting a ClientProbe's last block y
 * before each call so that its remembered state carries from one call to the next.
 */
package px86.phantom.track;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DepthRuleTest {

    private static boolean at(ClientProbe probe, int y) {
        probe.lastBlockY = y;
        return DepthRule.shouldHide(probe, 16);
    }

    @Test
    void aboveTheClearDepthIsHiddenBelowIsNot() {
        // A fresh probe decides without the band: it is hidden only above 16.
        assertTrue(at(new ClientProbe(), 17));
        assertFalse(at(new ClientProbe(), 16));
    }

    @Test
    void theStickyBandHoldsTheStateBothWays() {
        ClientProbe probe = new ClientProbe();
        assertTrue(at(probe, 40));
        // Going down: still hidden inside the band, shown past it.
        assertTrue(at(probe, 16 - PresenceHub.STICKY_BAND + 1));
        assertFalse(at(probe, 16 - PresenceHub.STICKY_BAND));
        // Going up: still shown inside the band, hidden past it.
        assertFalse(at(probe, 16 + PresenceHub.STICKY_BAND));
        assertTrue(at(probe, 16 + PresenceHub.STICKY_BAND + 1));
    }

    @Test
    void aResetStateDecidesAfresh() {
        ClientProbe probe = new ClientProbe();
        assertTrue(at(probe, 40));
        // 15 lies inside the band after the probe was hidden at 40, so the hidden state holds.
        assertTrue(at(probe, 15));
        probe.maskStateKnown = false;
        // With the state cleared, 15 is judged as for a fresh probe and shown.
        assertFalse(at(probe, 15));
    }
}
