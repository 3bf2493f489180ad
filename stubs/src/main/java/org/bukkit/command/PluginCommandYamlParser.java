// Stand-in for the Paper API: builds the commands a plugin.yml declares.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> result = new ArrayList<>();
        Map<String, Map<String, Object>> map = plugin.getDescription().getCommands();
        if (map == null) return result;
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            Map<String, Object> spec = entry.getValue() == null ? Map.of() : entry.getValue();
            if (spec.get("usage") != null) command.setUsage(spec.get("usage").toString());
            if (spec.get("permission") != null) command.setPermission(spec.get("permission").toString());
            Object aliases = spec.get("aliases");
            if (aliases instanceof List<?> list) {
                List<String> names = new ArrayList<>();
                for (Object o : list) names.add(o.toString());
                command.setAliases(names);
            } else if (aliases != null) {
                command.setAliases(List.of(aliases.toString()));
            }
            result.add(command);
        }
        return result;
    }
}
