// Stand-in for the Paper 1.20 API (no registry serves it): a section kept in memory, in insertion order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
  protected final Map<String, Object> map = new LinkedHashMap<>();
  private final MemorySection root;
  private final String fullPath;

  protected MemorySection() {
    this.root = this;
    this.fullPath = "";
  }

  protected MemorySection(MemorySection root, String fullPath) {
    this.root = root;
    this.fullPath = fullPath;
  }

  /** The same path in the root's defaults, or null. */
  private Object fromDefaults(String path) {
    if (!(root instanceof Configuration c) || c.getDefaults() == null) return null;
    return c.getDefaults().get(fullPath.isEmpty() ? path : fullPath + "." + path);
  }

  private Object own(String path) {
    int dot = path.indexOf('.');
    if (dot < 0) return map.get(path);
    Object child = map.get(path.substring(0, dot));
    return child instanceof MemorySection s ? s.own(path.substring(dot + 1)) : null;
  }

  @Override public boolean contains(String path) { return get(path) != null; }
  @Override public boolean isSet(String path) { return own(path) != null; }

  @Override public ConfigurationSection createSection(String path) {
    int dot = path.indexOf('.');
    String head = dot < 0 ? path : path.substring(0, dot);
    Object child = map.get(head);
    MemorySection section = child instanceof MemorySection s ? s : null;
    if (section == null || dot < 0) {
      section = new MemorySection(root, fullPath.isEmpty() ? head : fullPath + "." + head);
      map.put(head, section);
    }
    return dot < 0 ? section : section.createSection(path.substring(dot + 1));
  }

  @Override public Object get(String path) { return get(path, fromDefaults(path)); }

  @Override public Object get(String path, Object def) {
    if (path.isEmpty()) return this;
    Object v = own(path);
    return v != null ? v : def;
  }

  /**
   * An own value that is set but is not a Boolean gives false here, while Bukkit falls back to a
   * Boolean found in the defaults.
   */
  @Override public boolean getBoolean(String path) { return getBoolean(path, get(path) instanceof Boolean b && b); }

  @Override public boolean getBoolean(String path, boolean def) {
    // The configuration's defaults are read before def here, also in getDouble, getInt and
    // getString with a def. Bukkit's getters that take def go straight to def when the path is
    // unset.
    Object v = get(path, fromDefaults(path));
    return v instanceof Boolean b ? b : def;
  }

  @Override public ConfigurationSection getConfigurationSection(String path) {
    Object v = own(path);
    if (v instanceof ConfigurationSection s) return s;
    Object d = fromDefaults(path);
    // When a non-section value is set at the path and the defaults hold a section there, the value
    // is replaced by an empty section. Bukkit returns null then.
    return d instanceof ConfigurationSection ? createSection(path) : null;
  }

  @Override public double getDouble(String path) { return getDouble(path, 0); }

  @Override public double getDouble(String path, double def) {
    Object v = get(path, fromDefaults(path));
    if (v instanceof Number n) return n.doubleValue();
    // Numeric strings are parsed here and in getInt, while Bukkit returns the default for any
    // value that is not a Number.
    if (v instanceof String s) {
      try {
        return Double.parseDouble(s);
      } catch (NumberFormatException e) {
        return def;
      }
    }
    return def;
  }

  @Override public int getInt(String path) { return getInt(path, 0); }

  @Override public int getInt(String path, int def) {
    Object v = get(path, fromDefaults(path));
    if (v instanceof Number n) return n.intValue();
    if (v instanceof String s) {
      try {
        return Integer.parseInt(s.trim());
      } catch (NumberFormatException e) {
        return def;
      }
    }
    return def;
  }

  /** Keys of this section (dotted full keys when deep), its defaults' keys after its own. */
  @Override public Set<String> getKeys(boolean deep) {
    Set<String> keys = new LinkedHashSet<>();
    collect(keys, "", deep);
    // The defaults' keys are added always, while Bukkit adds them only when
    // options().copyDefaults() is on.
    if (root instanceof Configuration c && c.getDefaults() != null) {
      Object d = fullPath.isEmpty() ? c.getDefaults() : c.getDefaults().get(fullPath);
      if (d instanceof MemorySection ds && d != this) ds.collect(keys, "", deep);
    }
    return keys;
  }

  private void collect(Set<String> keys, String prefix, boolean deep) {
    for (Map.Entry<String, Object> e : map.entrySet()) {
      keys.add(prefix + e.getKey());
      if (deep && e.getValue() instanceof MemorySection s) s.collect(keys, prefix + e.getKey() + ".", true);
    }
  }

  @Override public List<?> getList(String path) {
    Object v = get(path);
    return v instanceof List<?> l ? l : null;
  }

  @Override public String getString(String path) {
    Object v = get(path);
    return v == null || v instanceof ConfigurationSection ? null : v.toString();
  }

  @Override public String getString(String path, String def) {
    Object v = get(path, fromDefaults(path));
    return v == null || v instanceof ConfigurationSection ? def : v.toString();
  }

  @Override public List<String> getStringList(String path) {
    List<String> out = new ArrayList<>();
    List<?> l = getList(path);
    if (l != null) for (Object o : l) if (o != null && !(o instanceof Map)) out.add(o.toString());
    return out;
  }

  /** Setting null removes the path; a map becomes a section. */
  @Override public void set(String path, Object value) {
    // An empty path is not rejected here, unlike Bukkit, which throws IllegalArgumentException.
    int dot = path.indexOf('.');
    if (dot >= 0) {
      String head = path.substring(0, dot);
      Object child = map.get(head);
      MemorySection s = child instanceof MemorySection ms ? ms : null;
      if (s == null) {
        if (value == null) return;
        s = (MemorySection) createSection(head);
      }
      s.set(path.substring(dot + 1), value);
      return;
    }
    if (value == null) map.remove(path);
    else if (value instanceof Map<?, ?> m) {
      MemorySection s = (MemorySection) createSection(path);
      s.map.clear();
      m.forEach((k, v) -> s.set(String.valueOf(k), v));
    } else map.put(path, value);
  }

  @Override public void addDefault(String path, Object value) {
    if (!(root instanceof Configuration c)) return;
    if (c.getDefaults() == null) c.setDefaults(new MemoryConfiguration());
    c.getDefaults().set(fullPath.isEmpty() ? path : fullPath + "." + path, value);
  }

  @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
  @Override public boolean isDouble(String path) { return get(path) instanceof Double; }

  /** Plain maps and lists, for writing out. */
  public Map<String, Object> toMap() {
    Map<String, Object> out = new LinkedHashMap<>();
    map.forEach((k, v) -> out.put(k, v instanceof MemorySection s ? s.toMap() : v));
    return out;
  }

  @Override public String toString() { return getClass().getSimpleName() + toMap(); }
}
