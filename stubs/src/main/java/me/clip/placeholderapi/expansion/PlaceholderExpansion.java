// Stand-in for PlaceholderAPI (no registry serves it): the expansion a plugin registers for its %identifier_...% placeholders.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
  public boolean register() { return PlaceholderAPI.registerExpansion(this); }
  public abstract String getIdentifier();
  public abstract String getAuthor();
  public abstract String getVersion();
  public boolean persist() { return false; }
  public String onPlaceholderRequest(org.bukkit.entity.Player player, String params) { return null; }
}
