// Stand-in server (not a Minecraft server): the entities of the stand-in world, with the behaviour the plugins rely on.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;

public class HostEntity implements Entity {
  private static int nextId = 1;

  final int id = nextId++;
  final UUID uuid;
  final EntityType type;
  final HostWorld world;
  Location location;
  Vector velocity = new Vector();
  boolean gravity = true;
  boolean dead;
  boolean removed;
  boolean invulnerable;
  String customName;
  int fireTicks;
  int ticksLived;
  final double width;
  final double height;
  HostEntity vehicle;
  final List<Entity> passengers = new ArrayList<>();
  final HostDataContainer data = new HostDataContainer();
  final Map<String, List<MetadataValue>> metadata = new HashMap<>();

  HostEntity(HostWorld world, Location loc, EntityType type, double width, double height, UUID uuid) {
    this.world = world;
    this.location = new Location(world, loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    this.type = type;
    this.width = width;
    this.height = height;
    this.uuid = uuid == null ? UUID.randomUUID() : uuid;
  }

  public int getEntityId() { return id; }

  /** One tick of the world: fire burns out, gravity pulls loose entities down to the floor. */
  void tick() {
    ticksLived++;
    if (fireTicks > 0) fireTicks--;
    if (vehicle != null) return;
    if (gravity && !isOnGround()) velocity.setY(velocity.getY() - 0.08);
    if (velocity.length() > 1.0E-3) move();
  }

  void move() {
    Location to = location.clone().add(velocity);
    double floor = world.floorBelow(to.getBlockX(), location.getY() + 0.001, to.getBlockZ());
    if (to.getY() < floor) {
      to.setY(floor);
      velocity.setY(0);
      velocity.multiply(0.6);
    }
    location = to;
    carryPassengers();
  }

  void carryPassengers() {
    for (Entity p : passengers) {
      HostEntity e = (HostEntity) p;
      Location seat = location.clone().add(0, height, 0);
      seat.setYaw(e.location.getYaw());
      seat.setPitch(e.location.getPitch());
      e.location = seat;
      e.carryPassengers();
    }
  }

  String describe() {
    return String.format("%d %s %.2f %.2f %.2f", id, type, location.getX(), location.getY(), location.getZ())
        + (customName != null ? " \"" + HostServer.plain(customName) + "\"" : "")
        + (passengers.isEmpty() ? "" : " passengers=" + passengers.stream().map(p -> p.getName()).toList())
        + (vehicle != null ? " riding=" + vehicle.id : "");
  }

  // --- Entity ---
  @Override public boolean addPassenger(Entity passenger) {
    HostEntity p = (HostEntity) passenger;
    if (p == this || passengers.contains(p)) return false;
    if (p.vehicle != null) p.vehicle.removePassenger(p);
    p.vehicle = this;
    passengers.add(p);
    carryPassengers();
    return true;
  }

  @Override public boolean removePassenger(Entity passenger) {
    if (!passengers.remove(passenger)) return false;
    ((HostEntity) passenger).vehicle = null;
    return true;
  }

  @Override public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
  @Override public Location getLocation() { return location.clone(); }

  @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
    List<Entity> out = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
    out.remove(this);
    return out;
  }

  @Override public UUID getUniqueId() { return uuid; }
  @Override public World getWorld() { return world; }
  @Override public boolean isDead() { return dead || removed; }
  @Override public boolean isValid() { return !dead && !removed && world.isLoaded(this); }

  @Override public void remove() {
    if (removed) return;
    removed = true;
    for (Entity p : getPassengers()) removePassenger(p);
    if (vehicle != null) vehicle.removePassenger(this);
    world.removeEntity(this);
  }

