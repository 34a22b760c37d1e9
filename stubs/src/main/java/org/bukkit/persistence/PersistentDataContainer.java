// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
  void remove(NamespacedKey key);
  <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
  <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
  <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
  <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);
}
