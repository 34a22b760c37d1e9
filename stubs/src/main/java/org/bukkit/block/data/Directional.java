// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

public interface Directional extends BlockData {
  BlockFace getFacing();
  void setFacing(BlockFace f);
}
