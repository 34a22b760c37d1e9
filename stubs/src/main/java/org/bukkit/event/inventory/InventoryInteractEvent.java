// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryInteractEvent extends InventoryEvent implements Cancellable {
  private Event.Result result = Event.Result.DEFAULT;
  protected InventoryInteractEvent(InventoryView view) { super(view); }
  public HumanEntity getWhoClicked() { return view.getPlayer(); }
  public boolean isCancelled() { return result == Event.Result.DENY; }
  public void setCancelled(boolean c) { result = c ? Event.Result.DENY : Event.Result.ALLOW; }
  public void setResult(Event.Result r) { result = r; }
}
