// Stand-in for the Paper 1.20 API (no registry serves it): an event the stand-in server fires.
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
  public PlayerDeathEvent(Player player, List<ItemStack> drops) { super(player, drops); }
  @Override public Player getEntity() { return (Player) entity; }
  /** The keepInventory game rule, off as on a new server. */
  public boolean getKeepInventory() { return false; }
}
