// Stand-in for WorldGuard (no registry serves it): the flags the plugins query.
package com.sk89q.worldguard.protection.flags;


public final class Flags {
  public static final StateFlag PVP = new StateFlag("pvp", false);
}
