// Stand-in for the Paper 1.20 API (no registry serves it): a section of a YAML configuration, read by dotted paths.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
  boolean contains(String path);
  boolean isSet(String path);
  ConfigurationSection createSection(String path);
  Object get(String path);
  Object get(String path, Object def);
  boolean getBoolean(String path);
  boolean getBoolean(String path, boolean def);
  ConfigurationSection getConfigurationSection(String path);
  double getDouble(String path);
  double getDouble(String path, double def);
  int getInt(String path);
  int getInt(String path, int def);
  Set<String> getKeys(boolean deep);
  List<?> getList(String path);
  String getString(String path);
  String getString(String path, String def);
  List<String> getStringList(String path);
  void set(String path, Object value);
  void addDefault(String path, Object value);
  boolean isConfigurationSection(String path);
  boolean isDouble(String path);
}
