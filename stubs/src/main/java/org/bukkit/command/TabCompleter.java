// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
  List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
