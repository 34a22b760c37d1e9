// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.inventory;


public interface PlayerInventory extends Inventory {
  ItemStack[] getArmorContents();
  void setArmorContents(ItemStack[] items);
  ItemStack getHelmet();
  void setHelmet(ItemStack item);
  ItemStack getItemInMainHand();
  void setItemInMainHand(ItemStack item);
}
