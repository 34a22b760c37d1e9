// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
  private final Action action;
  private final ItemStack item;
  private final Block clicked;
  private final EquipmentSlot hand;
  /**
   * The face argument is dropped; Paper keeps it for getBlockFace.
   */
  public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clicked, BlockFace face, EquipmentSlot hand) {
    super(who);
    this.action = action;
    this.item = item;
    this.clicked = clicked;
    this.hand = hand;
  }
  public Action getAction() { return action; }
  public Block getClickedBlock() { return clicked; }
  public EquipmentSlot getHand() { return hand; }
  public ItemStack getItem() { return item; }
  private boolean cancelled;
  /**
   * Only a flag here; Paper derives cancellation from the block-use result.
   */
  public boolean isCancelled() { return cancelled; }
  public void setCancelled(boolean c) { cancelled = c; }
  private static final HandlerList HANDLERS = new HandlerList();
  public static HandlerList getHandlerList() { return HANDLERS; }
  @Override public HandlerList getHandlers() { return HANDLERS; }
}
