// Stand-in for the Paper 1.20 API (no registry serves it): an open screen, the top inventory over the player's.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public abstract class InventoryView {
  public abstract Inventory getTopInventory();
  public abstract Inventory getBottomInventory();
  public abstract HumanEntity getPlayer();
  public abstract String getTitle();
  public abstract ItemStack getCursor();

  /** Raw slots count the top inventory first, then the player's 27 storage slots, then the hotbar. */
  public Inventory getInventory(int rawSlot) {
    if (rawSlot < 0) return null;
    return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
  }

  public int convertSlot(int rawSlot) {
    int top = getTopInventory().getSize();
    if (rawSlot < top) return rawSlot;
    int slot = rawSlot - top;
    return slot < 27 ? slot + 9 : slot - 27;
  }

  public ItemStack getItem(int rawSlot) {
    Inventory inv = getInventory(rawSlot);
    return inv == null ? null : inv.getItem(convertSlot(rawSlot));
  }
}
