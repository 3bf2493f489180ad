// Stand-in for the Paper API: builds the commands a plugin.yml declares.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PluginCommandYamlParser {
    public static List<Command> parse(Plugin plugin) {
        List<Command> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : plugin.getDescription().getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(entry.getKey(), plugin);
            // Only the permission is read, while Bukkit also reads description, usage and aliases.
            command.setPermission((String) entry.getValue().get("permission"));
            result.add(command);
        }
        return result;
    }
}
