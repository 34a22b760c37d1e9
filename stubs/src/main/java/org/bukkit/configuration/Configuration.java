// Stand-in for the Paper 1.20 API (no registry serves it): a root section that may have defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
  void setDefaults(Configuration defaults);
  Configuration getDefaults();
}
