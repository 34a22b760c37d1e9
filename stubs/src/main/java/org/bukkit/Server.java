// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Unlike Bukkit's Server, this extends no interface, so it is not a PluginMessageRecipient.
 */
public interface Server {
  ConsoleCommandSender getConsoleSender();
  Collection<? extends Player> getOnlinePlayers();
  Player getPlayer(UUID id);
  Player getPlayer(String name);
  OfflinePlayer getOfflinePlayer(String name);
  PluginManager getPluginManager();
  BukkitScheduler getScheduler();
  List<World> getWorlds();
  boolean dispatchCommand(CommandSender sender, String commandLine);
  Inventory createInventory(InventoryHolder owner, int size, String title);
  BlockData createBlockData(Material m);
  BlockData createBlockData(String data);
  String getName();
  String getVersion();
  boolean getOnlineMode();
}
