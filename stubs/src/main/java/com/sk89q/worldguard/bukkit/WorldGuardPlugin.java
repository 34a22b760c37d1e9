// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import org.bukkit.entity.Player;

public class WorldGuardPlugin {
  public static WorldGuardPlugin inst() { return null; }
  public com.sk89q.worldguard.LocalPlayer wrapPlayer(org.bukkit.entity.Player player) { return null; }
}
