// Stand-in for the Paper API: a section of a configuration (dotted paths).
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

public interface ConfigurationSection {
    Map<String, Object> getValues(boolean deep);

    String getName();

    Configuration getRoot();

    ConfigurationSection getParent();

    Object get(String path);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    List<String> getComments(String path);

    List<String> getInlineComments(String path);

    void setComments(String path, List<String> comments);

    void setInlineComments(String path, List<String> comments);
}
