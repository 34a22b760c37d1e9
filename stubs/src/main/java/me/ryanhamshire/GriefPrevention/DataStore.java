// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Location;

public abstract class DataStore {
  public Claim getClaimAt(org.bukkit.Location location, boolean ignoreHeight, Claim cachedClaim) { return null; }
}