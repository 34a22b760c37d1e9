// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.util.Vector;

public class Location implements Cloneable {
  private World world;
  private double x;
  private double y;
  private double z;
  private float yaw;
  private float pitch;

  public Location(World world, double x, double y, double z) {
    this(world, x, y, z, 0f, 0f);
  }

  public Location(World world, double x, double y, double z, float yaw, float pitch) {
    this.world = world;
    this.x = x;
    this.y = y;
    this.z = z;
    this.yaw = yaw;
    this.pitch = pitch;
  }

  public Location add(Vector v) {
    return add(v.getX(), v.getY(), v.getZ());
  }

  public Location add(double x, double y, double z) {
    this.x += x;
    this.y += y;
    this.z += z;
    return this;
  }

  public Location subtract(double x, double y, double z) {
    this.x -= x;
    this.y -= y;
    this.z -= z;
    return this;
  }

  @Override
  public Location clone() {
    try {
      return (Location) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new Error(e);
    }
  }

  public double distance(Location o) {
    return Math.sqrt(distanceSquared(o));
  }

  public double distanceSquared(Location o) {
    if (o == null) {
      throw new IllegalArgumentException("Cannot measure distance to a null location");
    }
    if (o.world == null || world == null) {
      throw new IllegalArgumentException("Cannot measure distance to a null world");
    }
    if (o.world != world) {
      throw new IllegalArgumentException("Cannot measure distance between " + world.getName() + " and " + o.world.getName());
    }
    double dx = x - o.x;
    double dy = y - o.y;
    double dz = z - o.z;
    return dx * dx + dy * dy + dz * dz;
  }

  public Block getBlock() {
    return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
  }

  public int getBlockX() { return (int) Math.floor(x); }
  public int getBlockY() { return (int) Math.floor(y); }
  public int getBlockZ() { return (int) Math.floor(z); }

  public Chunk getChunk() {
    return world.getChunkAt(getBlockX() >> 4, getBlockZ() >> 4);
  }

  /** Unit vector the yaw and pitch (degrees) face: yaw 0 looks to +z, yaw 90 to -x, pitch 90 straight down. */
  public Vector getDirection() {
    double yawRad = Math.toRadians(yaw);
    double pitchRad = Math.toRadians(pitch);
    double xz = Math.cos(pitchRad);
    return new Vector(-xz * Math.sin(yawRad), -Math.sin(pitchRad), xz * Math.cos(yawRad));
  }

  /** Sets yaw and pitch to face along v (the inverse of getDirection); a vertical v keeps the yaw. */
  public Location setDirection(Vector v) {
    double vx = v.getX();
    double vz = v.getZ();
    if (vx == 0 && vz == 0) {
      pitch = v.getY() > 0 ? -90f : 90f;
      return this;
    }
    double theta = Math.atan2(-vx, vz);
    yaw = (float) Math.toDegrees((theta + 2 * Math.PI) % (2 * Math.PI));
    double xz = Math.sqrt(vx * vx + vz * vz);
    pitch = (float) Math.toDegrees(Math.atan(-v.getY() / xz));
    return this;
  }

  public World getWorld() { return world; }
  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }
  public float getYaw() { return yaw; }
  public float getPitch() { return pitch; }
  public void setY(double y) { this.y = y; }
  public void setYaw(float y) { this.yaw = y; }
  public void setPitch(float p) { this.pitch = p; }

  public Vector toVector() {
    return new Vector(x, y, z);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Location)) {
      return false;
    }
    Location o = (Location) obj;
    return world == o.world
        && Double.doubleToLongBits(x) == Double.doubleToLongBits(o.x)
        && Double.doubleToLongBits(y) == Double.doubleToLongBits(o.y)
        && Double.doubleToLongBits(z) == Double.doubleToLongBits(o.z)
        && Float.floatToIntBits(yaw) == Float.floatToIntBits(o.yaw)
        && Float.floatToIntBits(pitch) == Float.floatToIntBits(o.pitch);
  }

  @Override
  public int hashCode() {
    // The hash starts from the world's hash, where Bukkit starts from 19 * 3 plus it, so values
    // differ from the library's. Equal locations still hash alike.
    int hash = world != null ? world.hashCode() : 0;
    hash = 19 * hash + Double.hashCode(x);
    hash = 19 * hash + Double.hashCode(y);
    hash = 19 * hash + Double.hashCode(z);
    hash = 19 * hash + Float.hashCode(pitch);
    hash = 19 * hash + Float.hashCode(yaw);
    return hash;
  }

  @Override
  public String toString() {
    // Prints the world's name, where Bukkit prints the World object itself.
    return "Location{world=" + (world == null ? null : world.getName()) + ",x=" + x + ",y=" + y + ",z=" + z
        + ",pitch=" + pitch + ",yaw=" + yaw + "}";
  }
}
