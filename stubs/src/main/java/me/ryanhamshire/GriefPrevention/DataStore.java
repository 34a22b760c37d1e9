// Stand-in for GriefPrevention (no registry serves it): the claims the GriefPrevention plugin read from its claims.yml.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;

public abstract class DataStore {
  final List<Claim> claims = new ArrayList<>();

  /** The first claim whose x/z rectangle holds the location, or null; the claims reach every height. */
  public Claim getClaimAt(org.bukkit.Location location, boolean ignoreHeight, Claim cachedClaim) {
    for (Claim claim : claims) if (claim.contains(location)) return claim;
    return null;
  }
}
