// Stand-in for the Paper API: a command.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public void setPermission(String permission) { this.permission = permission; }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage("You lack the permission this command needs.");
        return false;
    }

    /**
     * Here the sender is asked about the permission even when it is null or empty, whereas Bukkit
     * lets a null or empty one pass and tries each ';'-separated part.
     */
    public boolean testPermissionSilent(CommandSender target) { return target.hasPermission(permission); }
}
