// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.inventory;

import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends InventoryInteractEvent {
  private final Set<Integer> rawSlots;
  public InventoryDragEvent(InventoryView view, Set<Integer> rawSlots) { super(view); this.rawSlots = rawSlots; }
  public Set<Integer> getRawSlots() { return rawSlots; }
  private static final HandlerList HANDLERS = new HandlerList();
  public static HandlerList getHandlerList() { return HANDLERS; }
  @Override public HandlerList getHandlers() { return HANDLERS; }
}
