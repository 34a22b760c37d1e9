// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.configuration.file;

import java.io.File;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

import java.io.IOException;
public abstract class FileConfiguration extends MemoryConfiguration {
  public void save(File file) throws IOException {  }
  public void load(File file) throws IOException, InvalidConfigurationException {  }
}
