// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
  public boolean register() { return false; }
  public abstract String getIdentifier();
  public abstract String getAuthor();
  public abstract String getVersion();
  public boolean persist() { return false; }
  public String onPlaceholderRequest(org.bukkit.entity.Player player, String params) { return null; }
}
