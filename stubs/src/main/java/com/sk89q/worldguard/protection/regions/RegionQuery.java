// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.flags.StateFlag;
import org.bukkit.Location;

public class RegionQuery {
  public com.sk89q.worldguard.protection.flags.StateFlag.State queryState(com.sk89q.worldedit.util.Location location, com.sk89q.worldguard.LocalPlayer player, com.sk89q.worldguard.protection.flags.StateFlag... flags) { return null; }
}
