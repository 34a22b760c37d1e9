// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.plugin;

public abstract class PluginBase implements Plugin {
  @Override public final String toString() { return getName(); }
}
