// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
  private final int current;
  /**
   * The previous slot is ignored; Paper keeps it for getPreviousSlot.
   */
  public PlayerItemHeldEvent(Player who, int previous, int current) { super(who); this.current = current; }
  public int getNewSlot() { return current; }
  private boolean cancelled;
  public boolean isCancelled() { return cancelled; }
  public void setCancelled(boolean c) { cancelled = c; }
  private static final HandlerList HANDLERS = new HandlerList();
  public static HandlerList getHandlerList() { return HANDLERS; }
  @Override public HandlerList getHandlers() { return HANDLERS; }
}
