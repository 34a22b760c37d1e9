// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.inventory;

import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryInteractEvent {
  private final InventoryType.SlotType slotType;
  private final int rawSlot;
  private final ClickType click;
  private final InventoryAction action;
  public InventoryClickEvent(InventoryView view, InventoryType.SlotType type, int rawSlot, ClickType click, InventoryAction action) {
    super(view);
    this.slotType = type;
    this.rawSlot = rawSlot;
    this.click = click;
    this.action = action;
  }
  public InventoryAction getAction() { return action; }
  public ItemStack getCursor() { return view.getCursor(); }
  public Inventory getClickedInventory() { return view.getInventory(rawSlot); }
  /**
   * This stub reads the view even for an OUTSIDE slot, where the API instead returns the event's
   * own current item, which is null unless it has been set.
   */
  public ItemStack getCurrentItem() { return view.getItem(rawSlot); }
  public int getRawSlot() { return rawSlot; }
  public int getSlot() { return view.convertSlot(rawSlot); }
  public InventoryType.SlotType getSlotType() { return slotType; }
  public boolean isRightClick() { return click == ClickType.RIGHT || click == ClickType.SHIFT_RIGHT; }
  public boolean isShiftClick() { return click == ClickType.SHIFT_LEFT || click == ClickType.SHIFT_RIGHT; }
  private static final HandlerList HANDLERS = new HandlerList();
  public static HandlerList getHandlerList() { return HANDLERS; }
  @Override public HandlerList getHandlers() { return HANDLERS; }
}
