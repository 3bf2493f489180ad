package px86.phantom.platform;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * World lists, compared by trimmed lower-case name.
 */
public final class RealmFilter {

    private RealmFilter() {
    }

    /** Normalises names and drops nulls and blanks; the result is immutable. */
    public static Set<String> index(List<String> worlds) {
        if (worlds == null || worlds.isEmpty()) return Set.of();
        Set<String> out = new HashSet<>();
        for (String world : worlds) {
            if (world != null && !world.isBlank()) out.add(world.trim().toLowerCase(Locale.ROOT));
        }
        return Set.copyOf(out);
    }

    /** A world is allowed when it is in the protected list and not in the excluded one. */
    public static boolean allows(String world, Set<String> protectedWorlds, Set<String> excludedWorlds) {
        if (world == null || protectedWorlds == null) return false;
        String key = world.trim().toLowerCase(Locale.ROOT);
        return protectedWorlds.contains(key) && (excludedWorlds == null || !excludedWorlds.contains(key));
    }
}
