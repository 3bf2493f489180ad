// Stand-in for the Paper API: a root configuration with defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void addDefault(String path, Object value);

    Configuration getDefaults();

    ConfigurationOptions options();
}
