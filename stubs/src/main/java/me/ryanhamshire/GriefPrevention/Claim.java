// Stand-in for GriefPrevention (no registry serves it): a claim, an x/z rectangle with its owner and the players trusted to build.
package me.ryanhamshire.GriefPrevention;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class Claim {
  private final int lesserX;
  private final int lesserZ;
  private final int greaterX;
  private final int greaterZ;
  private final String owner;
  private final List<String> builders;

  /** The corners are whole blocks, both inclusive; the claim reaches from bedrock to the sky. */
  public Claim(int x1, int z1, int x2, int z2, String owner, List<String> builders) {
    this.lesserX = Math.min(x1, x2);
    this.lesserZ = Math.min(z1, z2);
    this.greaterX = Math.max(x1, x2);
    this.greaterZ = Math.max(z1, z2);
    this.owner = owner;
    this.builders = builders;
  }

  boolean contains(Location location) {
    return location.getBlockX() >= lesserX && location.getBlockX() <= greaterX
        && location.getBlockZ() >= lesserZ && location.getBlockZ() <= greaterZ;
  }

  /** null when the player owns the claim or is trusted to build in it, else the denial message. */
  public String allowBuild(org.bukkit.entity.Player player, org.bukkit.Material material) {
    if (player.getName().equalsIgnoreCase(owner)) return null;
    for (String b : builders) if (player.getName().equalsIgnoreCase(b)) return null;
    return "You don't have " + owner + "'s permission to build here.";
  }
}
