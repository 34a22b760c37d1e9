// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.block.data;


public interface Waterlogged extends BlockData {
  boolean isWaterlogged();
}
