// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.potion;


/** One potion effect: its type, duration in ticks, amplifier (0 is level I) and how it shows. */
public class PotionEffect {
  private final PotionEffectType type;
  private final int duration;
  private final int amplifier;
  private final boolean ambient;
  private final boolean particles;
  private final boolean icon;

  public PotionEffect(PotionEffectType type, int duration, int amplifier) {
    this(type, duration, amplifier, false, true);
  }

  public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
    this(type, duration, amplifier, ambient, particles, particles);
  }

  public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
    this.type = type;
    this.duration = duration;
    this.amplifier = amplifier;
    this.ambient = ambient;
    this.particles = particles;
    this.icon = icon;
  }

  public PotionEffectType getType() { return type; }
  public int getDuration() { return duration; }
  public int getAmplifier() { return amplifier; }
  public boolean isAmbient() { return ambient; }
  public boolean hasParticles() { return particles; }

  @Override
  public String toString() {
    return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "")
        + (particles ? "" : " no-particles") + (icon ? "" : " no-icon");
  }
}
