// Stand-in for WorldGuard (no registry serves it): the platform that hands out the region container.
package com.sk89q.worldguard.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;

public interface WorldGuardPlatform {
  com.sk89q.worldguard.protection.regions.RegionContainer getRegionContainer();
}
