// Stand-in for WorldGuard (no registry serves it): the one instance, holding the platform the WorldGuard plugin sets up.
package com.sk89q.worldguard;

import com.sk89q.worldguard.platform.WorldGuardPlatform;

public final class WorldGuard {
  private static final WorldGuard INSTANCE = new WorldGuard();
  private WorldGuardPlatform platform;

  private WorldGuard() { }

  public static WorldGuard getInstance() { return INSTANCE; }
  public com.sk89q.worldguard.platform.WorldGuardPlatform getPlatform() { return platform; }
  public void setPlatform(WorldGuardPlatform platform) { this.platform = platform; }
}
