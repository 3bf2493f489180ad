// Stand-in for the Paper API: a plugin.yml is invalid.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(String message) { super(message); }

    public InvalidDescriptionException(Throwable cause) { super(cause); }

    public InvalidDescriptionException(Throwable cause, String message) { super(message, cause); }
}
