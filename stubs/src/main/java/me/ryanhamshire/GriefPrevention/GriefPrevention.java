// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.World;

public class GriefPrevention {
  public static GriefPrevention instance;
  public DataStore dataStore;
  public boolean pvpRulesApply(org.bukkit.World world) { return false; }
}
