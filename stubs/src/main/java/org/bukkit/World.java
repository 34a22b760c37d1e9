// Stand-in for the Paper 1.20 API (no registry serves it): only the members the plugins call.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's World, this extends no interface, so it is neither Metadatable nor a
 * PluginMessageRecipient. Methods that Bukkit's World inherits, such as getName and spawn, are
 * declared here directly.
 */
public interface World {
  boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks);
  Block getBlockAt(int x, int y, int z);
  Chunk getChunkAt(int chunkX, int chunkZ);
  List<Entity> getEntities();
  WorldBorder getWorldBorder();
  Item dropItemNaturally(Location loc, ItemStack item);
  int getHighestBlockYAt(int x, int z);
  int getMinHeight();
  String getName();
  Collection<Entity> getNearbyEntities(Location loc, double x, double y, double z);
  List<Player> getPlayers();
  Location getSpawnLocation();
  UUID getUID();
  boolean isChunkLoaded(int x, int z);
  void playSound(Location loc, Sound sound, float volume, float pitch);
  void playSound(Location loc, String sound, float volume, float pitch);
  RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode mode, boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter);
  RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);
  RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter);
  <T extends Entity> T spawn(Location loc, Class<T> clazz);
  Entity spawnEntity(Location loc, EntityType type);
  void spawnParticle(Particle particle, Location loc, int count, double offX, double offY, double offZ, double extra);
  <T> void spawnParticle(Particle particle, Location loc, int count, double offX, double offY, double offZ, T data);
  <T> void spawnParticle(Particle particle, Location loc, int count, double offX, double offY, double offZ, double extra, T data);
  boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source);
}
