// Stand-in for WorldEdit (no registry serves it): turns a Bukkit location into WorldEdit's.
package com.sk89q.worldedit.bukkit;

import org.bukkit.Location;

public class BukkitAdapter {
  public static com.sk89q.worldedit.util.Location adapt(org.bukkit.Location location) {
    return new com.sk89q.worldedit.util.Location(location.getX(), location.getY(), location.getZ());
  }
}
