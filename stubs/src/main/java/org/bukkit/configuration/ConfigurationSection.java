// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {
  default boolean contains(String path) { return false; }
  default ConfigurationSection createSection(String path) { return null; }
  default Object get(String path) { return null; }
  default boolean getBoolean(String path) { return false; }
  default boolean getBoolean(String path, boolean def) { return false; }
  default ConfigurationSection getConfigurationSection(String path) { return null; }
  default double getDouble(String path) { return 0; }
  default double getDouble(String path, double def) { return 0; }
  default int getInt(String path) { return 0; }
  default int getInt(String path, int def) { return 0; }
  default Set<String> getKeys(boolean deep) { return null; }
  default List<?> getList(String path) { return null; }
  default String getString(String path) { return null; }
  default String getString(String path, String def) { return null; }
  default List<String> getStringList(String path) { return null; }
  default void set(String path, Object value) { }
  default boolean isConfigurationSection(String path) { return false; }
  default boolean isDouble(String path) { return false; }
}
