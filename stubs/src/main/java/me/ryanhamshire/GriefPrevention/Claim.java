// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class Claim {
  public String allowBuild(org.bukkit.entity.Player player, org.bukkit.Material material) { return null; }
}
