// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
  Location getEyeLocation();
  double getEyeHeight();
  Player getKiller();
  void setNoDamageTicks(int t);
  EntityEquipment getEquipment();
  void setInvisible(boolean b);
  void setAI(boolean b);
  void setCollidable(boolean b);
  void setRemoveWhenFarAway(boolean b);
  Block getTargetBlockExact(int max);
  void clearActiveItem();
  boolean hasPotionEffect(PotionEffectType type);
  void removePotionEffect(PotionEffectType type);
  boolean addPotionEffect(PotionEffect effect);
  boolean addPotionEffect(PotionEffect effect, boolean force);
}
