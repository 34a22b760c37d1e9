/*
 * Reports whether GriefPrevention claims shield a location from the given player; true tells the
 * caller to deny the action. Outside any claim the answer is false. Inside a claim it is true when
 * PvP rules apply in the world, and otherwise only when the player lacks build permission there.
 */
package com.jalnenia;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public class GriefPreventionHook {
    public static boolean isSafeZone(Player player, Location loc) {
        try {
            Claim claim = GriefPrevention.instance.dataStore.getClaimAt(loc, false, null);
            if (claim == null) {
                return false; // Wilderness is allowed
            }
            
            // Claims are treated as safe when GriefPrevention's PvP rules apply in this world
            if (GriefPrevention.instance.pvpRulesApply(loc.getWorld())) {
                return true;
            }

            // Otherwise, check whether the player has build permission in the claim
            String denial = claim.allowBuild(player, Material.AIR);
            if (denial == null) {
                return false; // They are trusted or own the claim, so it is not "safe" from them
            }

            return true; // Player lacks build permission in this claim
        } catch (Throwable e) {
            return false;
        }
    }
}
