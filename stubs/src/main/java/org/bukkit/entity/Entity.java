// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends Metadatable, CommandSender, Nameable, PersistentDataHolder {
  boolean addPassenger(Entity passenger);
  boolean removePassenger(Entity passenger);
  List<Entity> getPassengers();
  Location getLocation();
  List<Entity> getNearbyEntities(double x, double y, double z);
  UUID getUniqueId();
  World getWorld();
  boolean isDead();
  boolean isValid();
  void remove();
  boolean teleport(Location loc);
  void setGravity(boolean g);
  void setInvulnerable(boolean b);
  boolean isInvulnerable();
  void setCustomNameVisible(boolean b);
  Vector getVelocity();
  void setVelocity(Vector v);
  boolean isOnGround();
  BoundingBox getBoundingBox();
  double getHeight();
  EntityType getType();
  int getFireTicks();
  void setFireTicks(int ticks);
  Entity getVehicle();
  void setSilent(boolean s);
  void setRotation(float yaw, float pitch);
}
