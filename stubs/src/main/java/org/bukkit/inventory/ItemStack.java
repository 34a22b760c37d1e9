// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.HostItemMeta;

/** A live stack: inventories hold the same instance a plugin gets. Its meta goes in and out as copies. */
public class ItemStack implements Cloneable {
  private Material type;
  private int amount;
  private HostItemMeta meta;

  public ItemStack(Material type) {
    this(type, 1);
  }

  public ItemStack(Material type, int amount) {
    this.type = type;
    this.amount = amount;
  }

  public Material getType() { return type; }
  public int getAmount() { return amount; }
  public void setAmount(int a) { amount = a; }

  /** A copy of this stack's meta (a new empty one when none is set); null for air. */
  public ItemMeta getItemMeta() {
    if (type.isAir()) {
      return null;
    }
    return meta == null ? new HostItemMeta() : meta.clone();
  }

  /** Stores a copy of m (null removes the meta); false, and nothing stored, for air. */
  public boolean setItemMeta(ItemMeta m) {
    if (m == null) {
      meta = null;
      return true;
    }
    if (type.isAir() || !(m instanceof HostItemMeta)) {
      return false;
    }
    meta = ((HostItemMeta) m).clone();
    return true;
  }

  public int getMaxStackSize() {
    return type.getMaxStackSize();
  }

  /** Same type and same meta; the amount may differ. */
  public boolean isSimilar(ItemStack o) {
    if (o == null) {
      return false;
    }
    if (o == this) {
      return true;
    }
    return type == o.type && (hasItemMeta() ? o.hasItemMeta() && meta.equals(o.meta) : !o.hasItemMeta());
  }

  /** True when a meta with something in it is set. */
  public boolean hasItemMeta() {
    return meta != null && !meta.isEmpty();
  }

  @Override
  public ItemStack clone() {
    try {
      ItemStack copy = (ItemStack) super.clone();
      copy.meta = meta == null ? null : meta.clone();
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new Error(e);
    }
  }

  @Override
  public String toString() {
    return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
  }
}
