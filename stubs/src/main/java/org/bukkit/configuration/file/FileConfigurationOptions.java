// Stand-in for the Paper API: options of a file configuration (header, comments).
package org.bukkit.configuration.file;

import java.util.List;

import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.MemoryConfigurationOptions;

public class FileConfigurationOptions extends MemoryConfigurationOptions {
    private List<String> header = List.of();

    protected FileConfigurationOptions(MemoryConfiguration configuration) {
        super(configuration);
    }

    public List<String> getHeader() { return header; }

    /**
     * Null is kept as is, while Bukkit stores an empty list instead.
     */
    public FileConfigurationOptions setHeader(List<String> value) {
        header = value;
        return this;
    }
}
