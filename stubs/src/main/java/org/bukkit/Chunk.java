// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
  Entity[] getEntities();
  boolean isLoaded();
  boolean load();
  World getWorld();
}
