// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.persistence.PersistentDataHolder;

public interface ItemMeta extends Cloneable, PersistentDataHolder {
  String getDisplayName();
  void setDisplayName(String n);
  boolean hasDisplayName();
  List<String> getLore();
  void setLore(List<String> lore);
  boolean hasLore();
  void setCustomModelData(Integer data);
}
