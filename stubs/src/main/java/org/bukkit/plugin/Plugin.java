// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
  String getName();
  PluginDescriptionFile getDescription();
  Logger getLogger();
  File getDataFolder();
  boolean isEnabled();
}
