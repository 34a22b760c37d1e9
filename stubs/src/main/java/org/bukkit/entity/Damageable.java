// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.entity;


public interface Damageable extends Entity {
  void damage(double amount);
  void damage(double amount, Entity source);
  double getHealth();
  void setHealth(double h);
  double getMaxHealth();
  double getAbsorptionAmount();
  void setAbsorptionAmount(double a);
}
