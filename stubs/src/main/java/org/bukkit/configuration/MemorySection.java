// Stand-in for the Paper API: a section of values (and their comments) held in memory.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new LinkedHashMap<>();
    private final Map<String, List<String>> inlineComments = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path;

    /** For a root configuration only. */
    protected MemorySection() {
        this.path = "";
        this.parent = null;
        this.root = (Configuration) this;
    }

    protected MemorySection(ConfigurationSection parent, String path) {
        this.path = path;
        this.parent = parent;
        this.root = parent.getRoot();
    }

    public Set<String> getKeys(boolean deep) { return new LinkedHashSet<>(getValues(deep).keySet()); }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (root.options().copyDefaults() && getDefault("") instanceof ConfigurationSection defaults) {
            result.putAll(defaults.getValues(deep));
        }
        mapChildrenValues(result, this, deep);
        return result;
    }

    /** Whether the path holds a value of this configuration itself (its defaults are not asked). */
    public boolean contains(String path, boolean ignoreDefault) { return get(path, null) != null; }

    /**
     * copyDefaults is not consulted, unlike Bukkit, where it makes isSet count defaults too.
     */
    public boolean isSet(String path) { return get(path, null) != null; }

    @Override
    public String getName() { return path; }

    @Override
    public Configuration getRoot() { return root; }

    @Override
    public ConfigurationSection getParent() { return parent; }

    @Override
    public Object get(String path) { return get(path, getDefault(path)); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = sectionOf(path, false);
        Object result = section == null ? null : section.map.get(lastKey(path));
        return result == null ? def : result;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = sectionOf(path, value != null);
        if (value != null) section.map.put(lastKey(path), value);
        else if (section != null) section.map.remove(lastKey(path));
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = sectionOf(path, true);
        MemorySection result = new MemorySection(section, lastKey(path));
        section.map.put(lastKey(path), result);
        return result;
    }

    /** The section that holds the last key of a dotted path; missing ones are made, or give null. */
    private MemorySection sectionOf(String path, boolean create) {
        MemorySection section = this;
        for (int start = 0, dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String node = path.substring(start, dot);
            if (section.map.get(node) instanceof MemorySection s) section = s;
            else if (create) section = (MemorySection) section.createSection(node);
            else return null;
        }
        return section;
    }

    private static String lastKey(String path) { return path.substring(path.lastIndexOf('.') + 1); }

    public String getString(String path) {
        Object val = get(path);
        return val != null ? val.toString() : null;
    }

    public String getString(String path, String def) {
        Object val = get(path, def);
        return val != null ? val.toString() : def;
    }

    /**
     * A value that is not a number gives 0, where Bukkit gives the default's number if that is
     * one.
     */
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }

    public int getInt(String path, int def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }

    public boolean getBoolean(String path, boolean def) {
        Object val = get(path, def);
        return val instanceof Boolean b ? b : def;
    }

    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }

    public double getDouble(String path, double def) {
        Object val = get(path, def);
        return val instanceof Number n ? n.doubleValue() : def;
    }

    public List<?> getList(String path) {
        return get(path, null) instanceof List<?> l ? l : getDefault(path) instanceof List<?> d ? d : null;
    }

    public boolean isList(String path) { return get(path) instanceof List; }

    /**
     * Every element becomes String.valueOf of itself, null giving "null", unlike Bukkit, which
     * keeps only strings and primitive wrappers.
     */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (getList(path) instanceof List<?> list) for (Object o : list) result.add(String.valueOf(o));
        return result;
    }

    /** Comments are kept per key of this section; the keys given here are never dotted paths. */
    @Override
    public List<String> getComments(String path) { return comments.getOrDefault(path, List.of()); }

    @Override
    public List<String> getInlineComments(String path) { return inlineComments.getOrDefault(path, List.of()); }

    /**
     * Comments are stored even for a key with no value, unlike Bukkit, which drops them then.
     */
    @Override
    public void setComments(String path, List<String> lines) { comments.put(path, lines); }

    @Override
    public void setInlineComments(String path, List<String> lines) { inlineComments.put(path, lines); }

    protected Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path, root));
    }

    protected void mapChildrenValues(Map<String, Object> output, ConfigurationSection section, boolean deep) {
        // The cast throws for a section that is not a MemorySection, where Bukkit reads that
        // section through getValues instead.
        for (Map.Entry<String, Object> entry : ((MemorySection) section).map.entrySet()) {
            String childPath = createPath(section, entry.getKey(), this);
            output.remove(childPath);
            output.put(childPath, entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection sub) mapChildrenValues(output, sub, true);
        }
    }

    public static String createPath(ConfigurationSection section, String key, ConfigurationSection relativeTo) {
        StringBuilder builder = new StringBuilder();
        // Walking past the root throws when relativeTo is not an ancestor, where Bukkit stops at a
        // null parent.
        for (ConfigurationSection parent = section; parent != relativeTo; parent = parent.getParent()) {
            if (!builder.isEmpty()) builder.insert(0, '.');
            builder.insert(0, parent.getName());
        }
        if (!key.isEmpty()) {
            if (!builder.isEmpty()) builder.append('.');
            builder.append(key);
        }
        return builder.toString();
    }
}
