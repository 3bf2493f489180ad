// Stand-in for the Paper API: a plug-in.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface Plugin {
    File getDataFolder();

    /** @deprecated Paper: use {@link #getPluginMeta()}. */
    @Deprecated
    PluginDescriptionFile getDescription();

    PluginMeta getPluginMeta();

    boolean isEnabled();

    void onLoad();

    Logger getLogger();

    String getName();
}
