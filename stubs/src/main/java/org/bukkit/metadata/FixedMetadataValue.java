// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** A metadata value that never changes, owned by the plugin that set it. */
public class FixedMetadataValue implements MetadataValue {
  private final Object value;

  public FixedMetadataValue(Plugin owningPlugin, Object value) {
    this.value = value;
  }

  public Object value() { return value; }
}
