// Stand-in for the Paper API: who holds a permission by default.
package org.bukkit.permissions;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** The value whose name matches, ignoring case; null when none does. */
    public static PermissionDefault getByName(String name) {
        for (PermissionDefault value : values()) {
            if (value.name().equalsIgnoreCase(name)) return value;
        }
        return null;
    }

    /** Whether a holder with the given op state gets it. */
    public boolean getValue(boolean op) { return this == TRUE || this == (op ? OP : NOT_OP); }
}
