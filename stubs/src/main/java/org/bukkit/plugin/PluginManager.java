// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
  void callEvent(Event event);
  boolean isPluginEnabled(String name);
  Plugin getPlugin(String name);
  void registerEvents(Listener listener, Plugin plugin);
}
