// Stand-in server (not a Minecraft server): inventories that hold live item stacks, and the screens that show them.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HostInventory implements PlayerInventory, AnvilInventory {
  static final int HELMET = 39;
  static final int OFF_HAND = 40;

  final HostPlayer owner;
  final InventoryType type;
  final String title;
  final ItemStack[] slots;
  final List<HumanEntity> viewers = new ArrayList<>();

  HostInventory(HostPlayer owner, InventoryType type, int size, String title) {
    this(owner, owner, type, size, title);
  }

  /**
   * The holder argument is dropped here, unlike Bukkit, where an inventory keeps the holder it was
   * made with and hands it back from getHolder.
   */
  HostInventory(HostPlayer owner, InventoryHolder holder, InventoryType type, int size, String title) {
    this.owner = owner;
    this.type = type;
    this.slots = new ItemStack[size];
    this.title = title;
  }

  /** A stack whose amount fell to 0 empties its slot. */
  @Override public ItemStack getItem(int slot) {
    ItemStack s = slots[slot];
    if (s != null && (s.getAmount() <= 0 || s.getType().isAir())) slots[slot] = s = null;
    return s;
  }

  @Override public void setItem(int slot, ItemStack item) {
    slots[slot] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
  }

  /** A player's inventory shows 36 slots to plugins (armour and off hand lie beyond). */
  @Override public int getSize() { return type == InventoryType.PLAYER ? 36 : slots.length; }
  @Override public InventoryType getType() { return type; }
  @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

  /** Fills stacks of the same item first, then empty slots; what does not fit comes back. */
  @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
    HashMap<Integer, ItemStack> left = new HashMap<>();
    for (int i = 0; i < items.length; i++) {
      ItemStack item = items[i];
      int amount = item.getAmount();
      int max = item.getMaxStackSize();
      for (int s = 0; s < getSize() && amount > 0; s++) {
        ItemStack there = getItem(s);
        if (there != null && there.isSimilar(item) && there.getAmount() < max) {
          int moved = Math.min(amount, max - there.getAmount());
          there.setAmount(there.getAmount() + moved);
          amount -= moved;
        }
      }
      while (amount > 0) {
        int free = firstEmpty();
        if (free < 0) break;
        ItemStack put = item.clone();
        put.setAmount(Math.min(amount, max));
        slots[free] = put;
        amount -= put.getAmount();
      }
      if (amount > 0) {
        ItemStack rest = item.clone();
        rest.setAmount(amount);
        left.put(i, rest);
      }
    }
    return left;
  }

  /** Takes like stacks from the first slots on; what is not there comes back. */
  @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
    HashMap<Integer, ItemStack> left = new HashMap<>();
    for (int i = 0; i < items.length; i++) {
      int amount = items[i].getAmount();
      for (int s = 0; s < getSize() && amount > 0; s++) {
        ItemStack there = getItem(s);
        if (there == null || !there.isSimilar(items[i])) continue;
        int taken = Math.min(amount, there.getAmount());
        there.setAmount(there.getAmount() - taken);
        amount -= taken;
      }
      if (amount > 0) {
        ItemStack rest = items[i].clone();
        rest.setAmount(amount);
        left.put(i, rest);
      }
    }
    return left;
  }

  @Override public int firstEmpty() {
    for (int i = 0; i < getSize(); i++) if (getItem(i) == null) return i;
    return -1;
  }

  /**
   * For a player's inventory this gives 36 stacks, as getSize does here, unlike Bukkit, whose
   * player inventory reports 41 slots and includes armour and off hand in getContents.
   */
  @Override public ItemStack[] getContents() {
    ItemStack[] out = new ItemStack[getSize()];
    for (int i = 0; i < out.length; i++) out[i] = getItem(i);
    return out;
  }

  @Override public void setContents(ItemStack[] items) {
    for (int i = 0; i < getSize(); i++) setItem(i, i < items.length ? items[i] : null);
  }

  @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }

  // --- PlayerInventory: 0-8 hotbar, 9-35 storage, 36-39 boots to helmet, 40 off hand ---
  @Override public ItemStack[] getArmorContents() { return new ItemStack[] {getItem(36), getItem(37), getItem(38), getItem(39)}; }

  @Override public void setArmorContents(ItemStack[] items) {
    for (int i = 0; i < 4; i++) setItem(36 + i, i < items.length ? items[i] : null);
  }

  @Override public ItemStack getHelmet() { return getItem(HELMET); }
  @Override public void setHelmet(ItemStack item) { setItem(HELMET, item); }

  /** The held stack itself, or a fresh AIR stack when the hand is empty. */
  @Override public ItemStack getItemInMainHand() {
    ItemStack s = getItem(owner.heldSlot);
    return s != null ? s : new ItemStack(Material.AIR);
  }

  @Override public void setItemInMainHand(ItemStack item) { setItem(owner.heldSlot, item); }

  ItemStack getItemInOffHand() { return getItem(OFF_HAND); }

  // ---------------------------------------------------------------------------------------------
  /** A screen: an opened inventory over the player's own, or the player's own screen when none is open. */
  static class View extends InventoryView {
    final HostPlayer player;
    final HostInventory top;

    View(HostPlayer player, HostInventory top) {
      this.player = player;
      this.top = top != null ? top : new HostInventory(player, player, InventoryType.CRAFTING, 5, "Crafting");
    }

    boolean isOwnScreen() { return top.type == InventoryType.CRAFTING; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.inventory; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return top.title; }
    @Override public ItemStack getCursor() { return player.cursor; }

    /** The player's own screen numbers 5-8 for armour (helmet first), 9-35 storage, 36-44 hotbar, 45 off hand. */
    @Override public Inventory getInventory(int rawSlot) {
      if (isOwnScreen()) return rawSlot < 0 ? null : rawSlot < 5 ? top : player.inventory;
      return super.getInventory(rawSlot);
    }

    @Override public int convertSlot(int rawSlot) {
      if (!isOwnScreen()) return super.convertSlot(rawSlot);
      if (rawSlot < 5) return rawSlot;
      if (rawSlot < 9) return 44 - rawSlot;
      if (rawSlot < 36) return rawSlot;
      if (rawSlot < 45) return rawSlot - 36;
      return OFF_HAND;
    }

    InventoryType.SlotType slotType(int rawSlot) {
      if (isOwnScreen()) {
        if (rawSlot == 0) return InventoryType.SlotType.RESULT;
        if (rawSlot >= 5 && rawSlot < 9) return InventoryType.SlotType.ARMOR;
        if (rawSlot >= 36 && rawSlot < 45) return InventoryType.SlotType.QUICKBAR;
        return InventoryType.SlotType.CONTAINER;
      }
      int bottom = rawSlot - top.getSize();
      return bottom >= 27 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    int rawSize() { return isOwnScreen() ? 46 : top.getSize() + 36; }

    void set(int rawSlot, ItemStack item) { getInventory(rawSlot).setItem(convertSlot(rawSlot), item); }
  }
}
