// Stand-in for the Paper API: a configuration held in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected MemoryConfigurationOptions options;

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    /**
     * A null argument is accepted, unlike Bukkit, which rejects it.
     */
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }

    @Override
    public Configuration getDefaults() { return defaults; }

    @Override
    public MemoryConfigurationOptions options() {
        if (options == null) options = new MemoryConfigurationOptions(this);
        return options;
    }
}
