// Stand-in for the Paper API: a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    /**
     * The owner is ignored, unlike Bukkit, which makes the owning plugin the default executor.
     */
    protected PluginCommand(String name, Plugin owner) {
        super(name);
    }

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        return !testPermission(sender) || executor.onCommand(sender, this, commandLabel, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer.onTabComplete(sender, this, alias, args);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
}
