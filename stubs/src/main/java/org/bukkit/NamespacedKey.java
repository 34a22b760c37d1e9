// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Pattern;
import org.bukkit.plugin.Plugin;

/** A "namespace:key" name; namespaces take [a-z0-9._-], keys also '/'. */
public final class NamespacedKey {
  private static final String MINECRAFT = "minecraft";

  private static final Pattern VALID_NAMESPACE = Pattern.compile("[a-z0-9._-]+");
  private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

  private final String namespace;
  private final String key;

  /** A key in the plugin's namespace: the plugin's name and the key, lower-cased. */
  public NamespacedKey(Plugin plugin, String key) {
    this(plugin.getName().toLowerCase(Locale.ROOT), key.toLowerCase(Locale.ROOT));
  }

  public NamespacedKey(String namespace, String key) {
    if (namespace == null || !VALID_NAMESPACE.matcher(namespace).matches()) {
      throw new IllegalArgumentException("Invalid namespace. Must be [a-z0-9._-]: " + namespace);
    }
    if (key == null || !VALID_KEY.matcher(key).matches()) {
      throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
    }
    this.namespace = namespace;
    this.key = key;
  }

  public static NamespacedKey minecraft(String key) {
    return new NamespacedKey(MINECRAFT, key);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof NamespacedKey)) {
      return false;
    }
    NamespacedKey o = (NamespacedKey) obj;
    return namespace.equals(o.namespace) && key.equals(o.key);
  }

  @Override
  public int hashCode() {
    return 47 * (47 * 5 + namespace.hashCode()) + key.hashCode();
  }

  @Override
  public String toString() {
    return namespace + ":" + key;
  }
}
