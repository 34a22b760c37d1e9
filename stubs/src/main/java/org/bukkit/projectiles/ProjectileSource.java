// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;

public interface ProjectileSource {
  <T extends Projectile> T launchProjectile(Class<? extends T> projectile);
}
