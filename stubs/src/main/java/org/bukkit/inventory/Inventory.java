// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface Inventory extends Iterable<ItemStack> {
  ItemStack getItem(int slot);
  void setItem(int slot, ItemStack item);
  int getSize();
  InventoryType getType();
  List<HumanEntity> getViewers();
  HashMap<Integer, ItemStack> addItem(ItemStack... items);
  HashMap<Integer, ItemStack> removeItem(ItemStack... items);
  int firstEmpty();
  ItemStack[] getContents();
  void setContents(ItemStack[] items);
}
