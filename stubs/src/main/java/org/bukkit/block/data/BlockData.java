// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
  Material getMaterial();
}
