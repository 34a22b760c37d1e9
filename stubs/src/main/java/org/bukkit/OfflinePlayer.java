// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
  String getName();
  UUID getUniqueId();
  boolean hasPlayedBefore();
  boolean isOnline();
}
