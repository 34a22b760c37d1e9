// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
  protected final InventoryView view;
  protected InventoryEvent(InventoryView view) { this.view = view; }
  public Inventory getInventory() { return view.getTopInventory(); }
  public InventoryView getView() { return view; }
}
