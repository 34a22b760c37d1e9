// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {
  public static String setPlaceholders(org.bukkit.entity.Player player, String text) { return null; }
}
