// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;


public enum Particle {
  ANGRY_VILLAGER, BLOCK, BLOCK_CRACK, CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, CRIT_MAGIC, ELECTRIC_SPARK, ENCHANT, EXPLOSION, EXPLOSION_EMITTER, EXPLOSION_LARGE, FIREWORKS_SPARK, FLAME, FLASH, GLOW, HEART, LAVA, PORTAL, REDSTONE, SMOKE, SMOKE_NORMAL, VILLAGER_HAPPY;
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
