// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;

import org.bukkit.block.data.BlockData;


public enum Particle {
  ANGRY_VILLAGER, BLOCK(BlockData.class), BLOCK_CRACK(BlockData.class), CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, CRIT_MAGIC, ELECTRIC_SPARK, ENCHANT, EXPLOSION, EXPLOSION_EMITTER, EXPLOSION_LARGE, FIREWORKS_SPARK, FLAME, FLASH, GLOW, HEART, LAVA, PORTAL, REDSTONE(DustOptions.class), SMOKE, SMOKE_NORMAL, VILLAGER_HAPPY;

  private final Class<?> dataType;

  Particle() { this(Void.class); }

  Particle(Class<?> dataType) { this.dataType = dataType; }

  /** The type of data the particle takes; Void when it takes none. */
  public Class<?> getDataType() { return dataType; }

  /** The colour and size of a REDSTONE (dust) particle. */
  public static class DustOptions {
    private final Color color;
    private final float size;

    public DustOptions(Color color, float size) {
      this.color = color;
      this.size = size;
    }

    @Override
    public String toString() {
      return "DustOptions{color=" + color + ", size=" + size + "}";
    }
  }
}
