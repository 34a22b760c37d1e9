// Stand-in server (not a Minecraft server): loads a plugin jar, puts Steve online and runs the verbs typed on standard input.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.RayTraceResult;

public final class Host {
  final HostServer server;
  final File workDir;
  final ByteArrayOutputStream buffer;
  final List<JavaPlugin> plugins = new ArrayList<>();
  private int bufferRead;
  private int waitLeft;
  private boolean stopped;

  public Host(PrintStream out, File workDir) { this(out, workDir, null); }

  private Host(PrintStream out, File workDir, ByteArrayOutputStream buffer) {
    this.server = new HostServer(out);
    this.workDir = workDir;
    this.buffer = buffer;
    Bukkit.setServer(server);
  }

  /** A host whose output is kept for run() to hand back, as tests read it. */
  public static Host capturing(File workDir) {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    return new Host(new PrintStream(buf, true, StandardCharsets.UTF_8), workDir, buf);
  }

  /** Loads a plugin from its jar or class folder: plugin.yml, its main class, its data folder under plugins/. */
  public JavaPlugin load(File pluginFile) throws Exception {
    PluginDescriptionFile description;
    ClassLoader loader;
    if (pluginFile.isDirectory()) {
      try (InputStream in = new java.io.FileInputStream(new File(pluginFile, "plugin.yml"))) {
        description = new PluginDescriptionFile(in);
      }
    } else {
      try (java.util.jar.JarFile jar = new java.util.jar.JarFile(pluginFile); InputStream in = jar.getInputStream(jar.getEntry("plugin.yml"))) {
        description = new PluginDescriptionFile(in);
      }
    }
    loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, Host.class.getClassLoader());
    JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
    plugin.init(server, description, pluginFile, new File(workDir, "plugins/" + description.getName()), logger(description.getName()));
    server.pluginManager.plugins.add(plugin);
    plugins.add(plugin);
    plugin.onLoad();
    return plugin;
  }

  /**
   * A stand-in for a plugin another plugin looks for (--with), enabled at once: WorldGuard, GriefPrevention and
   * Essentials read their regions.yml / claims.yml / balances.yml from their data folder as they are enabled; any
   * other name is a plain plugin.
   */
  public JavaPlugin standIn(String name) {
    JavaPlugin plugin = switch (name) {
      case "WorldGuard" -> new com.sk89q.worldguard.bukkit.WorldGuardPlugin();
      case "GriefPrevention" -> new me.ryanhamshire.GriefPrevention.GriefPrevention();
      case "Essentials" -> new com.earth2me.essentials.Essentials();
      default -> new StandIn();
    };
    String commands = plugin instanceof com.earth2me.essentials.Essentials
        ? "\ncommands:\n  eco:\n    usage: /<command> take <player> <amount>\n    permission: essentials.eco" : "";
    PluginDescriptionFile description = new PluginDescriptionFile(new java.io.ByteArrayInputStream(
        ("name: " + name + "\nversion: 1.0-stand-in\nmain: " + plugin.getClass().getName() + commands).getBytes(StandardCharsets.UTF_8)));
    plugin.init(server, description, new File(workDir, "plugins/" + name + ".jar"), new File(workDir, "plugins/" + name), logger(name));
    server.pluginManager.plugins.add(plugin);
    server.out("[INFO] [" + name + "] Enabling " + name + " v" + description.getVersion());
    plugin.setEnabled(true);
    return plugin;
  }

  static final class StandIn extends JavaPlugin { }

  Logger logger(String name) {
    Logger logger = Logger.getLogger("standin." + name + "." + System.identityHashCode(this));
    logger.setUseParentHandlers(false);
    for (Handler h : logger.getHandlers()) logger.removeHandler(h);
    logger.addHandler(new Handler() {
      @Override public void publish(LogRecord r) {
        String msg = r.getMessage();
        if (r.getParameters() != null) msg = java.text.MessageFormat.format(msg, r.getParameters());
        server.out("[" + r.getLevel().getName() + "] [" + name + "] " + msg);
        if (r.getThrown() != null) {
          ByteArrayOutputStream trace = new ByteArrayOutputStream();
          r.getThrown().printStackTrace(new PrintStream(trace, true, StandardCharsets.UTF_8));
          server.out(trace.toString(StandardCharsets.UTF_8).trim());
        }
      }
      @Override public void flush() { }
      @Override public void close() { }
    });
    return logger;
  }

  /** Enables the plugins in load order, then Steve joins. */
  public void start() {
    for (JavaPlugin p : plugins) {
      server.out("[INFO] [" + p.getName() + "] Enabling " + p.getName() + " v" + p.getDescription().getVersion());
      p.setEnabled(true);
    }
    join("Steve");
  }

  HostPlayer join(String name) {
    HostPlayer p = server.join(name);
    server.pluginManager.callEvent(new PlayerJoinEvent(p));
    server.out("[host] " + name + " joined the game");
    return p;
  }

  /** One tick: due tasks, then the world's entities. */
  public void tick() {
    server.ticks++;
    server.scheduler.tick();
    server.world.tick();
  }

  private long lastTick;

  /** A tick no sooner than 50 ms after the last one: the plugins time fire rates and cooldowns by the clock. */
  void pacedTick() {
    long wait = lastTick + 50_000_000L - System.nanoTime();
    if (wait > 0) {
      try {
        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    lastTick = System.nanoTime();
    tick();
  }

  public void stop() {
    if (stopped) return;
    stopped = true;
    for (HostPlayer p : server.online()) quit(p);
    for (int i = plugins.size() - 1; i >= 0; i--) {
      JavaPlugin p = plugins.get(i);
      server.out("[INFO] [" + p.getName() + "] Disabling " + p.getName() + " v" + p.getDescription().getVersion());
      p.setEnabled(false);
    }
    server.scheduler.shutdown();
  }

  void quit(HostPlayer p) {
    server.pluginManager.callEvent(new PlayerQuitEvent(p));
    server.quit(p);
    server.out("[host] " + p.name + " left the game");
  }

  /** Runs lines as typed, one a tick; `wait` runs its ticks at once, and a capturing host hands back what was printed. */
  public String run(String... lines) {
    for (String line : lines) {
      server.out("> " + line);
      verb(line, server.players.containsKey("steve") ? player("Steve") : null);
      server.scheduler.awaitAsync();
      pacedTick();
      while (waitLeft > 0) {
        waitLeft--;
        pacedTick();
      }
    }
    if (buffer == null) return "";
    String all = buffer.toString(StandardCharsets.UTF_8);
    String fresh = all.substring(bufferRead);
    bufferRead = all.length();
    return fresh;
  }

  HostPlayer player(String name) {
    HostPlayer p = server.players.get(name.toLowerCase());
    if (p == null) throw new IllegalArgumentException("No player " + name + " is online");
    return p;
  }

  HostEntity entity(String idOrName) {
    if (idOrName.matches("\\d+")) {
      HostEntity e = server.world.byId(Integer.parseInt(idOrName));
      if (e == null) throw new IllegalArgumentException("No entity " + idOrName);
      return e;
    }
    return player(idOrName);
  }

  static int i(String s) { return Integer.parseInt(s); }
  static double d(String s) { return Double.parseDouble(s); }

  Block block(String[] a, int from) { return server.world.getBlockAt(i(a[from]), i(a[from + 1]), i(a[from + 2])); }

  void call(Event e) { server.pluginManager.callEvent(e); }

  void verb(String line, HostPlayer p) {
    String[] a = line.trim().split(" +");
    if (a[0].isEmpty()) return;
    try {
      doVerb(line.stripLeading(), a, p);
    } catch (RuntimeException e) {
      server.out("[host] " + line.trim() + ": " + e);
      if (!(e instanceof IllegalArgumentException)) e.printStackTrace(server.out);
    }
  }

  private void doVerb(String line, String[] a, HostPlayer p) {
    String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
    if (a[0].startsWith("/")) {
      server.dispatchCommand(p, line.substring(1));
      return;
    }
    switch (a[0].toLowerCase()) {
      case "console" -> server.dispatchCommand(server.console, rest.startsWith("/") ? rest.substring(1) : rest);
      case "tab" -> server.out("[" + p.name + " tab] " + server.tabComplete(p, rest.startsWith("/") ? rest.substring(1) : rest));
      case "op", "deop" -> {
        p.op = a[0].equalsIgnoreCase("op");
        server.out("[host] " + p.name + (p.op ? " is now op" : " is no longer op"));
      }
      case "perm" -> p.permissions.put(a[1], a.length < 3 || Boolean.parseBoolean(a[2]));
      case "gamemode" -> p.gameMode = GameMode.valueOf(a[1].toUpperCase());
      case "give" -> {
        Material m = Material.matchMaterial(a[1]);
        if (m == null) throw new IllegalArgumentException("Unknown material " + a[1]);
        p.inventory.addItem(new ItemStack(m, a.length > 2 ? i(a[2]) : 1));
      }
      case "hold" -> {
        int slot = i(a[1]);
        PlayerItemHeldEvent e = new PlayerItemHeldEvent(p, p.heldSlot, slot);
        call(e);
        if (!e.isCancelled()) p.heldSlot = slot;
      }
      case "inv" -> printInventory(p);
      case "right", "left" -> click(p, a);
      case "swap" -> {
        ItemStack main = p.inventory.getItem(p.heldSlot);
        ItemStack off = p.inventory.getItemInOffHand();
        PlayerSwapHandItemsEvent e = new PlayerSwapHandItemsEvent(p, off, main);
        call(e);
        if (!e.isCancelled()) {
          p.inventory.setItem(p.heldSlot, off);
          p.inventory.setItem(HostInventory.OFF_HAND, main);
        }
      }
      case "drop" -> drop(p);
      case "sneak" -> p.sneaking = a[1].equalsIgnoreCase("on");
      case "block" -> p.raisingShield = a[1].equalsIgnoreCase("on");
      case "look" -> p.setRotation(Float.parseFloat(a[1]), Float.parseFloat(a[2]));
      case "tp" -> {
        Location to = new Location(server.world, d(a[1]), d(a[2]), d(a[3]), p.location.getYaw(), p.location.getPitch());
        PlayerTeleportEvent e = new PlayerTeleportEvent(p, p.getLocation(), to);
        call(e);
        if (!e.isCancelled()) p.teleport(to);
      }
      case "place" -> place(p, block(a, 1));
      case "break" -> {
        Block b = block(a, 1);
        BlockBreakEvent e = new BlockBreakEvent(b, p);
        call(e);
        // Unlike a server, breaking only turns the block to air: nothing drops and the held tool
        // takes no wear.
        if (!e.isCancelled()) b.setType(Material.AIR);
      }
      case "setblock" -> {
        Material m = Material.matchMaterial(a[4]);
        if (m == null) throw new IllegalArgumentException("Unknown material " + a[4]);
        block(a, 1).setType(m);
      }
      case "spawn" -> {
        HostEntity e = server.world.spawnType(EntityType.valueOf(a[1].toUpperCase()), new Location(server.world, d(a[2]), d(a[3]), d(a[4])));
        server.out("[host] spawned " + e.type + " id=" + e.id);
      }
      case "entities" -> {
        for (HostEntity e : new ArrayList<>(server.world.entities)) server.out("[entity] " + e.describe());
      }
      case "interact" -> {
        HostEntity target = entity(a[1]);
        PlayerInteractAtEntityEvent at = new PlayerInteractAtEntityEvent(p, target, EquipmentSlot.HAND);
        call(at);
        call(new PlayerInteractEntityEvent(p, target, EquipmentSlot.HAND));
      }
      case "dismount" -> {
        HostEntity v = p.vehicle;
        if (v == null) throw new IllegalArgumentException(p.name + " is riding nothing");
        if (v instanceof Vehicle vehicle) {
          VehicleExitEvent e = new VehicleExitEvent(vehicle, p);
          call(e);
          if (e.isCancelled()) return;
        }
        v.removePassenger(p);
      }
      case "damage" -> {
        HostEntity target = entity(a[1]);
        HostEntity source = a.length > 4 && a[3].equalsIgnoreCase("by") ? entity(a[4]) : null;
        if (!(target instanceof HostEntity.Living living)) throw new IllegalArgumentException("Entity " + a[1] + " cannot take damage");
        living.damage(d(a[2]), source);
      }
      case "click" -> inventoryClick(p, i(a[1]), a.length > 2 ? a[2].toLowerCase() : "left");
      case "close" -> p.closeInventory();
      case "drag" -> inventoryDrag(p, Arrays.stream(a, 1, a.length).map(Integer::valueOf).collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new)));
      case "chat" -> chat(p, rest);
      case "anvil" -> anvil(p, i(a[1]), line.substring(line.indexOf(a[1], 6) + a[1].length()).trim());
      case "join" -> join(a[1]);
      case "team" -> server.teams.put(player(a[2]).name, new HostServer.HostTeam(a[1]));
      case "particles" -> {
        server.out("[world] particles " + server.world.particles);
        server.world.particles.clear();
      }
      case "as" -> verb(rest.substring(rest.indexOf(' ') + 1), player(a[1]));
      case "quit" -> quit(a.length > 1 ? player(a[1]) : p);
      case "chunk" -> server.world.setChunkLoaded(i(a[2]) >> 4, i(a[3]) >> 4, a[1].equalsIgnoreCase("load"));
      case "wait" -> waitLeft = i(a[1]);
      case "stop" -> stop();
      default -> server.out("[host] unknown verb: " + a[0]);
    }
  }

  /** A click on air, or on the block at x y z: PlayerInteractEvent; a left click also swings the arm. */
  void click(HostPlayer p, String[] a) {
    boolean right = a[0].equalsIgnoreCase("right");
    Block b = a.length >= 4 ? block(a, 1) : null;
    BlockFace face = null;
    if (b != null) {
      Location eye = p.getEyeLocation();
      Location center = b.getLocation().add(0.5, 0.5, 0.5);
      RayTraceResult hit = server.world.rayTraceBlocks(eye, center.toVector().subtract(eye.toVector()), 10);
      face = hit != null && hit.getHitBlock().equals(b) ? hit.getHitBlockFace() : BlockFace.UP;
    }
    Action action = right ? (b == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK) : (b == null ? Action.LEFT_CLICK_AIR : Action.LEFT_CLICK_BLOCK);
    ItemStack held = p.inventory.getItem(p.heldSlot);
    call(new PlayerInteractEvent(p, action, held, b, face, EquipmentSlot.HAND));
    if (!right) call(new PlayerAnimationEvent(p));
  }

  void place(HostPlayer p, Block b) {
    ItemStack held = p.inventory.getItem(p.heldSlot);
    if (held == null) throw new IllegalArgumentException(p.name + " holds nothing to place");
    Material before = b.getType();
    b.setType(held.getType());
    BlockPlaceEvent e = new BlockPlaceEvent(b, held, p);
    call(e);
    if (e.isCancelled()) {
      b.setType(before);
      server.out("[host] placing was refused");
    } else if (p.gameMode != GameMode.CREATIVE) {
      held.setAmount(held.getAmount() - 1);
    }
  }

  void drop(HostPlayer p) {
    ItemStack held = p.inventory.getItem(p.heldSlot);
    if (held == null) throw new IllegalArgumentException(p.name + " holds nothing to drop");
    ItemStack one = held.clone();
    one.setAmount(1);
    held.setAmount(held.getAmount() - 1);
    HostEntity.DroppedItem item = new HostEntity.DroppedItem(server.world, p.getEyeLocation(), one);
    server.world.addEntity(item);
    PlayerDropItemEvent e = new PlayerDropItemEvent(p, item);
    call(e);
    if (e.isCancelled()) {
      // As on a server, an emptied hand gets a copy of the dropped item's stack back.
      item.remove();
      ItemStack now = p.inventory.getItem(p.heldSlot);
      if (now == held) held.setAmount(held.getAmount() + 1);
      else if (now == null) p.inventory.setItem(p.heldSlot, one.clone());
      else p.inventory.addItem(one);
    }
  }

  /** A click in the open screen (the player's own when none is open), then the move the client would make. */
  void inventoryClick(HostPlayer p, int raw, String how) {
    HostInventory.View view = p.openView != null ? p.openView : new HostInventory.View(p, null);
    if (raw < 0 || raw >= view.rawSize()) throw new IllegalArgumentException("No slot " + raw + " in \"" + view.getTitle() + "\"");
    ClickType type = switch (how) {
      case "right" -> ClickType.RIGHT;
      case "shift" -> ClickType.SHIFT_LEFT;
      case "shiftright" -> ClickType.SHIFT_RIGHT;
      case "double" -> ClickType.DOUBLE_CLICK;
      default -> ClickType.LEFT;
    };
    if (type == ClickType.DOUBLE_CLICK && p.cursor == null) throw new IllegalArgumentException("Nothing on the cursor to collect");
    ItemStack current = view.getItem(raw);
    InventoryAction action = type == ClickType.DOUBLE_CLICK ? InventoryAction.COLLECT_TO_CURSOR
        : type == ClickType.SHIFT_LEFT || type == ClickType.SHIFT_RIGHT ? InventoryAction.MOVE_TO_OTHER_INVENTORY
        : p.cursor == null ? (current == null ? InventoryAction.NOTHING : type == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.PICKUP_ALL)
        : current == null || current.isSimilar(p.cursor) ? (type == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL)
        : InventoryAction.SWAP_WITH_CURSOR;
    InventoryClickEvent e = new InventoryClickEvent(view, view.slotType(raw), raw, type, action);
    call(e);
    if (e.isCancelled()) {
      server.out("[host] click " + raw + " was cancelled");
      return;
    }
    switch (action) {
      case MOVE_TO_OTHER_INVENTORY -> {
        if (current == null) return;
        view.set(raw, null);
        boolean fromTop = raw < view.top.getSize() && !view.isOwnScreen();
        HostInventory target = fromTop || view.isOwnScreen() ? p.inventory : view.top;
        target.addItem(current).values().forEach(left -> view.set(raw, left));
      }
      case PICKUP_ALL -> {
        p.cursor = current;
        view.set(raw, null);
      }
      case PICKUP_HALF -> {
        ItemStack half = current.clone();
        half.setAmount((current.getAmount() + 1) / 2);
        current.setAmount(current.getAmount() - half.getAmount());
        p.cursor = half;
        view.set(raw, current.getAmount() > 0 ? current : null);
      }
      case PLACE_ALL, PLACE_ONE -> {
        ItemStack there = current != null ? current : p.cursor.clone();
        if (current == null) there.setAmount(0);
        int moved = Math.min(action == InventoryAction.PLACE_ONE ? 1 : p.cursor.getAmount(), there.getMaxStackSize() - there.getAmount());
        there.setAmount(there.getAmount() + moved);
        view.set(raw, there);
        p.cursor.setAmount(p.cursor.getAmount() - moved);
        if (p.cursor.getAmount() <= 0) p.cursor = null;
      }
      case SWAP_WITH_CURSOR -> {
        view.set(raw, p.cursor);
        p.cursor = current;
      }
      case COLLECT_TO_CURSOR -> {
        // Like stacks over the whole screen, top first, fill the cursor: part-full ones, then full ones.
        for (int pass = 0; pass < 2; pass++) {
          for (int s = 0; s < view.rawSize() && p.cursor.getAmount() < p.cursor.getMaxStackSize(); s++) {
            ItemStack there = view.getItem(s);
            if (there == null || !there.isSimilar(p.cursor) || (pass == 0 && there.getAmount() == there.getMaxStackSize())) continue;
            int taken = Math.min(there.getAmount(), p.cursor.getMaxStackSize() - p.cursor.getAmount());
            there.setAmount(there.getAmount() - taken);
            p.cursor.setAmount(p.cursor.getAmount() + taken);
          }
        }
      }
      default -> { }
    }
  }

  /** The cursor stack dragged over raw slots of the open screen: InventoryDragEvent, then split evenly into the empty ones. */
  void inventoryDrag(HostPlayer p, java.util.Set<Integer> raws) {
    HostInventory.View view = p.openView != null ? p.openView : new HostInventory.View(p, null);
    if (p.cursor == null) throw new IllegalArgumentException("Nothing on the cursor to drag");
    for (int raw : raws) if (raw < 0 || raw >= view.rawSize()) throw new IllegalArgumentException("No slot " + raw + " in \"" + view.getTitle() + "\"");
    InventoryDragEvent e = new InventoryDragEvent(view, raws);
    call(e);
    if (e.isCancelled()) {
      server.out("[host] drag over " + raws + " was cancelled");
      return;
    }
    // A real client's even drag also fills slots that hold a like stack, and a right drag puts one
    // item in each slot. Here only the empty slots get an equal share, and the remainder stays on
    // the cursor.
    List<Integer> free = raws.stream().filter(raw -> view.getItem(raw) == null).toList();
    int each = free.isEmpty() ? 0 : p.cursor.getAmount() / free.size();
    for (int raw : free) {
      if (each == 0) break;
      ItemStack put = p.cursor.clone();
      put.setAmount(each);
      view.set(raw, put);
      p.cursor.setAmount(p.cursor.getAmount() - each);
    }
    if (p.cursor.getAmount() <= 0) p.cursor = null;
  }

  void chat(HostPlayer p, String text) {
    AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(true, p, text);
    // On a server the chat thread runs alongside the main thread, which keeps ticking. Here ticks
    // halt until the handlers return or 10 seconds pass, and after a timeout the line still prints
    // unless it was cancelled by then.
    Thread t = new Thread(() -> call(e), "Async Chat Thread");
    t.start();
    try {
      t.join(10_000);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
    }
    if (!e.isCancelled()) server.out("<" + p.name + "> " + text);
  }

  /** The item in a slot goes into an anvil and is named: PrepareAnvilEvent decides the result. */
  void anvil(HostPlayer p, int slot, String name) {
    ItemStack item = p.inventory.getItem(slot);
    if (item == null) throw new IllegalArgumentException("Slot " + slot + " is empty");
    HostInventory anvil = new HostInventory(null, null, InventoryType.ANVIL, 3, "Repair & Name");
    anvil.setItem(0, item.clone());
    // A real anvil works out its result itself and charges experience levels. Here the proposed
    // result is only a copy of the item with its new name, and no cost is set.
    ItemStack result = item.clone();
    ItemMeta meta = result.getItemMeta();
    meta.setDisplayName(name);
    result.setItemMeta(meta);
    PrepareAnvilEvent e = new PrepareAnvilEvent(new HostInventory.View(p, anvil), result);
    call(e);
    server.out("[host] anvil result: " + (e.getResult() == null || e.getResult().getType().isAir() ? "none" : show(e.getResult())));
  }

  void printInventory(HostPlayer p) {
    if (p.openView != null) {
      server.out("[screen] \"" + p.openView.getTitle() + "\"");
      HostInventory top = p.openView.top;
      for (int s = 0; s < top.getSize(); s++) if (top.getItem(s) != null) server.out("  top " + s + ": " + show(top.getItem(s)));
    }
    server.out("[inventory] " + p.name + " holds slot " + p.heldSlot + (p.cursor != null ? ", cursor: " + show(p.cursor) : ""));
    for (int s = 0; s < p.inventory.slots.length; s++) if (p.inventory.getItem(s) != null) server.out("  " + s + ": " + show(p.inventory.getItem(s)));
  }

  static String show(ItemStack item) {
    StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
    if (item.hasItemMeta()) {
      ItemMeta meta = item.getItemMeta();
      if (meta.hasDisplayName()) sb.append(" \"").append(HostServer.plain(meta.getDisplayName())).append('"');
      if (meta.hasLore()) sb.append(" lore=").append(meta.getLore().stream().map(HostServer::plain).toList());
      String data = meta.getPersistentDataContainer().toString();
      if (!data.equals("{}")) sb.append(" data=").append(data);
    }
    return sb.toString();
  }

  /** java -jar standin-server.jar [--with WorldGuard,GriefPrevention,PlaceholderAPI,Essentials] plugin.jar */
  public static void main(String[] args) throws Exception {
    List<String> files = new ArrayList<>(Arrays.asList(args));
    LinkedHashSet<String> with = new LinkedHashSet<>();
    int w = files.indexOf("--with");
    if (w >= 0) {
      with.addAll(Arrays.asList(files.get(w + 1).split(",")));
      files.remove(w + 1);
      files.remove(w);
    }
    if (files.isEmpty()) {
      System.err.println("usage: java -jar standin-server.jar [--with WorldGuard,GriefPrevention,PlaceholderAPI,Essentials] <plugin jar>");
      System.exit(2);
    }
    Host host = new Host(System.out, new File("."));
    for (String name : with) host.standIn(name);
    for (String f : files) host.load(new File(f));
    host.start();
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String l; (l = in.readLine()) != null; ) lines.add(l);
      } catch (Exception e) {
        // end of input
      }
      lines.add("stop");
    }, "Console reader");
    reader.setDaemon(true);
    reader.start();
    long next = System.nanoTime();
    while (!host.stopped) {
      if (host.waitLeft == 0 && !lines.isEmpty()) {
        String l = lines.poll();
        host.server.out("> " + l);
        host.verb(l, host.server.players.containsKey("steve") ? host.player("Steve") : null);
        host.server.scheduler.awaitAsync();
      } else if (host.waitLeft > 0) {
        host.waitLeft--;
      }
      if (host.stopped) break;
      host.tick();
      next += 50_000_000L;
      long sleep = next - System.nanoTime();
      if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
    }
    System.exit(0);
  }
}
