// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

public interface Block {
  boolean breakNaturally();
  BlockData getBlockData();
  BoundingBox getBoundingBox();
  Location getLocation();
  BlockState getState();
  Material getType();
  World getWorld();
  int getX();
  int getY();
  int getZ();
  void setType(Material m);
}
