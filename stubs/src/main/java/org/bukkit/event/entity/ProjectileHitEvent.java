// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class ProjectileHitEvent extends EntityEvent implements Cancellable {
  private final Block hitBlock;
  private final BlockFace hitFace;
  /**
   * The hitEntity argument is ignored and no getHitEntity exists here, though the API event
   * reports the entity that was struck.
   */
  public ProjectileHitEvent(Projectile projectile, Entity hitEntity, Block hitBlock, BlockFace hitFace) {
    super(projectile);
    this.hitBlock = hitBlock;
    this.hitFace = hitFace;
  }
  @Override public Projectile getEntity() { return (Projectile) entity; }
  public Block getHitBlock() { return hitBlock; }
  public BlockFace getHitBlockFace() { return hitFace; }
  private boolean cancelled;
  public boolean isCancelled() { return cancelled; }
  public void setCancelled(boolean c) { cancelled = c; }
  private static final HandlerList HANDLERS = new HandlerList();
  public static HandlerList getHandlerList() { return HANDLERS; }
  @Override public HandlerList getHandlers() { return HANDLERS; }
}
