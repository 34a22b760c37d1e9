// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
  private final List<ItemStack> drops;
  public EntityDeathEvent(LivingEntity what, List<ItemStack> drops) { super(what); this.drops = drops; }
  public List<ItemStack> getDrops() { return drops; }
  @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
  private static final HandlerList HANDLERS = new HandlerList();
  public static HandlerList getHandlerList() { return HANDLERS; }
  @Override public HandlerList getHandlers() { return HANDLERS; }
}
