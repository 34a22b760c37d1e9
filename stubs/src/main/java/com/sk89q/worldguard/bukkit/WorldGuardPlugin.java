// Stand-in for WorldGuard (no registry serves it): the WorldGuard plugin (--with WorldGuard), its regions read from plugins/WorldGuard/regions.yml.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import java.io.File;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin {
  private static WorldGuardPlugin instance;

  public static WorldGuardPlugin inst() { return instance; }

  @Override public void onEnable() {
    instance = this;
    RegionContainer container = new RegionContainer(new File(getDataFolder(), "regions.yml"));
    WorldGuard.getInstance().setPlatform(() -> container);
    getLogger().info(container.size() + " region(s) loaded from regions.yml");
  }

  /**
   * Ignores the player and returns an empty LocalPlayer, unlike WorldGuard, which wraps the given
   * player.
   */
  public com.sk89q.worldguard.LocalPlayer wrapPlayer(org.bukkit.entity.Player player) { return new LocalPlayer() { }; }
}
