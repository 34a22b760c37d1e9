// Stand-in for WorldEdit (no registry serves it): a position as WorldGuard's region query reads it.
package com.sk89q.worldedit.util;


public class Location {
  private final double x;
  private final double y;
  private final double z;

  public Location(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }
}
