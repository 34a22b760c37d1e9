// Stand-in server: the persistent data container behind item metas (and anything else that holds one).
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values by key, each checked against the type asked for: get with another type throws, has with another type is false. */
public class HostDataContainer implements PersistentDataContainer {
  private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

  @Override
  public void remove(NamespacedKey key) {
    values.remove(key);
  }

  @Override
  public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
    values.put(key, value);
  }

  @Override
  public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
    return type.getPrimitiveType().isInstance(values.get(key));
  }

  @Override
  public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
    Object value = values.get(key);
    if (value == null) {
      return null;
    }
    if (!type.getPrimitiveType().isInstance(value)) {
      throw new IllegalArgumentException("The value stored under " + key + " is a " + value.getClass().getSimpleName()
          + ", not a " + type.getPrimitiveType().getSimpleName());
    }
    return type.getComplexType().cast(value);
  }

  @Override
  public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
    C value = get(key, type);
    return value != null ? value : defaultValue;
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  /** A new container with the same entries (the stored values are immutable). */
  public HostDataContainer copy() {
    HostDataContainer copy = new HostDataContainer();
    copy.values.putAll(values);
    return copy;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof HostDataContainer && values.equals(((HostDataContainer) obj).values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  /** "{ns:key=value, ...}" in the order the keys were first set. */
  @Override
  public String toString() {
    return values.toString();
  }
}
