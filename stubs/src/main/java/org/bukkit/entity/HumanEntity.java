// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
  PlayerInventory getInventory();
  Inventory getEnderChest();
  InventoryView openInventory(Inventory inv);
  void closeInventory();
  GameMode getGameMode();
  boolean isBlocking();
  void setCooldown(Material m, int ticks);
  InventoryView getOpenInventory();
}
