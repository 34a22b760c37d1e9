// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Waterlogged;

public interface Slab extends Waterlogged {
  enum Type { BOTTOM }
  void setType(Type t);
}
