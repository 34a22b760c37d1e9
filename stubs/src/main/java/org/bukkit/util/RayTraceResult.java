// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.util;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;

/** What a ray trace hit: the position, and the block or entity and its face, where there is one. */
public class RayTraceResult {
  private final Vector hitPosition;
  private final Block hitBlock;
  private final BlockFace hitBlockFace;
  private final Entity hitEntity;

  private RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace, Entity hitEntity) {
    if (hitPosition == null) {
      throw new IllegalArgumentException("Hit position is null!");
    }
    this.hitPosition = hitPosition.clone();
    this.hitBlock = hitBlock;
    this.hitBlockFace = hitBlockFace;
    this.hitEntity = hitEntity;
  }

  public RayTraceResult(Vector hitPosition, BlockFace hitBlockFace) {
    this(hitPosition, null, hitBlockFace, null);
  }

  public RayTraceResult(Vector hitPosition, Block hitBlock, BlockFace hitBlockFace) {
    this(hitPosition, hitBlock, hitBlockFace, null);
  }

  public RayTraceResult(Vector hitPosition, Entity hitEntity, BlockFace hitBlockFace) {
    this(hitPosition, null, hitBlockFace, hitEntity);
  }

  /** A copy of the hit position. */
  public Vector getHitPosition() { return hitPosition.clone(); }
  public Block getHitBlock() { return hitBlock; }
  public BlockFace getHitBlockFace() { return hitBlockFace; }
  public Entity getHitEntity() { return hitEntity; }

  @Override
  public String toString() {
    return "RayTraceResult [hitPosition=" + hitPosition + ", hitBlock=" + hitBlock + ", hitBlockFace=" + hitBlockFace
        + ", hitEntity=" + hitEntity + "]";
  }
}
