// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.event.inventory;

public enum InventoryType {
  CHEST, PLAYER, ANVIL, CRAFTING;
  public enum SlotType { CONTAINER, QUICKBAR, ARMOR, RESULT, OUTSIDE }
}
