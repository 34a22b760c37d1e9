// Stand-in for WorldGuard (no registry serves it): a player as WorldGuard's region query takes it.
package com.sk89q.worldguard;


public interface LocalPlayer {
}
