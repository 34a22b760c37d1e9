// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.block;

import org.bukkit.util.Vector;

/** A block's six faces (north is -z, east is +x, up is +y) and SELF. */
public enum BlockFace {
  NORTH(0, 0, -1),
  EAST(1, 0, 0),
  SOUTH(0, 0, 1),
  WEST(-1, 0, 0),
  UP(0, 1, 0),
  DOWN(0, -1, 0),
  SELF(0, 0, 0);

  private final int modX;
  private final int modY;
  private final int modZ;

  BlockFace(int modX, int modY, int modZ) {
    this.modX = modX;
    this.modY = modY;
    this.modZ = modZ;
  }

  public int getModX() { return modX; }
  public int getModY() { return modY; }
  public int getModZ() { return modZ; }

  /** A new unit vector pointing out of this face (zero for SELF). */
  public Vector getDirection() {
    return new Vector(modX, modY, modZ);
  }
}
