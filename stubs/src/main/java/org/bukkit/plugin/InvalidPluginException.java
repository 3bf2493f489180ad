// Stand-in for the Paper API: a plug-in could not be loaded.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(String message) { super(message); }

    public InvalidPluginException(Throwable cause) { super(cause); }

    public InvalidPluginException(Throwable cause, String message) { super(message, cause); }
}
