// Stand-in for the Paper 1.20 API (no registry serves it): plugin.yml as the server reads it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
  private final Map<String, Object> data;

  @SuppressWarnings("unchecked")
  public PluginDescriptionFile(InputStream in) {
    Object loaded = new Yaml().load(in);
    this.data = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
  }

  /**
   * A missing name or main gives the text "null" here; Bukkit rejects such a file with
   * InvalidDescriptionException.
   */
  public String getName() { return String.valueOf(data.get("name")); }
  public String getMain() { return String.valueOf(data.get("main")); }
  public String getVersion() { return String.valueOf(data.getOrDefault("version", "")); }

  public List<String> getAuthors() {
    List<String> out = new ArrayList<>();
    if (data.get("author") != null) out.add(String.valueOf(data.get("author")));
    if (data.get("authors") instanceof List<?> l) l.forEach(a -> out.add(String.valueOf(a)));
    return out;
  }

  @SuppressWarnings("unchecked")
  public Map<String, Map<String, Object>> getCommands() {
    Object c = data.get("commands");
    Map<String, Map<String, Object>> out = new LinkedHashMap<>();
    if (c instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
    return out;
  }

  /**
   * Raw maps here; Bukkit's getPermissions returns parsed Permission objects.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Map<String, Object>> getPermissions() {
    Object c = data.get("permissions");
    Map<String, Map<String, Object>> out = new LinkedHashMap<>();
    if (c instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>()));
    return out;
  }
}
