// Stand-in for PlaceholderAPI (no registry serves it): the registered expansions and %identifier_params% replacement.
package me.clip.placeholderapi;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {
  private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%\\s]+)%");
  private static final Map<String, PlaceholderExpansion> EXPANSIONS = new LinkedHashMap<>();
  private static Server server;

  private PlaceholderAPI() { }

  /** The expansions of the running server; a new stand-in server starts with none. */
  private static Map<String, PlaceholderExpansion> expansions() {
    if (server != Bukkit.getServer()) {
      server = Bukkit.getServer();
      EXPANSIONS.clear();
    }
    return EXPANSIONS;
  }

  /** Called by PlaceholderExpansion.register(): an expansion with the same identifier is replaced. */
  public static synchronized boolean registerExpansion(PlaceholderExpansion expansion) {
    expansions().put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    return true;
  }

  /** Each %identifier_params% whose expansion is registered and answers is replaced; the others stay. */
  public static synchronized String setPlaceholders(Player player, String text) {
    if (text == null) return null;
    Matcher m = PLACEHOLDER.matcher(text);
    StringBuilder out = new StringBuilder();
    while (m.find()) {
      PlaceholderExpansion expansion = expansions().get(m.group(1).toLowerCase(Locale.ROOT));
      String value = expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
      m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(out);
    return out.toString();
  }
}
