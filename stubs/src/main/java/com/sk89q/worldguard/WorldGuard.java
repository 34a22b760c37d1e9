// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package com.sk89q.worldguard;

import com.sk89q.worldguard.platform.WorldGuardPlatform;

public final class WorldGuard {
  public static WorldGuard getInstance() { return null; }
  public com.sk89q.worldguard.platform.WorldGuardPlatform getPlatform() { return null; }
}
