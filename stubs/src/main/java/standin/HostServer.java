// Stand-in server (not a Minecraft server): the server the plugins see, its players, plugins, listeners and commands.
package standin;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class HostServer implements Server {
  final PrintStream out;
  final HostWorld world;
  final HostScheduler scheduler = new HostScheduler(this);
  final HostPluginManager pluginManager = new HostPluginManager();
  final Map<String, HostPlayer> players = new LinkedHashMap<>();
  final Map<UUID, String> known = new LinkedHashMap<>();
  /** The main scoreboard's teams by entry (a player's name); every player sees this one board. */
  final Map<String, HostTeam> teams = new LinkedHashMap<>();
  /** What a server keeps of a player who left (inventory, ender chest, walk speed, potion effects), by lower-case name. */
  final Map<String, HostPlayer> left = new LinkedHashMap<>();
  final ConsoleCommandSender console = new Console();
  volatile int ticks;

  HostServer(PrintStream out) {
    this.out = out;
    this.world = new HostWorld(this);
  }

  void out(String line) {
    synchronized (out) {
      out.println(line);
      out.flush();
    }
  }

  static String plain(String text) { return text == null ? null : text.replaceAll("(?i)[§&][0-9A-FK-ORX]", ""); }

  static String typeName(EntityType type) {
    String n = type.name().toLowerCase().replace('_', ' ');
    return Character.toUpperCase(n.charAt(0)) + n.substring(1);
  }

  /** Armour points of a worn piece, by its material. */
  static double armorPoints(ItemStack piece) {
    if (piece == null) return 0;
    String n = piece.getType().name();
    int kind = n.endsWith("_HELMET") || n.endsWith("_BOOTS") ? 0 : n.endsWith("_CHESTPLATE") ? 1 : n.endsWith("_LEGGINGS") ? 2 : -1;
    if (kind < 0) return 0;
    if (n.startsWith("LEATHER")) return new int[] {1, 3, 2}[kind];
    if (n.startsWith("CHAINMAIL") || n.startsWith("GOLDEN")) return new int[] {2, 5, 4}[kind] - (n.startsWith("GOLDEN") && kind == 2 ? 1 : 0);
    if (n.startsWith("IRON") || n.startsWith("TURTLE")) return new int[] {2, 6, 5}[kind];
    if (n.startsWith("DIAMOND") || n.startsWith("NETHERITE")) return new int[] {3, 8, 6}[kind];
    return 0;
  }

  static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

  Collection<HostPlayer> online() { return new ArrayList<>(players.values()); }

  HostPlayer join(String name) {
    HostPlayer p = new HostPlayer(world, world.getSpawnLocation(), name, offlineUuid(name));
    HostPlayer before = left.remove(name.toLowerCase());
    if (before != null) {
      System.arraycopy(before.inventory.slots, 0, p.inventory.slots, 0, p.inventory.slots.length);
      System.arraycopy(before.enderChest.slots, 0, p.enderChest.slots, 0, p.enderChest.slots.length);
      p.walkSpeed = before.walkSpeed;
      p.effects.putAll(before.effects);
    }
    p.op = before != null ? before.op : players.isEmpty();
    players.put(name.toLowerCase(), p);
    known.put(p.getUniqueId(), name);
    world.addEntity(p);
    return p;
  }

  void quit(HostPlayer p) {
    p.closeInventory();
    if (p.vehicle != null) p.vehicle.removePassenger(p);
    players.remove(p.name.toLowerCase());
    world.removeEntity(p);
    p.online = false;
    left.put(p.name.toLowerCase(), p);
  }

  // --- Server ---
  @Override public ConsoleCommandSender getConsoleSender() { return console; }
  @Override public Collection<? extends Player> getOnlinePlayers() { return online(); }

  @Override public Player getPlayer(UUID id) {
    for (HostPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
    return null;
  }

  /**
   * Only an exact name matches here, ignoring case, unlike Bukkit's getPlayer(String), which also
   * accepts the start of an online player's name.
   */
  @Override public Player getPlayer(String name) { return players.get(name.toLowerCase()); }

  /** A player who has been online in this run is known; any other name is an offline player who never played. */
  @Override public OfflinePlayer getOfflinePlayer(String name) {
    Player online = getPlayer(name);
    if (online != null) return online;
    for (Map.Entry<UUID, String> e : known.entrySet()) if (e.getValue().equalsIgnoreCase(name)) return new Offline(e.getKey(), e.getValue(), true);
    return new Offline(offlineUuid(name), name, false);
  }

  @Override public PluginManager getPluginManager() { return pluginManager; }
  @Override public BukkitScheduler getScheduler() { return scheduler; }
  @Override public List<World> getWorlds() { return List.of(world); }

  /** Runs a command line for a sender: the owning plugin's executor, the permission from plugin.yml, the usage on false. */
  @Override public boolean dispatchCommand(CommandSender sender, String commandLine) {
    String[] parts = commandLine.trim().split(" +");
    String label = parts[0].toLowerCase();
    String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
    PluginCommand cmd = pluginManager.command(label);
    if (cmd == null) {
      sender.sendMessage("Unknown command. Type \"/help\" for help.");
      return false;
    }
    if (cmd.getPermission() != null && !sender.hasPermission(cmd.getPermission())) {
      sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
      return true;
    }
    try {
      if (!cmd.getExecutor().onCommand(sender, cmd, label, args)) {
        for (String line : cmd.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
      }
    } catch (Throwable t) {
      ((JavaPlugin) cmd.getPlugin()).getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + cmd.getPlugin().getName(), t);
      sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
    }
    return true;
  }

  List<String> tabComplete(CommandSender sender, String commandLine) {
    String[] parts = commandLine.split(" ", -1);
    String label = parts[0].toLowerCase();
    PluginCommand cmd = pluginManager.command(label);
    if (cmd == null || cmd.getTabCompleter() == null) return List.of();
    List<String> result = cmd.getTabCompleter().onTabComplete(sender, cmd, label, java.util.Arrays.copyOfRange(parts, 1, parts.length));
    return result == null ? List.of() : result;
  }

  @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
    // Any size is accepted here, unlike Bukkit, which refuses a size that is not a multiple of 9
    // from 9 to 54 with an IllegalArgumentException.
    return new HostInventory(null, owner, InventoryType.CHEST, size, title);
  }

  @Override public BlockData createBlockData(Material m) { return new HostWorld.Data(m); }

  /** Reads "minecraft:name[state]"; an unknown name is refused as the server refuses it. */
  @Override public BlockData createBlockData(String data) {
    String name = data.contains("[") ? data.substring(0, data.indexOf('[')) : data;
    Material m = Material.matchMaterial(name);
    if (m == null) throw new IllegalArgumentException("Could not parse data: " + data);
    // A [state] part is neither checked nor kept, unlike Bukkit, which applies the states and
    // refuses ones the block does not have.
    return new HostWorld.Data(m);
  }

  @Override public String getName() { return "StandIn"; }
  @Override public String getVersion() { return "stand-in (MC: 1.20.4)"; }
  @Override public boolean getOnlineMode() { return false; }

  // ---------------------------------------------------------------------------------------------
  record HostTeam(String name) implements org.bukkit.scoreboard.Team { }

  record Offline(UUID id, String name, boolean played) implements OfflinePlayer {
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean hasPlayedBefore() { return played; }
    @Override public boolean isOnline() { return false; }
  }

  class Console implements ConsoleCommandSender {
    @Override public void sendMessage(String msg) { out("[CONSOLE] " + plain(msg)); }
    @Override public String getName() { return "CONSOLE"; }
    /**
     * The console is granted everything here, unlike Bukkit, where as an op it is still refused
     * permissions set to default false or not op.
     */
    @Override public boolean hasPermission(String perm) { return true; }
  }

  /** Plugins, their listeners by event type and priority, and their commands. */
  class HostPluginManager implements PluginManager {
    final List<Plugin> plugins = new ArrayList<>();
    final List<Handler> handlers = new ArrayList<>();

    record Handler(Plugin plugin, Listener listener, Method method, Class<?> eventType, Class<?> listOwner, EventHandler spec) { }

    /** The class whose handler list an event type uses: the nearest one that declares getHandlerList. */
    Class<?> listOwner(Class<?> type) {
      for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
        try {
          c.getDeclaredMethod("getHandlerList");
          return c;
        } catch (NoSuchMethodException e) {
          // keep looking up
        }
      }
      throw new IllegalArgumentException("Unable to find handler list for event " + type.getName() + ". Static getHandlerList method required!");
    }

    @Override public void registerEvents(Listener listener, Plugin plugin) {
      // Only methods declared on the listener's own class are read, unlike Bukkit, which also
      // registers public handler methods inherited from superclasses.
      for (Method m : listener.getClass().getDeclaredMethods()) {
        EventHandler spec = m.getAnnotation(EventHandler.class);
        if (spec == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
        m.setAccessible(true);
        Class<?> type = m.getParameterTypes()[0];
        handlers.add(new Handler(plugin, listener, m, type, listOwner(type), spec));
      }
      handlers.sort(Comparator.comparingInt(h -> h.spec().priority().ordinal()));
    }

    @Override public void callEvent(Event event) {
      Class<?> owner = listOwner(event.getClass());
      for (Handler h : new ArrayList<>(handlers)) {
        if (h.listOwner() != owner || !h.eventType().isInstance(event) || !h.plugin().isEnabled()) continue;
        if (h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
        try {
          h.method().invoke(h.listener(), event);
        } catch (InvocationTargetException e) {
          ((JavaPlugin) h.plugin()).getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), e.getCause());
        } catch (IllegalAccessException e) {
          throw new IllegalStateException(e);
        }
      }
    }

    @Override public boolean isPluginEnabled(String name) {
      Plugin p = getPlugin(name);
      return p != null && p.isEnabled();
    }

    @Override public Plugin getPlugin(String name) {
      for (Plugin p : plugins) if (p.getName().equalsIgnoreCase(name)) return p;
      return null;
    }

    PluginCommand command(String label) {
      for (Plugin p : plugins) {
        if (!(p instanceof JavaPlugin jp) || !jp.isEnabled()) continue;
        PluginCommand c = jp.getCommand(label);
        if (c != null) return c;
      }
      return null;
    }

    /** A permission's default from plugin.yml: true, false, op or not op; null when no plugin declares it. */
    Boolean defaultPermission(String perm, boolean op) {
      for (Plugin p : plugins) {
        Map<String, Object> spec = p.getDescription().getPermissions().get(perm);
        if (spec == null) continue;
        String def = String.valueOf(spec.getOrDefault("default", "op")).toLowerCase();
        // Only these three spellings mean not op here, and any other value counts as op; Bukkit
        // also reads forms such as "notoperator" and "!admin" as not op.
        return switch (def) {
          case "true" -> true;
          case "false" -> false;
          case "not op", "!op", "notop" -> !op;
          default -> op;
        };
      }
      return null;
    }
  }
}
