// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {
  void setBlock(BlockData b);
}
