// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command from plugin.yml; its executor and tab completer are the plugin until set. */
public final class PluginCommand extends Command {
  private final Plugin owner;
  private CommandExecutor executor;
  private TabCompleter completer;

  public PluginCommand(String name, String usage, String permission, List<String> aliases, Plugin owner) {
    super(name, usage, permission, aliases);
    this.owner = owner;
    this.executor = owner instanceof CommandExecutor e ? e : null;
    this.completer = owner instanceof TabCompleter t ? t : null;
  }

  public Plugin getPlugin() { return owner; }
  public void setExecutor(CommandExecutor e) { executor = e; }
  public CommandExecutor getExecutor() { return executor; }
  public void setTabCompleter(TabCompleter t) { completer = t; }
  public TabCompleter getTabCompleter() { return completer; }
}
