// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
  ItemStack getItemStack();
  void setItemStack(ItemStack i);
  enum ItemDisplayTransform { NONE }
  void setItemDisplayTransform(ItemDisplayTransform t);
}
