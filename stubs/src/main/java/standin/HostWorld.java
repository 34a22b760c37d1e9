// Stand-in server (not a Minecraft server): one flat world, solid below y=64, with settable blocks, entities, ray traces and explosions.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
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
import org.bukkit.entity.Snowball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class HostWorld implements World, WorldBorder {
  static final int FLOOR = 64;

  final HostServer server;
  final UUID uid = UUID.nameUUIDFromBytes("world".getBytes());
  final Map<Long, Material> blocks = new HashMap<>();
  final Map<Long, BlockData> blockData = new HashMap<>();
  final Map<Long, HostDataContainer> tileData = new HashMap<>();
  final List<HostEntity> entities = new ArrayList<>();
  final Set<Long> unloaded = new HashSet<>();
  final Map<Long, List<HostEntity>> stored = new HashMap<>();
  /** Particles spawned since the `particles` verb last printed them, by type. */
  final Map<Particle, Integer> particles = new java.util.LinkedHashMap<>();

  HostWorld(HostServer server) { this.server = server; }

  static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }
  static long chunkKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

  void log(String msg) { server.out("[world] " + msg); }

  Material typeAt(int x, int y, int z) {
    Material m = blocks.get(key(x, y, z));
    if (m != null) return m;
    return y < FLOOR && y >= getMinHeight() ? Material.STONE : Material.AIR;
  }

  void setType(int x, int y, int z, Material m) {
    long k = key(x, y, z);
    blocks.put(k, m);
    blockData.remove(k);
    tileData.remove(k);
  }

  /** The top of the highest solid block at or below y in that column. */
  double floorBelow(int x, double y, int z) {
    for (int by = (int) Math.floor(y); by >= getMinHeight(); by--) {
      if (typeAt(x, by, z).isSolid()) return by + 1;
    }
    return getMinHeight();
  }

  void tick() {
    for (HostEntity e : new ArrayList<>(entities)) if (!e.removed) e.tick();
  }

  void addEntity(HostEntity e) { entities.add(e); }
  void removeEntity(HostEntity e) { entities.remove(e); }

  boolean isLoaded(HostEntity e) {
    return entities.contains(e) && !unloaded.contains(chunkKey(e.location.getBlockX() >> 4, e.location.getBlockZ() >> 4));
  }

  HostEntity byId(int id) {
    for (HostEntity e : entities) if (e.id == id) return e;
    return null;
  }

  /** Unloading takes the chunk's entities out of the world; loading puts them back, then fires ChunkLoadEvent. */
  void setChunkLoaded(int cx, int cz, boolean load) {
    long k = chunkKey(cx, cz);
    HostChunk chunk = new HostChunk(cx, cz);
    if (!load && unloaded.add(k)) {
      Bukkit.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
      List<HostEntity> inside = new ArrayList<>();
      for (HostEntity e : new ArrayList<>(entities)) {
        if (!(e instanceof HostPlayer) && e.location.getBlockX() >> 4 == cx && e.location.getBlockZ() >> 4 == cz) {
          inside.add(e);
          entities.remove(e);
        }
      }
      stored.put(k, inside);
      log("chunk " + cx + " " + cz + " unloaded with " + inside.size() + " entities");
    } else if (load && unloaded.remove(k)) {
      entities.addAll(stored.getOrDefault(k, List.of()));
      stored.remove(k);
      log("chunk " + cx + " " + cz + " loaded");
      Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
    }
  }

  @SuppressWarnings("unchecked")
  <T extends Entity> T create(Location loc, Class<T> clazz) {
    HostEntity e;
    // Only these seven classes can be spawned here, and any other class throws
    // IllegalArgumentException. Bukkit spawns any spawnable entity class.
    if (clazz == ArmorStand.class) e = new HostEntity.Stand(this, loc);
    else if (clazz == Pig.class) e = new HostEntity.HostPig(this, loc);
    else if (clazz == Arrow.class) e = new HostEntity.HostArrow(this, loc);
    else if (clazz == Snowball.class) e = new HostEntity.HostSnowball(this, loc);
    else if (clazz == TNTPrimed.class) e = new HostEntity.Tnt(this, loc);
    else if (clazz == BlockDisplay.class) e = new HostEntity.ShownBlock(this, loc);
    else if (clazz == ItemDisplay.class) e = new HostEntity.ShownItem(this, loc);
    else throw new IllegalArgumentException("The stand-in world cannot spawn " + clazz.getSimpleName());
    addEntity(e);
    return (T) e;
  }

  HostEntity spawnType(EntityType type, Location loc) {
    switch (type) {
      case ZOMBIE: case SKELETON: {
        HostEntity e = new HostEntity.Mob(this, loc, type, 0.6, 1.95, 20);
        addEntity(e);
        return e;
      }
      case COW: {
        HostEntity e = new HostEntity.Mob(this, loc, type, 0.9, 1.4, 10);
        addEntity(e);
        return e;
      }
      case ARMOR_STAND: return (HostEntity) create(loc, ArmorStand.class);
      case PIG: return (HostEntity) create(loc, Pig.class);
      case ARROW: return (HostEntity) create(loc, Arrow.class);
      case SNOWBALL: return (HostEntity) create(loc, Snowball.class);
      case PRIMED_TNT: return (HostEntity) create(loc, TNTPrimed.class);
      case BLOCK_DISPLAY: return (HostEntity) create(loc, BlockDisplay.class);
      case ITEM_DISPLAY: return (HostEntity) create(loc, ItemDisplay.class);
      // Types other than the ten listed throw in this stub, while Bukkit spawns any spawnable
      // entity type.
      default: throw new IllegalArgumentException("The stand-in world cannot spawn " + type);
    }
  }

  // --- World ---
  /** Living entities within twice the power take damage by distance; blocks within the power break when asked. */
  @Override public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source) {
    log(String.format("explosion at %.1f %.1f %.1f power %.1f", loc.getX(), loc.getY(), loc.getZ(), power));
    double reach = power * 2.0;
    Vector center = loc.toVector();
    for (HostEntity e : new ArrayList<>(entities)) {
      if (!(e instanceof HostEntity.Living living) || e.removed || e == source) continue;
      double d = e.location.toVector().distance(center);
      if (d > reach) continue;
      double impact = 1.0 - d / reach;
      double damage = (impact * impact + impact) / 2.0 * 7.0 * reach + 1.0;
      living.damage(damage, source);
      if (setFire) e.fireTicks = Math.max(e.fireTicks, 100);
    }
    if (breakBlocks) {
      int r = (int) Math.ceil(power);
      for (int x = -r; x <= r; x++) for (int y = -r; y <= r; y++) for (int z = -r; z <= r; z++) {
        if (x * x + y * y + z * z > power * power) continue;
        int bx = loc.getBlockX() + x, by = loc.getBlockY() + y, bz = loc.getBlockZ() + z;
        Material m = typeAt(bx, by, bz);
        if (!m.isAir() && m != Material.BEDROCK) setType(bx, by, bz, setFire && y == 0 ? Material.FIRE : Material.AIR);
      }
    }
    return true;
  }

  @Override public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks) {
    return createExplosion(loc, power, setFire, breakBlocks, null);
  }

  @Override public Block getBlockAt(int x, int y, int z) { return new HostBlock(this, x, y, z); }
  @Override public List<Entity> getEntities() { return new ArrayList<>(entities); }
  @Override public WorldBorder getWorldBorder() { return this; }

  @Override public Item dropItemNaturally(Location loc, ItemStack item) {
    HostEntity.DroppedItem drop = new HostEntity.DroppedItem(this, loc, item.clone());
    addEntity(drop);
    log("dropped " + item.getType() + " x" + item.getAmount() + String.format(" at %.1f %.1f %.1f", loc.getX(), loc.getY(), loc.getZ()));
    return drop;
  }

  @Override public int getHighestBlockYAt(int x, int z) { return (int) floorBelow(x, 319, z) - 1; }
  @Override public int getMinHeight() { return -64; }
  @Override public String getName() { return "world"; }

  @Override public Collection<Entity> getNearbyEntities(Location loc, double x, double y, double z) {
    BoundingBox box = new BoundingBox(loc.getX() - x, loc.getY() - y, loc.getZ() - z, loc.getX() + x, loc.getY() + y, loc.getZ() + z);
    List<Entity> out = new ArrayList<>();
    for (HostEntity e : entities) if (!e.removed && e.getBoundingBox().overlaps(box)) out.add(e);
    return out;
  }

  @Override public List<Player> getPlayers() { return new ArrayList<>(server.online()); }
  @Override public Location getSpawnLocation() { return new Location(this, 0.5, FLOOR, 0.5); }
  @Override public UUID getUID() { return uid; }
  @Override public boolean isChunkLoaded(int x, int z) { return !unloaded.contains(chunkKey(x, z)); }
  @Override public Chunk getChunkAt(int x, int z) { return new HostChunk(x, z); }
  /**
   * The sound is dropped and nobody hears it in this stub, unlike Bukkit, which plays it to the
   * players near the location.
   */
  @Override public void playSound(Location loc, Sound sound, float volume, float pitch) { }
  @Override public void playSound(Location loc, String sound, float volume, float pitch) { }

  /** Walks the ray in small steps: the first solid block or matching entity box on the way is the hit. */
  @Override public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode mode,
                                           boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter) {
    // The mode and ignorePassableBlocks arguments are ignored in this stub: fluids are never hit
    // and passable blocks never block the ray. Bukkit honours both arguments.
    RayTraceResult block = traceBlocks(start, direction, maxDistance, true);
    double blockDist = block == null ? maxDistance : block.getHitPosition().distance(start.toVector());
    RayTraceResult entity = rayTraceEntities(start, direction, blockDist, raySize, filter);
    return entity != null ? entity : block;
  }

  /** Does not ignore passable blocks: plants and other non-solid blocks (not air or liquids) are hit as well as solid ones. */
  @Override public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
    return traceBlocks(start, direction, maxDistance, false);
  }

  RayTraceResult traceBlocks(Location start, Vector direction, double maxDistance, boolean solidOnly) {
    Vector dir = direction.clone().normalize();
    Vector from = start.toVector();
    double step = 0.02;
    int lx = Integer.MIN_VALUE, ly = 0, lz = 0;
    for (double t = 0; t <= maxDistance; t += step) {
      Vector p = from.clone().add(dir.clone().multiply(t));
      int bx = (int) Math.floor(p.getX()), by = (int) Math.floor(p.getY()), bz = (int) Math.floor(p.getZ());
      if (bx == lx && by == ly && bz == lz) continue;
      Material m = typeAt(bx, by, bz);
      if (m.isSolid() || !solidOnly && !m.isAir() && m != Material.WATER && m != Material.LAVA) {
        BlockFace face = lx == Integer.MIN_VALUE ? BlockFace.UP
            : by > ly ? BlockFace.DOWN : by < ly ? BlockFace.UP
            : bx > lx ? BlockFace.WEST : bx < lx ? BlockFace.EAST
            : bz > lz ? BlockFace.NORTH : BlockFace.SOUTH;
        return new RayTraceResult(p, getBlockAt(bx, by, bz), face);
      }
      lx = bx;
      ly = by;
      lz = bz;
    }
    return null;
  }

  @Override public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter) {
    Vector from = start.toVector();
    Vector dir = direction.clone().normalize();
    RayTraceResult best = null;
    double bestDist = Double.MAX_VALUE;
    for (HostEntity e : new ArrayList<>(entities)) {
      if (e.removed || e instanceof HostEntity.Shown || (filter != null && !filter.test(e))) continue;
      RayTraceResult hit = e.getBoundingBox().expand(raySize).rayTrace(from, dir, maxDistance);
      if (hit == null) continue;
      double d = hit.getHitPosition().distance(from);
      if (d < bestDist) {
        bestDist = d;
        best = new RayTraceResult(hit.getHitPosition(), e, hit.getHitBlockFace());
      }
    }
    return best;
  }

  @Override @SuppressWarnings("unchecked")
  public <T extends Entity> T spawn(Location loc, Class<T> clazz) { return create(loc, clazz); }
  @Override public Entity spawnEntity(Location loc, EntityType type) { return spawnType(type, loc); }
  @Override public void spawnParticle(Particle particle, Location loc, int count, double offX, double offY, double offZ, double extra) { spawnParticle(particle, loc, count, offX, offY, offZ, extra, null); }
  @Override public <T> void spawnParticle(Particle particle, Location loc, int count, double offX, double offY, double offZ, T data) { spawnParticle(particle, loc, count, offX, offY, offZ, 1.0, data); }

  /** As on the server, a particle takes data of its own type only, and one that needs data takes no call without it. */
  @Override public <T> void spawnParticle(Particle particle, Location loc, int count, double offX, double offY, double offZ, double extra, T data) {
    if (data == null && particle.getDataType() != Void.class) throw new IllegalArgumentException(particle + " needs data of type " + particle.getDataType().getName());
    if (data != null && !particle.getDataType().isInstance(data)) {
      throw new IllegalArgumentException(particle + " takes data of type " + particle.getDataType().getName() + ", not " + data.getClass().getName());
    }
    // Particles are only counted here, never sent, unlike Bukkit, which shows them to nearby
    // players.
    particles.merge(particle, count, Integer::sum);
  }

  // --- WorldBorder ---
  @Override public boolean isInside(Location loc) { return Math.abs(loc.getX()) < 29_999_984 && Math.abs(loc.getZ()) < 29_999_984; }

  // ---------------------------------------------------------------------------------------------
  class HostChunk implements Chunk {
    final int x;
    final int z;

    HostChunk(int x, int z) {
      this.x = x;
      this.z = z;
    }

    @Override public Entity[] getEntities() {
      List<Entity> out = new ArrayList<>();
      for (HostEntity e : entities) if (e.location.getBlockX() >> 4 == x && e.location.getBlockZ() >> 4 == z) out.add(e);
      return out.toArray(new Entity[0]);
    }

    @Override public boolean isLoaded() { return isChunkLoaded(x, z); }

    @Override public boolean load() {
      setChunkLoaded(x, z, true);
      return true;
    }

    @Override public World getWorld() { return HostWorld.this; }
  }

  /** A block is a place in the world: its type, data and tile data live in the world's maps. */
  static class HostBlock implements Block {
    final HostWorld world;
    final int x, y, z;

    HostBlock(HostWorld world, int x, int y, int z) {
      this.world = world;
      this.x = x;
      this.y = y;
      this.z = z;
    }

    long pos() { return key(x, y, z); }

    @Override public boolean breakNaturally() {
      if (getType().isAir()) return false;
      world.log(getType() + " at " + x + " " + y + " " + z + " broken");
      // The block turns to air with no item drops in this stub, whereas Bukkit drops the block's
      // items as a player breaking it by hand would.
      world.setType(x, y, z, Material.AIR);
      return true;
    }

    @Override public BlockData getBlockData() {
      BlockData d = world.blockData.get(pos());
      return d != null ? d : new Data(getType());
    }

    @Override public BoundingBox getBoundingBox() {
      return getType().isSolid() ? new BoundingBox(x, y, z, x + 1, y + 1, z + 1) : new BoundingBox(x, y, z, x, y, z);
    }

    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public BlockState getState() {
      Material m = getType();
      return switch (m) {
        case FURNACE, SMOKER, DISPENSER, HOPPER, FLETCHING_TABLE -> new Tile(this);
        default -> new State(this);
      };
    }

    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public void setType(Material m) { world.setType(x, y, z, m); }
    @Override public boolean equals(Object o) { return o instanceof HostBlock b && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Long.hashCode(pos()); }
    @Override public String toString() { return "Block{" + getType() + " " + x + "," + y + "," + z + "}"; }
  }

  static class State implements BlockState {
    final HostBlock block;
    State(HostBlock block) { this.block = block; }
    @Override public boolean update() { return update(false); }
    /**
     * The state writes nothing back and always reports success here, and force is ignored. In
     * Bukkit, update applies the state to the block and returns false when the block's type has
     * changed and force is not set.
     */
    @Override public boolean update(boolean force) { return true; }
  }

  /** A tile's persistent data is a copy until update() writes it back to the block. */
  static class Tile extends State implements TileState {
    final HostDataContainer data;

    Tile(HostBlock block) {
      super(block);
      HostDataContainer stored = block.world.tileData.get(block.pos());
      this.data = stored == null ? new HostDataContainer() : stored.copy();
    }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override public boolean update(boolean force) {
      block.world.tileData.put(block.pos(), data.copy());
      return true;
    }
  }

  /** Block data: the material with the facing, slab type and water state that stairs, slabs and furnaces carry. */
  static class Data implements Stairs, Slab {
    final Material material;
    BlockFace facing = BlockFace.NORTH;
    boolean waterlogged;
    Slab.Type slabType = Slab.Type.BOTTOM;

    Data(Material material) { this.material = material; }

    @Override public Material getMaterial() { return material; }
    @Override public BlockFace getFacing() { return facing; }
    @Override public void setFacing(BlockFace f) { facing = f; }
    @Override public boolean isWaterlogged() { return waterlogged; }
    @Override public void setType(Slab.Type t) { slabType = t; }

    @Override public Data clone() {
      Data d = new Data(material);
      d.facing = facing;
      d.waterlogged = waterlogged;
      d.slabType = slabType;
      return d;
    }

    @Override public String toString() { return "minecraft:" + material.name().toLowerCase() + "[facing=" + facing.name().toLowerCase() + "]"; }
  }
}