  /** A ridden entity carries its passengers; a passenger that is teleported leaves its vehicle. */
  @Override public boolean teleport(Location loc) {
    if (removed) return false;
    if (vehicle != null) vehicle.removePassenger(this);
    location = new Location(loc.getWorld() == null ? world : loc.getWorld(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
    carryPassengers();
    return true;
  }

  @Override public void setGravity(boolean g) { gravity = g; }
  @Override public void setInvulnerable(boolean b) { invulnerable = b; }
  @Override public boolean isInvulnerable() { return invulnerable; }
  /**
   * This is ignored here, so a custom name is never made visible; in Bukkit this setter toggles
   * whether the name shows above the entity.
   */
  @Override public void setCustomNameVisible(boolean b) { }
  @Override public Vector getVelocity() { return velocity.clone(); }
  @Override public void setVelocity(Vector v) { velocity = v.clone(); }

  @Override public boolean isOnGround() {
    return location.getY() <= world.floorBelow(location.getBlockX(), location.getY() + 0.001, location.getBlockZ()) + 1.0E-4;
  }

  @Override public BoundingBox getBoundingBox() {
    double h = width / 2;
    return new BoundingBox(location.getX() - h, location.getY(), location.getZ() - h, location.getX() + h, location.getY() + height, location.getZ() + h);
  }

  @Override public double getHeight() { return height; }
  @Override public EntityType getType() { return type; }
  @Override public int getFireTicks() { return fireTicks; }
  @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
  @Override public Entity getVehicle() { return vehicle; }
  /**
   * This is ignored here; in Bukkit a silent entity makes no sounds.
   */
  @Override public void setSilent(boolean s) { }

  @Override public void setRotation(float yaw, float pitch) {
    location.setYaw(yaw);
    location.setPitch(pitch);
  }

  // --- Nameable, CommandSender, Metadatable, PersistentDataHolder ---
  @Override public String getCustomName() { return customName; }
  @Override public void setCustomName(String name) { customName = name; }
  @Override public void sendMessage(String msg) { }
  @Override public String getName() { return customName != null ? customName : HostServer.typeName(type); }
  @Override public boolean hasPermission(String perm) { return false; }

  @Override public void setMetadata(String key, MetadataValue value) {
    // This replaces every value under the key with this one, whatever plugin owns it; Bukkit keeps
    // one value per owning plugin and replaces only the value of the plugin that set it.
    metadata.put(key, new ArrayList<>(List.of(value)));
  }

  @Override public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
  @Override public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }

  /**
   * The owning plugin is ignored and every value under the key is dropped; Bukkit removes only the
   * value that this plugin set.
   */
  @Override public void removeMetadata(String key, Plugin owningPlugin) {
    metadata.remove(key);
  }

  @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

  @Override public String toString() { return "Host" + type + "{id=" + id + "}"; }

  // ---------------------------------------------------------------------------------------------
  /** Mobs, armour stands, pigs and players: health, damage with its events, potion effects, death. */
  public static class Living extends HostEntity implements LivingEntity {
    double health;
    double maxHealth;
    double absorption;
    int noDamageTicks;
    double lastDamage;
    HostPlayer lastPlayerDamager;
    int lastPlayerDamageTick;
    int deathTicks;
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    ItemStack helmet;

    Living(HostWorld world, Location loc, EntityType type, double width, double height, double maxHealth, UUID uuid) {
      super(world, loc, type, width, height, uuid);
      this.maxHealth = maxHealth;
      this.health = maxHealth;
    }

    /** Fire burns (1 damage) on a tick whose fire count is a multiple of 20 before it burns down, so one kept alight at 20 keeps burning. A dead one is removed after 20 ticks. */
    @Override void tick() {
      if (dead) {
        if (++deathTicks >= 20) remove();
        return;
      }
      boolean burn = fireTicks > 0 && fireTicks % 20 == 0;
      super.tick();
      if (noDamageTicks > 0) noDamageTicks--;
      effects.replaceAll((t, e) -> new PotionEffect(t, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles()));
      effects.values().removeIf(e -> e.getDuration() <= 0);
      if (burn) damage(1.0);
    }

    @Override String describe() {
      return super.describe() + String.format(" health=%.2f/%.1f", health, maxHealth)
          + (effects.isEmpty() ? "" : " effects=" + effects.values().stream().map(e -> e.getType().getName() + ":" + e.getAmplifier() + ":" + e.getDuration()).toList())
          + (fireTicks > 0 ? " fire=" + fireTicks : "");
    }

    double armorPoints() { return HostServer.armorPoints(helmet); }

    /** Damage from a source fires EntityDamageByEntityEvent first, then lowers health; armour takes its share. An invulnerable entity keeps its health: its event comes already cancelled. */
    @Override public void damage(double amount, Entity source) {
      if (isDead()) return;
      boolean shielded = invulnerable && !(this instanceof HostPlayer);
      if (this instanceof HostPlayer p && p.isCreative()) return;
      HostEntity damager = (HostEntity) source;
      EntityDamageEvent.DamageCause cause = source instanceof Projectile ? EntityDamageEvent.DamageCause.PROJECTILE
          : source instanceof TNTPrimed ? EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
          : source != null ? EntityDamageEvent.DamageCause.ENTITY_ATTACK : EntityDamageEvent.DamageCause.CUSTOM;
      EntityDamageEvent event = source != null ? new EntityDamageByEntityEvent(source, this, cause, amount) : new EntityDamageEvent(this, cause, amount);
      double armor = armorPoints();
      if (armor > 0) event.addModifier(EntityDamageEvent.DamageModifier.ARMOR, -amount * Math.min(20.0, armor) / 25.0);
      if (this instanceof HostPlayer p && p.isBlocking()) event.addModifier(EntityDamageEvent.DamageModifier.BLOCKING, -amount);
      event.setCancelled(shielded);
      Bukkit.getPluginManager().callEvent(event);
      if (event.isCancelled() || shielded) return;
      HostPlayer byPlayer = damager instanceof HostPlayer hp ? hp
          : damager instanceof Projectile pr && pr.getShooter() instanceof HostPlayer hp2 ? hp2 : null;
      if (byPlayer != null) {
        lastPlayerDamager = byPlayer;
        lastPlayerDamageTick = world.server.ticks;
      }
      applyDamage(Math.max(0, event.getFinalDamage()));
    }

    @Override public void damage(double amount) { damage(amount, null); }

    void applyDamage(double amount) {
      if (noDamageTicks > 10) {
        if (amount <= lastDamage) return;
        double extra = amount - lastDamage;
        lastDamage = amount;
        amount = extra;
      } else {
        lastDamage = amount;
        noDamageTicks = 20;
      }
      double fromAbsorption = Math.min(absorption, amount);
      absorption -= fromAbsorption;
      setHealth(Math.max(0, health - (amount - fromAbsorption)));
    }

    @Override public double getHealth() { return health; }

    @Override public void setHealth(double h) {
      if (h < 0 || h > maxHealth) throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", but was " + h);
      health = h;
      if (h <= 0 && !dead) die();
    }

    /** A death fires EntityDeathEvent (PlayerDeathEvent for a player) with the last player who hurt it within 5 s as killer; the body stays, dead, for its 20-tick death animation. */
    void die() {
      dead = true;
      // The drop list passed here is always empty; in Bukkit it holds the items the entity drops
      // on death.
      Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>()));
      world.log(getName() + " died" + (getKiller() != null ? ", killed by " + getKiller().getName() : ""));
    }

    @Override public double getMaxHealth() { return maxHealth; }
    @Override public double getAbsorptionAmount() { return absorption; }
    @Override public void setAbsorptionAmount(double a) { absorption = a; }

    @Override public Location getEyeLocation() {
      Location eye = location.clone();
      eye.setY(eye.getY() + getEyeHeight());
      return eye;
    }

    @Override public double getEyeHeight() { return height * 0.85; }

    @Override public Player getKiller() {
      return lastPlayerDamager != null && world.server.ticks - lastPlayerDamageTick <= 100 ? lastPlayerDamager : null;
    }

    @Override public void setNoDamageTicks(int t) { noDamageTicks = t; }

    /**
     * Each call gives a new view that stores only the helmet, and setting the main-hand item does
     * nothing; Bukkit's equipment keeps the items of its slots.
     */
    @Override public EntityEquipment getEquipment() {
      return new EntityEquipment() {
        @Override public void setHelmet(ItemStack item) { helmet = item; }
        @Override public void setItemInMainHand(ItemStack item) { }
      };
    }

    /**
     * These four setters are ignored here; in Bukkit they change visibility, AI, collision and
     * despawning when far from players.
     */
    @Override public void setInvisible(boolean b) { }
    @Override public void setAI(boolean b) { }
    @Override public void setCollidable(boolean b) { }
    @Override public void setRemoveWhenFarAway(boolean b) { }

    @Override public Block getTargetBlockExact(int max) {
      RayTraceResult hit = world.rayTraceBlocks(getEyeLocation(), location.getDirection(), max);
      return hit == null ? null : hit.getHitBlock();
    }

    @Override public void clearActiveItem() { }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }

    @Override public boolean addPotionEffect(PotionEffect effect) {
      PotionEffect old = effects.get(effect.getType());
      if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
      effects.put(effect.getType(), effect);
      return true;
    }

    @Override public boolean addPotionEffect(PotionEffect effect, boolean force) {
      if (force) {
        effects.put(effect.getType(), effect);
        return true;
      }
      return addPotionEffect(effect);
    }

    @Override public AttributeInstance getAttribute(Attribute attribute) {
      // Only armour gets an instance here, read from the helmet's armour points; every other
      // attribute gives null, whereas Bukkit gives an instance for any attribute the entity type
      // has, such as max health on a living entity.
      return attribute == Attribute.GENERIC_ARMOR ? () -> armorPoints() : null;
    }

    /** A projectile starts at the eyes, 1.5 blocks a tick along the look. */
    @Override @SuppressWarnings("unchecked")
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
      Location eye = getEyeLocation();
      T p = (T) world.spawn(eye, projectile);
      p.setShooter(this);
      p.setVelocity(location.getDirection().multiply(1.5));
      return p;
    }
  }

  public static class Mob extends Living {
    Mob(HostWorld world, Location loc, EntityType type, double width, double height, double maxHealth) {
      super(world, loc, type, width, height, maxHealth, null);
    }
  }

  public static class Stand extends Living implements ArmorStand {
    boolean marker;

    Stand(HostWorld world, Location loc) { super(world, loc, EntityType.ARMOR_STAND, 0.5, 1.975, 20, null); }

    /**
     * Base plate and size are ignored here; in Bukkit these change how the stand looks and, for
     * small, its size.
     */
    @Override public void setBasePlate(boolean b) { }
    @Override public void setMarker(boolean b) { marker = b; }
    @Override public void setSmall(boolean b) { }
    @Override public BoundingBox getBoundingBox() { return marker ? new BoundingBox(location.getX(), location.getY(), location.getZ(), location.getX(), location.getY(), location.getZ()) : super.getBoundingBox(); }
  }

  public static class HostPig extends Living implements Pig {
    HostPig(HostWorld world, Location loc) { super(world, loc, EntityType.PIG, 0.9, 0.9, 10, null); }
  }

  /** Arrows and snowballs fly each tick and fire ProjectileHitEvent on the first block or entity in their way. */
  public abstract static class Missile extends HostEntity implements Projectile {
    ProjectileSource shooter;
    boolean stuck;
    final double drag;
    final double fall;

    Missile(HostWorld world, Location loc, EntityType type, double fall) {
      super(world, loc, type, 0.25, 0.25, null);
      this.fall = fall;
      this.drag = 0.99;
    }

    @Override public ProjectileSource getShooter() { return shooter; }
    @Override public void setShooter(ProjectileSource s) { shooter = s; }

    @Override void tick() {
      ticksLived++;
      if (stuck || removed) return;
      Vector step = velocity.clone();
      double len = step.length();
      if (len > 1.0E-6) {
        Location from = location.clone();
        RayTraceResult hit = world.rayTrace(from, step.clone().normalize(), len, org.bukkit.FluidCollisionMode.NEVER, true, 0.0,
            e -> e != this && e != shooter && e instanceof LivingEntity && !(e instanceof ArmorStand a && ((Stand) a).marker) && ticksLived > 0);
        if (hit != null) {
          location = hit.getHitPosition().toLocation(world);
          onHit(hit);
          return;
        }
        location = from.add(step);
      }
      velocity.multiply(drag);
      if (gravity) velocity.setY(velocity.getY() - fall);
      if (location.getY() < world.getMinHeight() - 64) remove();
    }

    void onHit(RayTraceResult hit) {
      ProjectileHitEvent event = new ProjectileHitEvent(this, hit.getHitEntity(), hit.getHitBlock(), hit.getHitBlockFace());
      Bukkit.getPluginManager().callEvent(event);
      if (event.isCancelled()) return;
      afterHit(hit);
    }

    abstract void afterHit(RayTraceResult hit);
  }

  public static class HostSnowball extends Missile implements Snowball {
    HostSnowball(HostWorld world, Location loc) { super(world, loc, EntityType.SNOWBALL, 0.03); }
    @Override void afterHit(RayTraceResult hit) { remove(); }
  }

  /** An arrow that hits an entity hurts it by its speed (2 per block a tick) and is gone; one that hits a block sticks. */
  public static class HostArrow extends Missile implements Arrow {
    HostArrow(HostWorld world, Location loc) { super(world, loc, EntityType.ARROW, 0.05); }

    @Override void afterHit(RayTraceResult hit) {
      if (hit.getHitEntity() instanceof LivingEntity target) {
        target.damage(Math.ceil(velocity.length() * 2.0), this);
        remove();
      } else {
        stuck = true;
        velocity = new Vector();
      }
    }
  }

  /** Primed TNT falls, slows in the air and more on the ground, and explodes with power 4 when its fuse runs out. */
  public static class Tnt extends HostEntity implements TNTPrimed {
    int fuse = 80;

    Tnt(HostWorld world, Location loc) { super(world, loc, EntityType.PRIMED_TNT, 0.98, 0.98, null); }

    @Override public void setFuseTicks(int t) { fuse = t; }

    @Override void tick() {
      super.tick();
      velocity.multiply(isOnGround() ? 0.7 : 0.98);
      if (--fuse <= 0 && !removed) {
        remove();
        world.createExplosion(location, 4.0f, false, true, this);
      }
    }
  }

  public static class DroppedItem extends HostEntity implements Item {
    final ItemStack stack;

    DroppedItem(HostWorld world, Location loc, ItemStack stack) {
      super(world, loc, EntityType.DROPPED_ITEM, 0.25, 0.25, null);
      this.stack = stack;
    }

    @Override public ItemStack getItemStack() { return stack; }
    @Override String describe() { return super.describe() + " " + stack.getType() + " x" + stack.getAmount(); }
  }

  /** Block and item displays: no physics, they only hold what they show and where. */
  public abstract static class Shown extends HostEntity implements org.bukkit.entity.Display {
    Billboard billboard = Billboard.FIXED;

    Shown(HostWorld world, Location loc, EntityType type) {
      super(world, loc, type, 0, 0, null);
      gravity = false;
    }

    @Override public Billboard getBillboard() { return billboard; }
    /**
     * Teleport duration and transformation are ignored here; Bukkit uses them to interpolate
     * movement and to scale, rotate and move the shown model.
     */
    @Override public void setTeleportDuration(int d) { }
    @Override public void setTransformation(Transformation t) { }
    @Override public void setBillboard(Billboard b) { billboard = b; }
  }

  public static class ShownBlock extends Shown implements BlockDisplay {
    BlockData block;

    ShownBlock(HostWorld world, Location loc) { super(world, loc, EntityType.BLOCK_DISPLAY); }

    @Override public void setBlock(BlockData b) { block = b; }
    @Override String describe() { return super.describe() + (block != null ? " " + block.getMaterial() : ""); }
  }

  public static class ShownItem extends Shown implements ItemDisplay {
    ItemStack item;

    ShownItem(HostWorld world, Location loc) { super(world, loc, EntityType.ITEM_DISPLAY); }

    @Override public ItemStack getItemStack() { return item; }
    @Override public void setItemStack(ItemStack i) { item = i == null ? null : i.clone(); }
    /**
     * The display transform is ignored here; in Bukkit it picks how the item is rendered, for
     * example as if held or worn.
     */
    @Override public void setItemDisplayTransform(ItemDisplayTransform t) { }
    @Override String describe() { return super.describe() + (item != null ? " " + item.getType() : ""); }
  }
}
