// Stand-in for the Paper 1.20 API (no registry serves it): a configuration kept in memory.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {
  private Configuration defaults;

  @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }
  @Override public Configuration getDefaults() { return defaults; }
}
