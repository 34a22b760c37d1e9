// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.persistence;


/** How a value of complex type C is stored as primitive type P; the constants store their own type. */
public interface PersistentDataType<P, C> {
  PersistentDataType<Integer, Integer> INTEGER = new PrimitivePersistentDataType<>(Integer.class);
  PersistentDataType<Long, Long> LONG = new PrimitivePersistentDataType<>(Long.class);
  PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

  Class<P> getPrimitiveType();

  Class<C> getComplexType();

  /** A type stored as itself. */
  class PrimitivePersistentDataType<T> implements PersistentDataType<T, T> {
    private final Class<T> type;

    PrimitivePersistentDataType(Class<T> type) {
      this.type = type;
    }

    @Override
    public Class<T> getPrimitiveType() { return type; }

    @Override
    public Class<T> getComplexType() { return type; }

    @Override
    public String toString() {
      return type.getSimpleName().toUpperCase(java.util.Locale.ROOT);
    }
  }
}
