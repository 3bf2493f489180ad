// Stand-in for the Paper API: a plug-in's plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.papermc.paper.plugin.configuration.PluginMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile implements PluginMeta {
    private String name;
    private String main;
    private String version;
    private List<String> depend = List.of();
    private List<String> softDepend = List.of();
    private Map<String, Map<String, Object>> commands = Map.of();
    private List<Permission> permissions = List.of();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        // A missing name, main or version throws NullPointerException here, where Bukkit throws
        // InvalidDescriptionException.
        name = map.get("name").toString();
        main = map.get("main").toString();
        version = map.get("version").toString();
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        if (map.get("commands") instanceof Map<?, ?> cmds) commands = (Map<String, Map<String, Object>>) cmds;
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            List<Permission> out = new ArrayList<>();
            for (Map.Entry<?, ?> e : perms.entrySet()) {
                // A permission with no default, or an unknown one, gets null here; Bukkit falls
                // back to OP for a missing default and rejects an unknown one.
                Object def = e.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
                out.add(new Permission(e.getKey().toString(), def == null ? null : PermissionDefault.getByName(def.toString())));
            }
            permissions = out;
        }
    }

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
    }

    private static List<String> strings(Object o) {
        return o instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getVersion() { return version; }

    public String getMain() { return main; }

    public String getFullName() { return name + " v" + version; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    public List<Permission> getPermissions() { return permissions; }
}
