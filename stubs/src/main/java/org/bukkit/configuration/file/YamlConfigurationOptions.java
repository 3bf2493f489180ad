// Stand-in for the Paper API: options of a YAML configuration.
package org.bukkit.configuration.file;

import java.util.List;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    protected YamlConfigurationOptions(YamlConfiguration configuration) {
        super(configuration);
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** The header given as one text, a line of it per header line. */
    @Deprecated
    public YamlConfigurationOptions header(String value) {
        setHeader(List.of(value.split("\n")));
        return this;
    }
}
