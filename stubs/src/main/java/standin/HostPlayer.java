// Stand-in server (not a Minecraft server): a player typed for at the console, whose messages are printed.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

public class HostPlayer extends HostEntity.Living implements Player {
  final String name;
  final HostInventory inventory;
  final HostInventory enderChest = new HostInventory(null, InventoryType.CHEST, 27, "Ender Chest");
  final Map<String, Boolean> permissions = new HashMap<>();
  final Map<Material, Integer> cooldowns = new HashMap<>();
  boolean op;
  boolean online = true;
  boolean sneaking;
  float walkSpeed = 0.2f;
  GameMode gameMode = GameMode.SURVIVAL;
  HostInventory.View openView;
  int heldSlot;
  int diedAt;
  boolean raisingShield;
  ItemStack cursor;

  HostPlayer(HostWorld world, Location loc, String name, UUID uuid) {
    super(world, loc, EntityType.PLAYER, 0.6, 1.8, 20, uuid);
    this.name = name;
    this.inventory = new HostInventory(this, InventoryType.PLAYER, 41, "Inventory");
  }

  void out(String kind, String text) { world.server.out("[" + name + kind + "] " + HostServer.plain(text)); }

  boolean isCreative() { return gameMode == GameMode.CREATIVE || gameMode == GameMode.SPECTATOR; }

  @Override double armorPoints() {
    double sum = 0;
    for (ItemStack piece : inventory.getArmorContents()) sum += HostServer.armorPoints(piece);
    return sum;
  }

  @Override public double getEyeHeight() { return sneaking ? 1.27 : 1.62; }

  /** A player who dies stays dead at 0 health until the next tick, then respawns at the spawn with full health. Without keepInventory the event's drops (the inventory's stacks) fall after it, and the inventory is emptied. */
  @Override void die() {
    dead = true;
    diedAt = world.server.ticks;
    java.util.List<ItemStack> drops = new java.util.ArrayList<>();
    for (int s = 0; s < inventory.slots.length; s++) if (inventory.getItem(s) != null) drops.add(inventory.getItem(s));
    org.bukkit.event.entity.PlayerDeathEvent death = new org.bukkit.event.entity.PlayerDeathEvent(this, drops);
    world.server.pluginManager.callEvent(death);
    if (!death.getKeepInventory()) {
      for (ItemStack drop : death.getDrops()) world.dropItemNaturally(location, drop);
      java.util.Arrays.fill(inventory.slots, null);
    }
    out("", "You died" + (getKiller() != null ? ", killed by " + getKiller().getName() : "") + ".");
    if (vehicle != null) vehicle.removePassenger(this);
  }

  /**
   * No PlayerRespawnEvent is called and the location is always the world spawn, unlike Bukkit,
   * which calls that event and uses the location its listeners set.
   */
  void respawn() {
    dead = false;
    health = maxHealth;
    effects.clear();
    fireTicks = 0;
    lastPlayerDamager = null;
    location = world.getSpawnLocation();
  }

  @Override public void remove() { }

  @Override public boolean isValid() { return online && !dead; }

  @Override void tick() {
    if (dead && world.server.ticks > diedAt) respawn();
    super.tick();
    cooldowns.replaceAll((m, t) -> t - 1);
    cooldowns.values().removeIf(t -> t <= 0);
  }

  // --- CommandSender ---
  @Override public void sendMessage(String msg) { out("", msg); }
  @Override public String getName() { return name; }
  @Override public Player.Spigot spigot() { return new Player.Spigot(this); }

  /** Set permissions first, then a default from plugin.yml, then op. */
  @Override public boolean hasPermission(String perm) {
    Boolean set = permissions.get(perm);
    if (set != null) return set;
    Boolean byDefault = world.server.pluginManager.defaultPermission(perm, op);
    return byDefault != null ? byDefault : op;
  }

  // --- OfflinePlayer ---
  @Override public boolean hasPlayedBefore() { return true; }
  @Override public boolean isOnline() { return online; }

  // --- HumanEntity ---
  @Override public PlayerInventory getInventory() { return inventory; }
  @Override public Inventory getEnderChest() { return enderChest; }

  /**
   * No InventoryOpenEvent is called, so listeners cannot cancel the opening, unlike Bukkit, which
   * calls that event before the screen opens.
   */
  @Override public InventoryView openInventory(Inventory inv) {
    if (openView != null) closeInventory();
    openView = new HostInventory.View(this, (HostInventory) inv);
    ((HostInventory) inv).viewers.add(this);
    out(" screen", "opened \"" + openView.getTitle() + "\" (" + inv.getSize() + " slots)");
    return openView;
  }

  @Override public void closeInventory() {
    if (openView == null) return;
    HostInventory.View view = openView;
    world.server.pluginManager.callEvent(new InventoryCloseEvent(view));
    view.top.viewers.remove(this);
    if (openView == view) openView = null;
    if (cursor != null) {
      // Whatever does not fit is lost, because addItem's leftovers are ignored; on a Minecraft
      // server the carried stack that finds no room is dropped at the player.
      inventory.addItem(cursor);
      cursor = null;
    }
    out(" screen", "closed \"" + view.getTitle() + "\"");
  }

  @Override public GameMode getGameMode() { return gameMode; }
  /** A raised shield, held in either hand and not cooling down, blocks. */
  @Override public boolean isBlocking() {
    ItemStack main = inventory.getItem(heldSlot);
    ItemStack off = inventory.getItemInOffHand();
    boolean shield = main != null && main.getType() == Material.SHIELD || off != null && off.getType() == Material.SHIELD;
    return raisingShield && shield && !cooldowns.containsKey(Material.SHIELD);
  }

  @Override public void clearActiveItem() { raisingShield = false; }
  @Override public void setCooldown(Material m, int ticks) { cooldowns.put(m, ticks); }
  @Override public InventoryView getOpenInventory() { return openView != null ? openView : new HostInventory.View(this, null); }

  @Override public EntityEquipment getEquipment() {
    return new EntityEquipment() {
      @Override public void setHelmet(ItemStack item) { inventory.setHelmet(item); }
      @Override public void setItemInMainHand(ItemStack item) { inventory.setItemInMainHand(item); }
    };
  }

  // --- Player ---
  @Override public boolean isSneaking() { return sneaking; }
  @Override public float getWalkSpeed() { return walkSpeed; }
  @Override public void setWalkSpeed(float s) { walkSpeed = s; }

  @Override public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
    out(" title", (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
  }

  @Override public Scoreboard getScoreboard() { return entry -> world.server.teams.get(entry); }
  /**
   * Sounds are ignored here, whereas Bukkit sends them to the player's client.
   */
  @Override public void playSound(Location loc, Sound sound, float volume, float pitch) { }
  @Override public void sendActionBar(String message) { out(" actionbar", message); }

  /** The walk speed and the view show when they differ from a fresh player's (0.2, looking straight ahead south). */
  @Override String describe() {
    return super.describe() + " " + name
        + (walkSpeed != 0.2f ? String.format(" walk=%.3f", walkSpeed) : "")
        + (location.getYaw() != 0 || location.getPitch() != 0 ? String.format(" look=%.1f/%.1f", location.getYaw(), location.getPitch()) : "")
        + (isBlocking() ? " blocking" : "");
  }
}
