// Stand-in for WorldGuard (no registry serves it): the regions, cuboids with their flags, read from the WorldGuard plugin's regions.yml.
package com.sk89q.worldguard.protection.regions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class RegionContainer {
  /** A cuboid of whole blocks, both corners inclusive, and its flags by name (pvp: allow or deny). */
  record Region(String id, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, ConfigurationSection flags) {
    boolean contains(double x, double y, double z) {
      int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
      return bx >= minX && bx <= maxX && by >= minY && by <= maxY && bz >= minZ && bz <= maxZ;
    }
  }

  final List<Region> regions = new ArrayList<>();

  /** regions: <id>: {min: {x, y, z}, max: {x, y, z}, flags: {pvp: allow|deny}}; a missing file gives no regions. */
  public RegionContainer(File regionsFile) {
    ConfigurationSection all = YamlConfiguration.loadConfiguration(regionsFile).getConfigurationSection("regions");
    if (all == null) return;
    for (String id : all.getKeys(false)) {
      ConfigurationSection r = all.getConfigurationSection(id);
      regions.add(new Region(id, Math.min(r.getInt("min.x"), r.getInt("max.x")), Math.min(r.getInt("min.y"), r.getInt("max.y")),
          Math.min(r.getInt("min.z"), r.getInt("max.z")), Math.max(r.getInt("min.x"), r.getInt("max.x")),
          Math.max(r.getInt("min.y"), r.getInt("max.y")), Math.max(r.getInt("min.z"), r.getInt("max.z")),
          r.getConfigurationSection("flags")));
    }
  }

  public int size() { return regions.size(); }

  public RegionQuery createQuery() { return new RegionQuery(this); }
}
