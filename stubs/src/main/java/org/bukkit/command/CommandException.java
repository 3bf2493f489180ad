// Stand-in for the Paper API: a command failed unexpectedly.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String msg) { super(msg); }

    public CommandException(String msg, Throwable cause) { super(msg, cause); }
}
