// Stand-in for WorldGuard (no registry serves it): asks the regions containing a location for a flag's state.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;

public class RegionQuery {
  private final RegionContainer container;

  RegionQuery(RegionContainer container) { this.container = container; }

  /** DENY when a region containing the location denies one of the flags, else ALLOW when one allows it, else null. */
  public com.sk89q.worldguard.protection.flags.StateFlag.State queryState(com.sk89q.worldedit.util.Location location, com.sk89q.worldguard.LocalPlayer player, com.sk89q.worldguard.protection.flags.StateFlag... flags) {
    StateFlag.State state = null;
    for (RegionContainer.Region region : container.regions) {
      if (region.flags() == null || !region.contains(location.getX(), location.getY(), location.getZ())) continue;
      for (StateFlag flag : flags) {
        String value = region.flags().getString(flag.getName());
        if ("deny".equalsIgnoreCase(value)) return StateFlag.State.DENY;
        if ("allow".equalsIgnoreCase(value)) state = StateFlag.State.ALLOW;
      }
    }
    return state;
  }
}
