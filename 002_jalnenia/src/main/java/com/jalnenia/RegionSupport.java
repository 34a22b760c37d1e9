/*
 * Decides whether a player may shoot or deal damage at a location by consulting the region plugins
 * found at startup. A holder of the configured bypass permission is always allowed. Otherwise, any
 * enabled hook whose isSafeZone returns true denies the action.
 */
package com.jalnenia;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public class RegionSupport {
    private final JalneNia plugin;
    private boolean worldGuardEnabled = false;
    private boolean griefPreventionEnabled = false;

    public RegionSupport(JalneNia plugin) {
        this.plugin = plugin;
        // Checked once at construction, so a plugin enabled later is not picked up; each hook
        // class is reached only when its plugin was enabled.
        this.worldGuardEnabled = Bukkit.getPluginManager().isPluginEnabled("WorldGuard");
        this.griefPreventionEnabled = Bukkit.getPluginManager().isPluginEnabled("GriefPrevention");
        
        if (worldGuardEnabled) {
            plugin.getLogger().info("WorldGuard support enabled.");
        }
        if (griefPreventionEnabled) {
            plugin.getLogger().info("GriefPrevention support enabled.");
        }
    }

    public boolean canShootOrDamage(Player player, Location loc) {
        // Bypass permission overrides region protection
        if (player != null && player.hasPermission(plugin.getConfig().getString("settings.regionProtectionBypassPermission", "jalnenia.bypass.regions"))) {
            return true;
        }

        if (worldGuardEnabled && WorldGuardHook.isSafeZone(player, loc)) {
            return false;
        }
        
        if (griefPreventionEnabled && GriefPreventionHook.isSafeZone(player, loc)) {
            return false;
        }

        return true; // If not in a safe zone, the action is allowed
    }
}
