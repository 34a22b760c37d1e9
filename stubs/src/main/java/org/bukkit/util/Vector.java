// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.util;

import org.bukkit.Location;
import org.bukkit.World;

/** Mutable 3-D vector: add, subtract, multiply, normalize, crossProduct and the setters change this vector and return it. */
public class Vector implements Cloneable {
  private static final double EPSILON = 0.000001;

  protected double x;
  protected double y;
  protected double z;

  public Vector() {}

  public Vector(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Vector(int x, int y, int z) {
    this((double) x, (double) y, (double) z);
  }

  public Vector add(Vector v) {
    x += v.x;
    y += v.y;
    z += v.z;
    return this;
  }

  public Vector subtract(Vector v) {
    x -= v.x;
    y -= v.y;
    z -= v.z;
    return this;
  }

  public Vector multiply(double m) {
    x *= m;
    y *= m;
    z *= m;
    return this;
  }

  /** Scales this vector to length 1 (a zero vector becomes NaN, as in the real API). */
  public Vector normalize() {
    double length = length();
    x /= length;
    y /= length;
    z /= length;
    return this;
  }

  /** Angle to v in radians. */
  public float angle(Vector v) {
    double cos = dot(v) / (length() * v.length());
    return (float) Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
  }

  public double dot(Vector v) {
    return x * v.x + y * v.y + z * v.z;
  }

  /** Replaces this vector with this x v. */
  public Vector crossProduct(Vector v) {
    double newX = y * v.z - v.y * z;
    double newY = z * v.x - v.z * x;
    double newZ = x * v.y - v.x * y;
    x = newX;
    y = newY;
    z = newZ;
    return this;
  }

  public double length() {
    return Math.sqrt(x * x + y * y + z * z);
  }

  public double distance(Vector o) {
    double dx = x - o.x;
    double dy = y - o.y;
    double dz = z - o.z;
    return Math.sqrt(dx * dx + dy * dy + dz * dz);
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }

  public Vector setX(double x) {
    this.x = x;
    return this;
  }

  public Vector setY(double y) {
    this.y = y;
    return this;
  }

  public Vector setZ(double z) {
    this.z = z;
    return this;
  }

  public Location toLocation(World w) {
    return new Location(w, x, y, z);
  }

  @Override
  public Vector clone() {
    try {
      return (Vector) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new Error(e);
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Vector)) {
      return false;
    }
    Vector o = (Vector) obj;
    return Math.abs(x - o.x) < EPSILON && Math.abs(y - o.y) < EPSILON && Math.abs(z - o.z) < EPSILON
        && getClass().equals(obj.getClass());
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 79 * hash + Double.hashCode(x);
    hash = 79 * hash + Double.hashCode(y);
    hash = 79 * hash + Double.hashCode(z);
    return hash;
  }

  @Override
  public String toString() {
    return x + "," + y + "," + z;
  }
}
