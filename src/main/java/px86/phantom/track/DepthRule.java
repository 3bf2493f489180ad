package px86.phantom.track;

/**
 * Whether a player's terrain is masked by depth. A player above the clear depth is masked. Once
 * the state is known it only flips after the player is PresenceHub.STICKY_BAND blocks past the
 * clear depth, so a player walking along it does not flicker.
 */
public final class DepthRule {

    private DepthRule() {
    }

    public static boolean shouldHide(ClientProbe state, int clearY) {
        int y = state.lastBlockY;
        boolean active;
        if (!state.maskStateKnown) {
            active = y > clearY;
        } else if (state.maskingActive) {
            active = y > clearY - PresenceHub.STICKY_BAND;
        } else {
            active = y > clearY + PresenceHub.STICKY_BAND;
        }
        state.maskingActive = active;
        state.maskStateKnown = true;
        return active;
    }
}
