/*
 * Maps entity traits to a Kind and decides per Kind whether the entity goes through line-of-sight
 * hiding. Living non-player entities always do, while players, items and projectiles do only when
 * their option is on. Self, decorations and others never do.
 */
package px86.phantom.trace;

public final class EntityTracePolicy {
    public enum Kind {SELF, PLAYER, LIVING, ITEM, PROJECTILE, DECORATION, OTHER}

    private EntityTracePolicy() {
    }

    public static boolean consider(Kind kind, boolean hidePlayers, boolean hideItems, boolean hideProjectiles) {
        if (kind == null) return false;
        return switch (kind) {
            case SELF, DECORATION, OTHER -> false;
            case PLAYER -> hidePlayers;
            case LIVING -> true;
            case ITEM -> hideItems;
            case PROJECTILE -> hideProjectiles;
        };
    }

    public static Kind classify(
            boolean self, boolean player, boolean living, boolean item, boolean projectile, boolean decoration) {
        // Earlier flags win, so a living player classifies as PLAYER, and living is checked only
        // after the more specific kinds.
        if (self) return Kind.SELF;
        if (player) return Kind.PLAYER;
        if (item) return Kind.ITEM;
        if (projectile) return Kind.PROJECTILE;
        if (decoration) return Kind.DECORATION;
        if (living) return Kind.LIVING;
        return Kind.OTHER;
    }
}
