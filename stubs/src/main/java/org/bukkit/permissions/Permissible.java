// Stand-in for the Paper API: an object that holds permissions.
package org.bukkit.permissions;

public interface Permissible {
    boolean hasPermission(String name);
}
