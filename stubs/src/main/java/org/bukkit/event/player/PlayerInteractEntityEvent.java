// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractEntityEvent extends PlayerEvent implements Cancellable {
  private final Entity clicked;
  private final EquipmentSlot hand;
  public PlayerInteractEntityEvent(Player who, Entity clicked, EquipmentSlot hand) { super(who); this.clicked = clicked; this.hand = hand; }
  public Entity getRightClicked() { return clicked; }
  public EquipmentSlot getHand() { return hand; }
  private boolean cancelled;
  public boolean isCancelled() { return cancelled; }
  public void setCancelled(boolean c) { cancelled = c; }
  private static final HandlerList HANDLERS = new HandlerList();
  public static HandlerList getHandlerList() { return HANDLERS; }
  @Override public HandlerList getHandlers() { return HANDLERS; }
}
