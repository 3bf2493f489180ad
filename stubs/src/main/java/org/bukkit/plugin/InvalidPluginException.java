// Stand-in for the Paper API: a plug-in could not be loaded.
package org.bukkit.plugin;

public class InvalidPluginException extends Exception {
    public InvalidPluginException(Throwable cause) { super(cause); }
}
