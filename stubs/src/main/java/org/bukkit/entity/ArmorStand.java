// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.entity;


public interface ArmorStand extends LivingEntity {
  void setBasePlate(boolean b);
  void setMarker(boolean b);
  void setSmall(boolean b);
}
