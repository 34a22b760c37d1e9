// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.util;

import org.bukkit.block.BlockFace;

/** Mutable axis-aligned box between a min and a max corner: expand changes this box and returns it. */
public class BoundingBox implements Cloneable {
  private double minX;
  private double minY;
  private double minZ;
  private double maxX;
  private double maxY;
  private double maxZ;

  /** The box spanned by two opposite corners, given in any order. */
  public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
    minX = Math.min(x1, x2);
    minY = Math.min(y1, y2);
    minZ = Math.min(z1, z2);
    maxX = Math.max(x1, x2);
    maxY = Math.max(y1, y2);
    maxZ = Math.max(z1, z2);
  }

  public double getMinY() { return minY; }
  public double getMaxY() { return maxY; }

  public double getWidthX() { return maxX - minX; }
  public double getWidthZ() { return maxZ - minZ; }
  public double getHeight() { return maxY - minY; }

  public double getVolume() {
    return getWidthX() * getHeight() * getWidthZ();
  }

  /** True when the two boxes share some volume (touching faces do not count). */
  public boolean overlaps(BoundingBox o) {
    return minX < o.maxX && maxX > o.minX
        && minY < o.maxY && maxY > o.minY
        && minZ < o.maxZ && maxZ > o.minZ;
  }

  /** Grows every side by d (a negative d shrinks it, down to the centre at most). */
  public BoundingBox expand(double d) {
    minX = shrinkOrGrowMin(minX, maxX, d);
    maxX = Math.max(maxX + d, minX);
    minY = shrinkOrGrowMin(minY, maxY, d);
    maxY = Math.max(maxY + d, minY);
    minZ = shrinkOrGrowMin(minZ, maxZ, d);
    maxZ = Math.max(maxZ + d, minZ);
    return this;
  }

  private static double shrinkOrGrowMin(double min, double max, double d) {
    double newMin = min - d;
    double center = (min + max) / 2;
    return newMin > center ? center : newMin;
  }

  /**
   * Where the ray from start along dir first meets the box within maxDist, with the face it enters by;
   * a start inside the box gives the point and face where the ray leaves. Null when it misses.
   */
  public RayTraceResult rayTrace(Vector start, Vector dir, double maxDist) {
    double length = dir.length();
    if (length == 0 || maxDist < 0) {
      return null;
    }
    double[] s = {start.getX(), start.getY(), start.getZ()};
    double[] d = {dir.getX() / length, dir.getY() / length, dir.getZ() / length};
    double[] min = {minX, minY, minZ};
    double[] max = {maxX, maxY, maxZ};
    BlockFace[] lowFaces = {BlockFace.WEST, BlockFace.DOWN, BlockFace.NORTH};
    BlockFace[] highFaces = {BlockFace.EAST, BlockFace.UP, BlockFace.SOUTH};

    double tEnter = Double.NEGATIVE_INFINITY;
    double tExit = Double.POSITIVE_INFINITY;
    BlockFace enterFace = null;
    BlockFace exitFace = null;
    for (int axis = 0; axis < 3; axis++) {
      if (d[axis] == 0) {
        if (s[axis] < min[axis] || s[axis] > max[axis]) {
          return null;
        }
        continue;
      }
      double t1 = (min[axis] - s[axis]) / d[axis];
      double t2 = (max[axis] - s[axis]) / d[axis];
      BlockFace face1 = lowFaces[axis];
      BlockFace face2 = highFaces[axis];
      if (t1 > t2) {
        double t = t1;
        t1 = t2;
        t2 = t;
        BlockFace f = face1;
        face1 = face2;
        face2 = f;
      }
      if (t1 > tEnter) {
        tEnter = t1;
        enterFace = face1;
      }
      if (t2 < tExit) {
        tExit = t2;
        exitFace = face2;
      }
    }
    if (tEnter > tExit || tExit < 0) {
      return null;
    }
    double t;
    BlockFace face;
    if (tEnter < 0) {
      t = tExit;
      face = exitFace;
    } else {
      t = tEnter;
      face = enterFace;
    }
    if (t > maxDist) {
      return null;
    }
    Vector hit = new Vector(s[0] + d[0] * t, s[1] + d[1] * t, s[2] + d[2] * t);
    return new RayTraceResult(hit, face);
  }

  @Override
  public BoundingBox clone() {
    try {
      return (BoundingBox) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new Error(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof BoundingBox)) {
      return false;
    }
    BoundingBox o = (BoundingBox) obj;
    return minX == o.minX && minY == o.minY && minZ == o.minZ && maxX == o.maxX && maxY == o.maxY && maxZ == o.maxZ;
  }

  @Override
  public int hashCode() {
    int hash = 1;
    hash = 31 * hash + Double.hashCode(minX);
    hash = 31 * hash + Double.hashCode(minY);
    hash = 31 * hash + Double.hashCode(minZ);
    hash = 31 * hash + Double.hashCode(maxX);
    hash = 31 * hash + Double.hashCode(maxY);
    hash = 31 * hash + Double.hashCode(maxZ);
    return hash;
  }

  @Override
  public String toString() {
    return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY
        + ", maxZ=" + maxZ + "]";
  }
}
