// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
  public PlayerInteractAtEntityEvent(Player who, Entity clicked, EquipmentSlot hand) { super(who, clicked, hand); }
  private static final HandlerList HANDLERS = new HandlerList();
  public static HandlerList getHandlerList() { return HANDLERS; }
  @Override public HandlerList getHandlers() { return HANDLERS; }
}
