/*
 * Asks WorldGuard for the PVP flag state at a location, as it applies to a given player, and
 * returns true only when the regions there deny PVP. Any failure, including WorldGuard or
 * WorldEdit classes missing at runtime, gives false.
 */
package com.jalnenia;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.protection.regions.RegionQuery;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class WorldGuardHook {

    public static boolean isSafeZone(Player player, Location location) {
        try {
            LocalPlayer lp = WorldGuardPlugin.inst().wrapPlayer(player);
            com.sk89q.worldedit.util.Location wl = BukkitAdapter.adapt(location);
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            RegionQuery query = container.createQuery();
            // A null state, meaning no region sets the flag, and ALLOW both fall through to false.
            StateFlag.State pvpState = query.queryState(wl, lp, Flags.PVP);
            if (pvpState == StateFlag.State.DENY) {
                return true;
            }
        } catch (Throwable e) {
            return false;
        }
        return false;
    }
}
