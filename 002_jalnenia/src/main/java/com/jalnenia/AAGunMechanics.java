/*
 * Turns a tagged furnace into a mountable anti-aircraft gun. Placing the tagged item copies the
 * tag onto the furnace's block state, and right-clicking seats the player on an invisible,
 * immobile pig spawned on the block. Each arm swing while seated launches a gravity-free arrow
 * that may home in on the player closest to the aim. A repeating task steers each arrow, draws its
 * trail and detonates it on timeout or ground contact, while the hit event detonates it on impact;
 * both paths end in one explosion routine that removes the arrow. Breaking the furnace, directly
 * or by a sneaking empty-handed click, clears the tag, removes the pig and drops a fresh gun item.
 */
package com.jalnenia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Directional;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Pig;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AAGunMechanics implements Listener {

    private final JalneNia plugin;
    /**
     * Last launch time in milliseconds for each rider, read by onPlayerAnimation to keep shots at
     * least 800 ms apart; a missing entry counts as 0, so a first shot always passes.
     */
    private final Map<UUID, Long> aaGunCooldowns = new HashMap<>();
    /**
     * Keys from blockKey for furnaces whose dismantle is in progress; each entry expires 40 ticks
     * after it is added.
     */
    private final Set<String> dismantlingBlocks = new HashSet<>();

    public AAGunMechanics(JalneNia plugin) {
        this.plugin = plugin;
    }

    /**
     * True only for a furnace whose tile state carries aaGunKey as a STRING; the stored value
     * itself is not checked, so any string counts.
     */
    private boolean isAAGunBlock(Block block) {
        if (block == null || block.getType() != Material.FURNACE) return false;
        if (!(block.getState() instanceof TileState)) return false;
        TileState state = (TileState) block.getState();
        return state.getPersistentDataContainer().has(plugin.aaGunKey, PersistentDataType.STRING);
    }

    /**
     * Builds a key such as "<world uid>:10,64,-3", so furnaces at equal coordinates in different
     * worlds never collide.
     */
    private String blockKey(Block block) {
        return block.getWorld().getUID() + ":" + block.getX() + "," + block.getY() + "," + block.getZ();
    }

    /**
     * Returns true for the first call on a block and false for repeats until the scheduled removal
     * runs 40 ticks later, so only one dismantle gets through when the break event fires more than
     * once for the same furnace.
     */
    private boolean claimBlockDismantle(Block block) {
        String key = blockKey(block);
        if (dismantlingBlocks.contains(key)) return false;
        dismantlingBlocks.add(key);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> dismantlingBlocks.remove(key), 40L);
        return true;
    }

    /**
     * HIGH priority with ignoreCancelled means a placement already cancelled by another listener
     * never gets tagged.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        if (meta.getPersistentDataContainer().has(plugin.aaGunKey, PersistentDataType.STRING)) {
            Block block = event.getBlockPlaced();
            // Only tile-state blocks can hold the tag, and update() writes the changed container
            // back to the world; without that call the tag would not reach the placed block.
            if (block.getState() instanceof TileState) {
                TileState state = (TileState) block.getState();
                state.getPersistentDataContainer().set(plugin.aaGunKey, PersistentDataType.STRING, "true");
                state.update();
            }
            event.getPlayer().sendMessage("§6[AA Gun] §eAnti-Aircraft Gun deployed! Right-click to mount.");
        }
    }

    /**
     * Because cancelled events are ignored, a lower-priority listener that cancels the break stops
     * the dismantle, including breaks raised from onPlayerInteract.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (isAAGunBlock(block)) {
            if (!claimBlockDismantle(block)) {
                // A repeat within the claim window is cancelled so the furnace cannot drop a
                // second gun item.
                event.setCancelled(true);
                return;
            }

            // The vanilla break is cancelled and the block is cleared by hand below, so the
            // furnace's normal drop is replaced by the single gun item.
            event.setCancelled(true);
            
            // Clear the AA gun tag from the block state before removing the block
            if (block.getState() instanceof TileState) {
                TileState state = (TileState) block.getState();
                state.getPersistentDataContainer().remove(plugin.aaGunKey);
                // The forced update writes the untagged state before the block becomes air.
                state.update(true);
            }
            block.setType(Material.AIR);

            // Find and remove pig
            for (Entity entity : block.getWorld().getNearbyEntities(block.getLocation().add(0.5, 0.5, 0.5), 2, 2, 2)) {
                // Every mount pig within 2 blocks of the furnace center is removed, a slightly
                // wider box than the 1.5 used when looking for a pig to mount.
                if (entity instanceof Pig && entity.hasMetadata("aa_gun_mount")) {
                    entity.remove();
                }
            }

            block.getWorld().dropItemNaturally(block.getLocation().add(0.5, 0.5, 0.5), plugin.createAAGunItem());
            event.getPlayer().sendMessage("§6[AA Gun] §eAnti-Aircraft Gun dismantled.");
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (block == null) return;

        if (isAAGunBlock(block)) {
            Player player = event.getPlayer();

            // Sneaking with an empty main hand dismantles the gun
            if (player.isSneaking() && event.getHand() == EquipmentSlot.HAND && player.getInventory().getItemInMainHand().getType() == Material.AIR) {
                event.setCancelled(true);
                BlockBreakEvent breakEvent = new BlockBreakEvent(block, player);
                Bukkit.getPluginManager().callEvent(breakEvent);
                return;
            }

            if (event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                event.setCancelled(true);

                // A player already riding something cannot be seated on a second mount.
                if (player.getVehicle() != null) {
                    player.sendMessage("§cYou are already riding a vehicle.");
                    return;
                }

                Pig pig = null;
                for (Entity entity : block.getWorld().getNearbyEntities(block.getLocation().add(0.5, 0.5, 0.5), 1.5, 1.5, 1.5)) {
                    if (entity instanceof Pig && entity.hasMetadata("aa_gun_mount")) {
                        pig = (Pig) entity;
                        break;
                    }
                }

                // An existing pig near the furnace is reused and a new one is spawned only when
                // none is found, so repeated clicks do not stack pigs.
                if (pig == null || !pig.isValid()) {
                    // Centered on the block and 0.05 up, the same offset onVehicleExit uses when
                    // it returns the pig.
                    Location mountLoc = block.getLocation().add(0.5, 0.05, 0.5);
                    
                    // Set pig direction to match the furnace block's facing
                    if (block.getBlockData() instanceof Directional) {
                        mountLoc.setDirection(((Directional) block.getBlockData()).getFacing().getDirection());
                    }

                    pig = block.getWorld().spawn(mountLoc, Pig.class);
                    pig.setInvisible(true);
                    pig.setInvulnerable(true);
                    pig.setAI(false);
                    pig.setSilent(true);
                    pig.setGravity(false);
                    pig.setCollidable(false);
                    pig.setRemoveWhenFarAway(false);
                    // The metadata value is the furnace location, read back by onVehicleExit; the
                    // key also marks the pig for every other handler here.
                    pig.setMetadata("aa_gun_mount", new FixedMetadataValue(plugin, block.getLocation()));
                }

                pig.addPassenger(player);
                player.sendMessage("§6[AA Gun] §eOperating AA Gun! §fLeft-click§e to fire tracking missiles.");
            }
        }
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Entity entity = event.getRightClicked();
        if (entity instanceof Pig && entity.hasMetadata("aa_gun_mount")) {
            event.setCancelled(true);
            Player player = event.getPlayer();
            if (player.getVehicle() == null) {
                entity.addPassenger(player);
                player.sendMessage("§6[AA Gun] §eOperating AA Gun! §fLeft-click§e to fire tracking missiles.");
            }
        }
    }

    /**
     * Any arm swing by a player seated on a mount pig is treated as the fire trigger.
     */
    @EventHandler
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        Player player = event.getPlayer();
        Entity vehicle = player.getVehicle();

        if (vehicle instanceof Pig && vehicle.hasMetadata("aa_gun_mount")) {
            // Check cooldown
            UUID uuid = player.getUniqueId();
            long now = System.currentTimeMillis();
            // Example: a swing at 1000 ms after a shot at 500 ms gives 500 < 800 and is dropped
            // without updating the stored time, so spamming does not extend the wait.
            if (now - aaGunCooldowns.getOrDefault(uuid, 0L) < 800) {
                return; // debounce rapid spam clicks
            }
            aaGunCooldowns.put(uuid, now);

            Location eyeLoc = player.getEyeLocation();
            Vector lookDir = player.getLocation().getDirection().normalize();

            // Missile Launch location slightly in front of player
            Location missileSpawnLoc = eyeLoc.clone().add(lookDir.clone().multiply(1.5));

            // The aa_missile tag is what onProjectileHit looks for, and the player set as shooter
            // is later passed on as the damage source in triggerMissileExplosion.
            Arrow missile = player.getWorld().spawn(missileSpawnLoc, Arrow.class);
            missile.setShooter(player);
            missile.setGravity(false); // Missile flight is gravity-free
            missile.setMetadata("aa_missile", new FixedMetadataValue(plugin, true));
            
            missile.setVelocity(lookDir.multiply(1.6));

            // Find the non-spectator, non-creative player within 80 blocks closest to the aim direction
            Player targetPlayer = null;
            double minAngle = Double.MAX_VALUE;

            for (Player target : player.getWorld().getPlayers()) {
                if (target.equals(player)) continue;
                if (target.getGameMode() == GameMode.SPECTATOR || target.getGameMode() == GameMode.CREATIVE) continue;
                if (target.isDead()) continue;

                // Range is measured to the target's feet location, while the angle below uses its
                // eye location.
                double dist = eyeLoc.distance(target.getLocation());
                if (dist > 80) continue;

                // Angle between the aim direction and the direction to the target
                Vector toTarget = target.getEyeLocation().toVector().subtract(eyeLoc.toVector());
                // Vector.angle gives radians in 0..π whatever the vector lengths, so the candidate
                // most in line with the aim wins even when a nearer one is off to the side.
                double angle = lookDir.angle(toTarget); // radians

                if (angle < minAngle) {
                    minAngle = angle;
                    targetPlayer = target;
                }
            }

            // Launch sound effects
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.5f, 0.8f);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GHAST_SHOOT, 1.5f, 0.5f);

            // A lock needs an angle under 0.52 radians, about 30 degrees; otherwise the missile
            // flies straight. Example: a best candidate at 0.6 rad gives no lock.
            final Player finalTarget = (targetPlayer != null && minAngle < 0.52) ? targetPlayer : null; // ~30-degree tracking cone
            
            if (finalTarget != null) {
                player.sendMessage("§c§l[AA Gun] TARGET LOCKED: §e" + finalTarget.getName() + "!");
                player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
            }

            // Runs every tick starting immediately; the counter ends the flight after 80 runs.
            new BukkitRunnable() {
                int ticks = 0;

                @Override
                public void run() {
                    ticks++;

                    // The task ends when the arrow is gone, grounded or timed out. An arrow
                    // already removed by an explosion is no longer valid, so it is never exploded
                    // twice.
                    if (!missile.isValid() || missile.isDead() || missile.isOnGround() || ticks > 80) {
                        if (missile.isValid()) {
                            triggerMissileExplosion(missile);
                        }
                        cancel();
                        return;
                    }

                    // Handle homing movement
                    if (finalTarget != null && finalTarget.isOnline() && !finalTarget.isDead()) {
                        // Aims 0.4 below the target's eye height.
                        Location targetLoc = finalTarget.getEyeLocation().subtract(0, 0.4, 0);
                        Vector missileLoc = missile.getLocation().toVector();
                        Vector dirToTarget = targetLoc.toVector().subtract(missileLoc);

                        // Steering is skipped within 0.1 block, since normalizing a near-zero
                        // vector would not give a usable direction.
                        if (dirToTarget.length() > 0.1) {
                            dirToTarget.normalize();
                            Vector currentVel = missile.getVelocity();
                            double speed = currentVel.length();
                            // An arrow slowed below 0.5 is set back to 1.6 rather than kept at its
                            // low speed.
                            if (speed < 0.5) speed = 1.6; // Retain initial missile speed

                            // Smoothly steer: blend current direction with target direction
                            Vector steerDir = currentVel.normalize().add(dirToTarget.multiply(0.24)).normalize();
                            missile.setVelocity(steerDir.multiply(speed));
                        }
                    }

                    // Visual particle trail
                    missile.getWorld().spawnParticle(Particle.FLAME, missile.getLocation(), 2, 0.05, 0.05, 0.05, 0.01);
                    missile.getWorld().spawnParticle(Particle.SMOKE_NORMAL, missile.getLocation(), 4, 0.1, 0.1, 0.1, 0.02);
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onProjectileHit(ProjectileHitEvent event) {
        // Fires for hits on blocks and on entities alike, so any impact of a tagged arrow
        // detonates it.
        if (event.getEntity() instanceof Arrow) {
            Arrow missile = (Arrow) event.getEntity();
            if (missile.hasMetadata("aa_missile")) {
                triggerMissileExplosion(missile);
            }
        }
    }

    private void triggerMissileExplosion(Arrow missile) {
        Location loc = missile.getLocation();
        // The shooter set at launch, used both as the explosion source and as the one entity
        // excluded from blast damage.
        Entity shooter = (Entity) missile.getShooter();

        double centralRadius = 5.0;
        
        // 1. Break glass within 5-block radius first
        Player shooterPlayer = (shooter instanceof Player) ? (Player) shooter : null;
        // Runs before any explosion, passing the shooter only when it is a player and null
        // otherwise.
        GunMechanics.breakWindowsInRadius(shooterPlayer, loc, centralRadius, plugin);

        // 2. Explode
        boolean breakBlocks = plugin.getConfig().getBoolean("settings.explosionsBreakBlocks", false);
        
        // settings.explosionsBreakBlocks defaults to false. When it is true, a vanilla explosion
        // of power 3 without fire breaks blocks and deals its own damage with the shooter as
        // source, and the custom blast loop below is skipped.
        if (breakBlocks) {
            loc.getWorld().createExplosion(loc, 3.0f, false, true, shooter);
        } else {
            loc.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, loc, 1, 0, 0, 0, 0);
            loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 1.0f);
        }

        // 3. Custom Proximity damage (simulates fake explosions without breaking blocks)
        if (!breakBlocks) {
            double blastRadius = 4.0;
            // A box query of 4 in each axis, narrowed to a sphere by the distance check.
            for (Entity target : loc.getWorld().getNearbyEntities(loc, blastRadius, blastRadius, blastRadius)) {
                if (target instanceof LivingEntity && !target.equals(shooter)) {
                    LivingEntity livingTarget = (LivingEntity) target;
                    double distance = target.getLocation().distance(loc);
                    if (distance <= blastRadius) {
                        // Linear damage attenuation: up to 14 health at point blank
                        double damage = 14.0 * (1.0 - (distance / blastRadius));
                        if (damage > 0.1) {
                            // Tag the damage as coming from an AA missile blast
                            livingTarget.setMetadata("aa_damage_source", new FixedMetadataValue(plugin, true));
                            livingTarget.damage(damage, shooter);
                            livingTarget.removeMetadata("aa_damage_source", plugin);
                        }
                    }
                }
            }
        }

        // Removing the arrow makes isValid false, which stops the flight task from detonating it a
        // second time.
        missile.remove();
    }

    @EventHandler
    public void onVehicleExit(VehicleExitEvent event) {
        Entity vehicle = event.getVehicle();
        if (vehicle instanceof Pig && vehicle.hasMetadata("aa_gun_mount")) {
            Pig pig = (Pig) vehicle;
            if (pig.hasMetadata("aa_gun_mount")) {
                // The stored value is the furnace location set at spawn; one tick later the pig is
                // moved back to the same centered offset, unless it has been removed by then.
                Location blockLoc = (Location) pig.getMetadata("aa_gun_mount").get(0).value();
                if (blockLoc != null) {
                    // Send pig back to its resting mount position after 1 tick
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (pig.isValid()) {
                            pig.teleport(blockLoc.clone().add(0.5, 0.05, 0.5));
                        }
                    }, 1L);
                }
            }
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof Pig && entity.hasMetadata("aa_gun_mount")) {
            // Cancels every kind of damage to mount pigs, on top of the invulnerable flag set at
            // spawn.
            event.setCancelled(true);
        }
    }
}
