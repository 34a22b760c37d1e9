// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package com.sk89q.worldedit.bukkit;

import org.bukkit.Location;

public class BukkitAdapter {
  public static com.sk89q.worldedit.util.Location adapt(org.bukkit.Location location) { return null; }
}
