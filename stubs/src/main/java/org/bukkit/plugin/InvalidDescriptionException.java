// Stand-in for the Paper API: a plugin.yml is invalid.
package org.bukkit.plugin;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(Throwable cause) { super(cause); }
}
