// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The static face of the one running server. */
public final class Bukkit {
  private static Server server;

  private Bukkit() { }

  /**
   * Setting a server here replaces any earlier one, unlike Bukkit, which throws
   * UnsupportedOperationException once a server is set.
   */
  public static void setServer(Server s) { server = s; }
  public static Server getServer() { return server; }
  public static String getName() { return server.getName(); }
  public static String getVersion() { return server.getVersion(); }
  public static boolean getOnlineMode() { return server.getOnlineMode(); }
  public static BlockData createBlockData(Material m) { return server.createBlockData(m); }
  public static BlockData createBlockData(String data) { return server.createBlockData(data); }
  public static Inventory createInventory(InventoryHolder owner, int size, String title) { return server.createInventory(owner, size, title); }
  public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
  public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
  public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
  public static Player getPlayer(String name) { return server.getPlayer(name); }
  public static PluginManager getPluginManager() { return server.getPluginManager(); }
  public static BukkitScheduler getScheduler() { return server.getScheduler(); }
  public static List<World> getWorlds() { return server.getWorlds(); }
  public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
}
