// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.potion;


/**
 * A kind of potion effect, one instance per effect (compare with ==). Both the pre-1.20.5 names
 * (SLOW, which 002 uses) and the 1.20.5+ names (SLOWNESS, which 001 uses) name the same instance.
 */
public abstract class PotionEffectType {
  public static final PotionEffectType SPEED = new Named("SPEED");
  public static final PotionEffectType SLOW = new Named("SLOW");
  public static final PotionEffectType SLOWNESS = SLOW;
  public static final PotionEffectType CONFUSION = new Named("CONFUSION");
  public static final PotionEffectType REGENERATION = new Named("REGENERATION");
  public static final PotionEffectType DAMAGE_RESISTANCE = new Named("DAMAGE_RESISTANCE");
  public static final PotionEffectType BLINDNESS = new Named("BLINDNESS");
  public static final PotionEffectType WEAKNESS = new Named("WEAKNESS");
  public static final PotionEffectType POISON = new Named("POISON");
  public static final PotionEffectType WITHER = new Named("WITHER");
  public static final PotionEffectType GLOWING = new Named("GLOWING");

  /** The effect's (pre-1.20.5) name, e.g. "SLOW". */
  public abstract String getName();

  @Override
  public String toString() {
    return "PotionEffectType[" + getName() + "]";
  }

  private static final class Named extends PotionEffectType {
    private final String name;

    Named(String name) {
      this.name = name;
    }

    @Override
    public String getName() {
      return name;
    }
  }
}
