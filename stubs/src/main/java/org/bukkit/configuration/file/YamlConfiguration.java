// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;

public class YamlConfiguration extends FileConfiguration {
  public static YamlConfiguration loadConfiguration(File file) { return null; }
  public static YamlConfiguration loadConfiguration(Reader reader) { return null; }
}
