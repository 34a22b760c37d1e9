// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.metadata;

import java.util.List;
import org.bukkit.plugin.Plugin;

public interface Metadatable {
  void setMetadata(String key, MetadataValue value);
  List<MetadataValue> getMetadata(String key);
  boolean hasMetadata(String key);
  void removeMetadata(String key, Plugin owningPlugin);
}
