// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
  public enum DamageCause { ENTITY_ATTACK, PROJECTILE, ENTITY_EXPLOSION, BLOCK_EXPLOSION, FIRE_TICK, FALL, MAGIC, CUSTOM }
  public enum DamageModifier { BASE, BLOCKING, ARMOR }
  private final DamageCause cause;
  private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);
  public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
    super(damagee);
    this.cause = cause;
    modifiers.put(DamageModifier.BASE, damage);
  }
  public DamageCause getCause() { return cause; }
  public double getDamage() { return modifiers.get(DamageModifier.BASE); }
  /** Blocking applies while the damaged player holds up a shield. */
  public boolean isApplicable(DamageModifier type) { return modifiers.containsKey(type); }
  public void setDamage(DamageModifier type, double damage) {
    if (!modifiers.containsKey(type)) throw new UnsupportedOperationException(type + " is not applicable");
    modifiers.put(type, damage);
  }
  public void addModifier(DamageModifier type, double damage) { modifiers.put(type, damage); }
  /** The damage that lands: the base plus every modifier (modifiers are zero or negative). */
  public double getFinalDamage() { return modifiers.values().stream().mapToDouble(Double::doubleValue).sum(); }
  private boolean cancelled;
  public boolean isCancelled() { return cancelled; }
  public void setCancelled(boolean c) { cancelled = c; }
  private static final HandlerList HANDLERS = new HandlerList();
  public static HandlerList getHandlerList() { return HANDLERS; }
  @Override public HandlerList getHandlers() { return HANDLERS; }
}
