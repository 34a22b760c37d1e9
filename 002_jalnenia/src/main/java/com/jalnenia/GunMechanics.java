/*
 * Turns tagged items into working guns, grenades, medkits and adrenaline syringes by listening to
 * player input and combat events. An item's kind is read from keys in its persistent data
 * container. A per-player state object from the plugin carries the ADS flag, the saved helmet, the
 * reloading flag and the next allowed fire time from one handler to the next. A right click on a
 * gun runs a region check, a cancellable shoot event and fireWeapon, which ray-traces each pellet
 * and applies damage and recoil; an empty magazine starts a delayed reload instead. The slot
 * change, drop, damage, quit and death handlers cancel reloads and undo ADS, so a scope helmet and
 * its slowness do not linger.
 */
package com.jalnenia;

import com.jalnenia.events.GunADSEndEvent;
import com.jalnenia.events.GunADSStartEvent;
import com.jalnenia.events.GunHeadshotEvent;
import com.jalnenia.events.GunHitEvent;
import com.jalnenia.events.GunKillEvent;
import com.jalnenia.events.GunReloadEvent;
import com.jalnenia.events.GunShootEvent;

import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class GunMechanics implements Listener {

    private final JalneNia plugin;
    /**
     * Formats indicator damage with one decimal place, e.g. 7 becomes 7.0 and 12.345 becomes 12.3;
     * it is static, so every instance shares it.
     */
    private static final DecimalFormat df = new DecimalFormat("0.0");
    /**
     * Shared generator for pellet spread and smoke particle positions; recoil direction uses
     * ThreadLocalRandom instead.
     */
    private final Random random = new Random();

    public GunMechanics(JalneNia plugin) {
        this.plugin = plugin;
    }

    /**
     * Routes every interaction by the first matching tag, in the order grenade, medkit,
     * adrenaline, gun, so an item carrying several tags only acts as the first. On a gun, left
     * click toggles ADS and right click fires; both are held back by the reload flag and the fire
     * cooldown.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player p = event.getPlayer();
        
        // Disabled world check: no plugin items can be used here
        List<String> disabledWorlds = plugin.getConfig().getStringList("settings.disabledWorlds");
        // In a listed world the handler stops here for every item, so no plugin item works there.
        // Only grenades and guns get the message and a cancelled event; other items' actions pass
        // through untouched.
        if (disabledWorlds != null && disabledWorlds.contains(p.getWorld().getName())) {
            ItemStack hand = event.getItem();
            if (hand != null && hand.hasItemMeta()) {
                PersistentDataContainer data = hand.getItemMeta().getPersistentDataContainer();
                if (data.has(plugin.gunIdKey, PersistentDataType.STRING) || 
                    data.has(plugin.grenadeKey, PersistentDataType.STRING)) {
                    p.sendMessage(ChatColor.RED + "Guns and weapons are disabled in this world!");
                    event.setCancelled(true);
                }
            }
            return;
        }

        ItemStack item = event.getItem();
        // Items without meta cannot carry any of the keys, so they are left to vanilla handling.
        if (item == null || !item.hasItemMeta()) return;

        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();

        // 1. Check for Grenade throw
        if (data.has(plugin.grenadeKey, PersistentDataType.STRING)) {
            String grenadeType = data.get(plugin.grenadeKey, PersistentDataType.STRING);
            // Only right clicks throw. A left click with a grenade returns without cancelling, so
            // vanilla behaviour for that click goes ahead.
            if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // Cancelled before the region check, so the held item's vanilla use never happens,
                // even when the throw is refused.
                event.setCancelled(true);
                if (!plugin.getRegionSupport().canShootOrDamage(p, p.getLocation())) {
                    p.sendMessage(ChatColor.RED + "You cannot use grenades in a safe zone!");
                    return;
                }
                throwGrenade(p, item, grenadeType);
            }
            return;
        }

        // 2. Check for Medkit consumption
        if (data.has(plugin.medkitKey, PersistentDataType.STRING)) {
            if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                event.setCancelled(true);
                useMedkit(p, item);
            }
            return;
        }

        // 3. Check for Adrenaline consumption
        if (data.has(plugin.adrenalineKey, PersistentDataType.STRING)) {
            if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                event.setCancelled(true);
                useAdrenaline(p, item);
            }
            return;
        }

        // 4. Check for Gun
        if (!data.has(plugin.gunIdKey, PersistentDataType.STRING)) return;
        String gunId = data.get(plugin.gunIdKey, PersistentDataType.STRING);
        GunType gun = plugin.getGun(gunId);
        // A tag naming a gun that is not loaded leaves the item inert and the event uncancelled.
        if (gun == null) return;

        // Permissions Check (Type-specific restriction)
        if (plugin.getConfig().getBoolean("settings.gunsRequirePermissionPerType", false)) {
            if (!p.hasPermission("jalnenia.use." + gun.getId().toLowerCase()) && 
                !p.hasPermission("jalnenia.use.*") &&
                !p.hasPermission("jalnenia.gun." + gun.getId().toLowerCase()) &&
                !p.hasPermission("jalnenia.gun.*")) {
                p.sendMessage(ChatColor.RED + "You do not have permission to use this weapon (" + gun.getId() + ")!");
                event.setCancelled(true);
                return;
            }
        }

        // Every interaction with a gun is cancelled, whatever the action, so the gun item never
        // performs its vanilla action. Both click branches below resync the item's model first, so
        // a changed model setting reaches items that are already in inventories.
        event.setCancelled(true);
        PlayerState state = plugin.getPlayerState(p);

        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Aim Down Sights Toggle (Left Click)
            syncGunVisuals(item, gun);
            if (state.isReloading()) return;
            // During the fire cooldown, or the draw delay set in onSwap, ADS cannot be toggled
            // either.
            if (System.currentTimeMillis() < state.getNextFireTime()) return;

            if (gun.isAdsEnabled()) {
                toggleAds(p, gun, state);
            }
        } else if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // Firing Weapon (Right Click)
            syncGunVisuals(item, gun);
            if (state.isReloading()) return;
            if (System.currentTimeMillis() < state.getNextFireTime()) return;

            if (!plugin.getRegionSupport().canShootOrDamage(p, p.getLocation())) {
                p.sendMessage(ChatColor.RED + "You cannot shoot in a safe zone!");
                return;
            }

            // A missing ammo entry counts as empty, so a gun without one reloads on its first
            // right click.
            int ammo = data.getOrDefault(plugin.ammoKey, PersistentDataType.INTEGER, 0);
            if (ammo <= 0) {
                // An empty magazine reloads instead of firing. This path ignores
                // allowPartialReload, since the magazine is empty anyway.
                startReload(p, item, gun, state);
                return;
            }

            // Trigger Gun Shoot Event
            GunShootEvent shootEvent = new GunShootEvent(p, gun, ammo);
            // Listeners can cancel the shot before any ammo is spent or any cooldown is set. The
            // event carries the ammo count from before the shot.
            Bukkit.getPluginManager().callEvent(shootEvent);
            if (shootEvent.isCancelled()) return;

            // Fire logic
            fireWeapon(p, item, gun, ammo, state);
        }
    }

    /**
     * Takes one item from the held stack and launches a snowball tagged with the same grenade
     * type. That tag is what onProjectileHit reads, so untagged snowballs are ignored there. A
     * stack of 1 drops to 0, which empties the hand.
     */
    private void throwGrenade(Player p, ItemStack item, String type) {
        item.setAmount(item.getAmount() - 1);
        Snowball grenade = p.launchProjectile(Snowball.class);
        grenade.getPersistentDataContainer().set(plugin.grenadeKey, PersistentDataType.STRING, type);
        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.0f);
    }

    /**
     * Detonates only snowballs that carry a grenade tag. On a block hit the blast point moves one
     * block out along the struck face so the centre sits in open air: hitting the top of a block
     * at y 64 puts it at y 65. On an entity hit, the snowball's own position is used.
     */
    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Snowball)) return;
        Snowball snow = (Snowball) event.getEntity();
        PersistentDataContainer data = snow.getPersistentDataContainer();
        if (!data.has(plugin.grenadeKey, PersistentDataType.STRING)) return;

        String type = data.get(plugin.grenadeKey, PersistentDataType.STRING);
        if (type == null) return;

        // Explosion loc
        Location loc = event.getHitBlock() != null ? event.getHitBlock().getLocation().add(event.getHitBlockFace().getDirection()) : event.getEntity().getLocation();
        
        // Any shooter that is not a player leaves thrower null, which skips every region check and
        // gives frag damage no attributed source.
        Player thrower = (snow.getShooter() instanceof Player) ? (Player) snow.getShooter() : null;
        // The region check uses the detonation point. A refused blast has no effect at all, not
        // even particles.
        if (thrower != null && !plugin.getRegionSupport().canShootOrDamage(thrower, loc)) {
            thrower.sendMessage(ChatColor.RED + "Your grenade detonated inside a safe zone. No effects applied.");
            return;
        }

        detonateGrenade(thrower, loc, type);
    }

    /**
     * Dispatches on the type string, ignoring case; unknown types do nothing. FRAG deals damage
     * with linear falloff, FLASH applies status effects and SMOKE runs a repeating particle task.
     * Each per-entity effect is skipped where the thrower may not damage that entity's location.
     */
    private void detonateGrenade(Player thrower, Location loc, String type) {
        if (type.equalsIgnoreCase("FRAG")) {
            loc.getWorld().spawnParticle(Particle.EXPLOSION_LARGE, loc, 5, 1.0, 1.0, 1.0, 0.1);
            loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.9f);
            // Glass within 5 blocks is broken, each block region-checked against the thrower.
            breakWindowsInRadius(thrower, loc, 5.0, this.plugin);
            
            // Damage entities in 6 block radius
            for (Entity entity : loc.getWorld().getNearbyEntities(loc, 6.0, 6.0, 6.0)) {
                // Armor stands, including the floating damage indicators, are never hurt. The
                // thrower is not excluded.
                if (entity instanceof LivingEntity && !(entity instanceof ArmorStand)) {
                    LivingEntity liv = (LivingEntity) entity;
                    if (thrower != null && !plugin.getRegionSupport().canShootOrDamage(thrower, liv.getLocation())) continue;
                    
                    double dist = liv.getLocation().distance(loc);
                    // Damage falls linearly from 16 at the centre to 0 at 6 blocks. At 3 blocks
                    // the factor is 0.5, giving 8; at 5.7 blocks it is 0.05, giving 0.8. The box
                    // query reaches corners further out than 6 blocks, and clamping the factor at
                    // zero covers those.
                    double factor = 1.0 - (dist / 6.0);
                    if (factor < 0) factor = 0;
                    double dmg = 16.0 * factor; // Max 16 damage
                    // Hits of 0.5 or less are dropped, so anything beyond about 5.81 blocks takes
                    // nothing (16 × factor ≤ 0.5 once factor ≤ 0.03125).
                    if (dmg > 0.5) {
                        liv.damage(dmg, thrower);
                        // Clearing the invulnerability ticks lets another grenade or bullet in the
                        // same tick still land on this entity.
                        liv.setNoDamageTicks(0);
                    }
                }
            }
        } else if (type.equalsIgnoreCase("FLASH")) {
            loc.getWorld().spawnParticle(Particle.FLASH, loc, 3, 0.5, 0.5, 0.5, 0.0);
            loc.getWorld().spawnParticle(Particle.FIREWORKS_SPARK, loc, 30, 1.0, 1.0, 1.0, 0.3);
            loc.getWorld().playSound(loc, Sound.ENTITY_FIREWORK_ROCKET_LARGE_BLAST, 2.0f, 2.0f);
            loc.getWorld().playSound(loc, Sound.BLOCK_ANVIL_LAND, 1.2f, 2.0f);
            
            // Flash uses a larger 8-block box with no distance check, so every living entity in
            // the cube is affected unless its location is protected from the thrower.
            for (Entity entity : loc.getWorld().getNearbyEntities(loc, 8.0, 8.0, 8.0)) {
                if (entity instanceof LivingEntity && !(entity instanceof ArmorStand)) {
                    LivingEntity liv = (LivingEntity) entity;
                    if (thrower != null && !plugin.getRegionSupport().canShootOrDamage(thrower, liv.getLocation())) continue;
                    
                    // Each effect lasts 120 ticks (6 seconds). Amplifiers count from zero, so
                    // these are Blindness II, Slowness IV and Weakness II.
                    liv.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 120, 1, false, true));
                    liv.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 120, 3, false, true));
                    liv.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 120, 1, false, true));
                }
            }
        } else if (type.equalsIgnoreCase("SMOKE")) {
            loc.getWorld().playSound(loc, Sound.ENTITY_CAT_HISS, 1.0f, 0.5f);
            loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 1.2f, 0.8f);
            
            // Runs every 5 ticks, starting at once. runs counts task runs, not game ticks, so 61
            // emitting runs span about 300 game ticks (15 seconds) before the 62nd run cancels the
            // task.
            new BukkitRunnable() {
                int runs = 0;

                @Override
                public void run() {
                    if (runs > 60) {
                        cancel();
                        return;
                    }
                    
                    // Spawn smoke particles at random points within a 3.5 block radius sphere
                    if (runs % 10 == 0) {
                        // Every tenth run, that is every 50 game ticks, a quieter hiss repeats.
                        loc.getWorld().playSound(loc, Sound.BLOCK_FIRE_EXTINGUISH, 0.4f, 0.6f);
                    }

                    // Twelve puffs per run, placed at spherical coordinates with a uniform radius
                    // up to 3.5 and lifted 0.5 blocks. A uniform radius puts more puffs near the
                    // centre than near the edge.
                    for (int i = 0; i < 12; i++) {
                        double theta = random.nextDouble() * 2 * Math.PI;
                        double phi = random.nextDouble() * Math.PI;
                        double r = random.nextDouble() * 3.5;
                        double x = r * Math.sin(phi) * Math.cos(theta);
                        double y = r * Math.sin(phi) * Math.sin(theta);
                        double z = r * Math.cos(phi);
                        
                        // The clone is required: add changes a Location in place, and loc is
                        // shared by every run of the task.
                        loc.getWorld().spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, loc.clone().add(x, y + 0.5, z), 1, 0, 0, 0, 0.01);
                    }
                    runs++;
                }
            }.runTaskTimer(plugin, 0L, 5L);
        }
    }

    /**
     * Turns ADS on or off. Each direction fires a cancellable event first and does nothing if it
     * is cancelled. Snipers, recognised by their category or by an id containing sniper, also put
     * on a pumpkin helmet and get a stronger hidden slowness than other guns.
     */
    private void toggleAds(Player p, GunType gun, PlayerState state) {
        boolean isSniper = gun.getItemCategory().equalsIgnoreCase("sniper") || gun.getId().toLowerCase().contains("sniper");
        
        if (!state.isAds()) {
            // Toggle on ADS
            GunADSStartEvent adsEvent = new GunADSStartEvent(p, gun);
            Bukkit.getPluginManager().callEvent(adsEvent);
            if (adsEvent.isCancelled()) return;

            state.setAds(true);
            p.setWalkSpeed((float) gun.getAdsWalkSpeed());

            if (isSniper) {
                // Save existing helmet
                if (!state.hasSavedHelmet()) {
                    // The real helmet is saved only when nothing is saved yet. Entering ADS again
                    // while a scope is still worn therefore never replaces the saved helmet with
                    // the scope itself.
                    state.setSavedHelmetItem(p.getInventory().getHelmet());
                }
                // Give Sniper scope helmet
                ItemStack scopeHelmet = new ItemStack(Material.CARVED_PUMPKIN);
                ItemMeta meta = scopeHelmet.getItemMeta();
                if (meta != null) {
                    // onDrop recognises the scope by a display name containing Sniper Scope, so
                    // this name and that check must stay in step.
                    meta.setDisplayName("§b§lSniper Scope");
                    scopeHelmet.setItemMeta(meta);
                }
                p.getInventory().setHelmet(scopeHelmet);

                // Zoom using a potion effect
                try {
                    // Any exception from playing the sound is swallowed, so the scope still
                    // engages.
                    p.playSound(p.getLocation(), Sound.ITEM_SPYGLASS_USE, 1.0f, 1.0f);
                } catch (Exception ignored) {}
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.AQUA + "🎯 SNIPER SCOPE: ENGAGED"));
                // Amplifier 6 with a duration of 1000000 ticks acts as a zoom that lasts until
                // turnOffAds removes Slowness. The three false flags hide the ambient look, the
                // particles and the icon.
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 1000000, 6, false, false, false));
            } else {
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.GRAY + "ADS: ON"));
                // Non-sniper ADS uses amplifier 2, a milder zoom with the same hidden flags.
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 1000000, 2, false, false, false));
            }
        } else {
            // Toggle off ADS
            GunADSEndEvent adsEndEvent = new GunADSEndEvent(p, gun);
            Bukkit.getPluginManager().callEvent(adsEndEvent);
            if (adsEndEvent.isCancelled()) return;

            // turnOffAds does the actual restore; the swap, drop and quit handlers share it.
            turnOffAds(p, state);
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.GRAY + "ADS: OFF"));
        }
    }

    /**
     * Undoes ADS when either flag is set, so a saved helmet is restored even if the ADS flag was
     * already cleared. Walk speed goes back to the fixed value 0.2, the game default, and Slowness
     * is removed whatever its source.
     */
    public static void turnOffAds(Player p, PlayerState state) {
        if (state.isAds() || state.hasSavedHelmet()) {
            state.setAds(false);
            p.setWalkSpeed(0.2f);
            p.removePotionEffect(PotionEffectType.SLOW);
            if (state.hasSavedHelmet()) {
                p.getInventory().setHelmet(state.getSavedHelmetItem());
                // Clearing after the restore means a second call finds nothing left to restore.
                state.clearSavedHelmet();
                try {
                    p.playSound(p.getLocation(), Sound.ITEM_SPYGLASS_STOP_USING, 1.0f, 1.0f);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Spends one round per trigger pull, however many pellets there are, and sets the cooldown.
     * Each pellet is then traced on its own through glass and, with PHASE ammo, through one wall.
     * Hits pass pvp, team and region filters, modifier effects and two cancellable events before
     * damage is applied. Recoil and the fire sound follow once, after all pellets.
     */
    private void fireWeapon(Player p, ItemStack item, GunType gun, int currentAmmo, PlayerState state) {
        int newAmmo = currentAmmo - 1;
        
        // Decrease Ammo and update itemstack
        ItemMeta meta = item.getItemMeta();
        // The modifier is read from the same meta that is written next, so it is whatever the last
        // reload loaded; null means plain ammo.
        String modifier = meta.getPersistentDataContainer().get(plugin.gunModifierKey, PersistentDataType.STRING);
        meta.getPersistentDataContainer().set(plugin.ammoKey, PersistentDataType.INTEGER, newAmmo);
        item.setItemMeta(meta);

        // Notify ammo
        String modLabel = "";
        if (modifier != null) {
            if (modifier.equalsIgnoreCase("FLAMING")) modLabel = " §c(Incendiary)";
            else if (modifier.equalsIgnoreCase("ARMOR_PIERCING")) modLabel = " §8(Armor Piercing)";
            else if (modifier.equalsIgnoreCase("SHOCK")) modLabel = " §e(Shock)";
            else if (modifier.equalsIgnoreCase("GLOWING")) modLabel = " §a(Glowing)";
            else if (modifier.equalsIgnoreCase("PHASE")) modLabel = " §d(Phase)";
        }
        // E.g. 29 rounds left in a 30-round FLAMING magazine shows Ammo: 29 / 30 (Incendiary). The
        // cooldown set next is 1000 / fireRate ms, so 4 shots per second gives 250 ms between
        // shots.
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.GOLD + "Ammo: " + newAmmo + " / " + gun.getMagSize() + modLabel));

        // Fire cooldown from fire rate (shots per second)
        state.setNextFireTime(System.currentTimeMillis() + (long)(1000.0 / gun.getFireRate()));

        // Calculate raycast for pellet shotgun count
        for (int i = 0; i < gun.getPelletCount(); i++) {
            // Add spread
            Vector direction = p.getEyeLocation().getDirection();
            // Spread adds a random offset to each axis between −spread/2 and +spread/2, then
            // renormalises; with spread 0.1 each component shifts by up to 0.05. getDirection
            // returns a new vector for each pellet, so changing it here affects only this pellet.
            if (gun.getSpread() > 0) {
                Vector spreadVec = new Vector(
                        (random.nextDouble() - 0.5) * gun.getSpread(),
                        (random.nextDouble() - 0.5) * gun.getSpread(),
                        (random.nextDouble() - 0.5) * gun.getSpread()
                );
                direction.add(spreadVec).normalize();
            }

            // Ray Trace Bullet Path (shoots through up to 10 glass blocks)
            Location rayOrigin = p.getEyeLocation();
            // glassPassed counts glass blocks passed. The loop allows at most ten, and
            // distRemaining shrinks with each one.
            Vector rayDir = direction.clone();
            double distRemaining = gun.getMaxRange();
            RayTraceResult result = null;
            int glassPassed = 0;

            // Each pass traces from rayOrigin for the distance left. The 0.1 ray size makes
            // entities slightly easier to hit, the filter skips the shooter, non-living entities
            // and the bodies of the dead, and fluids are ignored. The loop ends on a miss or on
            // the first hit that is not breakable glass.
            while (distRemaining > 0 && glassPassed < 10) {
                // Find nearest hit (Block or Entity) halting at glass to allow piercing
                result = p.getWorld().rayTrace(
                        rayOrigin,
                        rayDir,
                        distRemaining,
                        FluidCollisionMode.NEVER,
                        false,
                        0.1,
                        entity -> entity != p && entity instanceof LivingEntity && !entity.isDead()
                );

                // Handle Phase Modifier (if it hits a block, continue the trace 1.25 blocks past it)
                if (modifier != null && modifier.equalsIgnoreCase("PHASE") && result != null && result.getHitBlock() != null) {
                    // A PHASE pellet that hits a block starts again 1.25 blocks further along its
                    // path, with range measured from the eye. For a 50-block gun hitting a wall 20
                    // blocks out, the second trace starts at 21.25 and covers 28.75. If it finds
                    // nothing, result becomes null and the pellet counts as a miss; if no range is
                    // left, the wall hit stands.
                    Vector hitPos = result.getHitPosition();
                    Vector afterBlock = hitPos.clone().add(rayDir.clone().multiply(1.25)); // 1.25 blocks past the wall
                    double distTravelled = hitPos.distance(p.getEyeLocation().toVector());
                    double newDistRemaining = gun.getMaxRange() - distTravelled - 1.25;

                    if (newDistRemaining > 0) {
                        // Perform a secondary trace from afterBlock to look for entities
                        RayTraceResult secondHit = p.getWorld().rayTrace(
                                afterBlock.toLocation(p.getWorld()),
                                rayDir,
                                newDistRemaining,
                                FluidCollisionMode.NEVER,
                                false,
                                0.1,
                                entity -> entity != p && entity instanceof LivingEntity && !entity.isDead()
                        );

                        // Particle and sound in origin and final position to show the phase teleport
                        p.getWorld().spawnParticle(Particle.PORTAL, hitPos.toLocation(p.getWorld()), 15, 0.1, 0.1, 0.1, 0.1);
                        p.getWorld().spawnParticle(Particle.PORTAL, afterBlock.toLocation(p.getWorld()), 15, 0.1, 0.1, 0.1, 0.1);
                        try { p.getWorld().playSound(hitPos.toLocation(p.getWorld()), Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 1.5f); } catch (Exception ignored) {}

                        if (secondHit != null) {
                            result = secondHit;
                        } else {
                            result = null;
                        }
                    }
                }

                // Glass hit directly, or found by the PHASE trace, is broken and passed through.
                // Glass in a protected region stops the pellet like any other block.
                boolean hitsGlass = (result != null && result.getHitBlock() != null && isWindowBlock(result.getHitBlock()));
                if (hitsGlass) {
                    Block glass = result.getHitBlock();
                    if (plugin.getRegionSupport().canShootOrDamage(p, glass.getLocation())) {
                        breakWindow(glass);
                        glassPassed++;

                        // Continue ray trace from the glass block location
                        Vector glassPos = result.getHitPosition();
                        double distTravelled = glassPos.distance(rayOrigin.toVector());
                        // The origin moves 0.15 past the hit point so the next trace starts clear
                        // of the broken block. E.g. 50 blocks of range with glass 10 blocks out
                        // leaves 39.85.
                        distRemaining -= (distTravelled + 0.15);

                        rayOrigin = glassPos.clone().add(rayDir.clone().multiply(0.15)).toLocation(p.getWorld());
                        continue;
                    }
                }
                // Reached on a miss, a solid block, an entity or protected glass.
                break;
            }

            // A non-null result is either an entity hit or a block hit; a block hit only draws a
            // tracer.
            if (result != null) {
                // Bullet hit!
                double hitDist = result.getHitPosition().distance(p.getEyeLocation().toVector());
                
                // Falloff damage calculation
                double dmg = gun.getDamage();
                // Falloff runs from full damage at the eye down to minDamage at max range. With
                // damage 10, minDamage 4, range 50 and a hit at 25 blocks, the factor is 0.5 and
                // the damage is 4 + 6 × 0.5 = 7. With falloff off, the flat damage applies at
                // every range.
                boolean falloffEnabled = plugin.getConfig().getBoolean("settings.damageFalloffEnabled", true);
                if (falloffEnabled) {
                    double factor = 1 - (hitDist / gun.getMaxRange());
                    if (factor < 0) factor = 0;
                    dmg = gun.getMinDamage() + (gun.getDamage() - gun.getMinDamage()) * factor;
                }

                if (result.getHitEntity() != null) {
                    // The cast holds because the ray trace filter only lets LivingEntity through.
                    LivingEntity target = (LivingEntity) result.getHitEntity();
                    
                    // Safe-zone & PvP settings check
                    if (plugin.getConfig().getBoolean("settings.pvpOnly", false) && !(target instanceof Player)) {
                        // continue skips the rest of this pellet, its tracer included, and moves
                        // on to the next pellet.
                        continue;
                    }

                    // Check Team / Friendly Fire
                    if (!plugin.getConfig().getBoolean("settings.friendlyFire", true) && target instanceof Player) {
                        Player targetP = (Player) target;
                        // Each player's team is looked up on that player's own scoreboard. A hit
                        // is blocked only when both have a team and the teams are equal, and the
                        // shooter gets the message once per blocked pellet.
                        org.bukkit.scoreboard.Team shooterTeam = p.getScoreboard().getEntryTeam(p.getName());
                        org.bukkit.scoreboard.Team targetTeam = targetP.getScoreboard().getEntryTeam(targetP.getName());
                        if (shooterTeam != null && targetTeam != null && shooterTeam.equals(targetTeam)) {
                            p.sendMessage(ChatColor.RED + "Friendly fire is disabled!");
                            continue;
                        }
                    }

                    if (!plugin.getRegionSupport().canShootOrDamage(p, target.getLocation())) {
                        p.sendMessage(ChatColor.RED + "You cannot shoot entities inside this safe zone!");
                        continue;
                    }

                    boolean isHeadshot = result.getHitPosition().getY() > (target.getLocation().getY() + target.getEyeHeight() - 0.4);
                    double finalDmg = isHeadshot ? dmg * gun.getHeadshotMultiplier() : dmg;

                    // Apply item modifier custom effects on target
                    if (modifier != null) {
                        if (modifier.equalsIgnoreCase("FLAMING")) {
                            target.setFireTicks(80); // 4 seconds
                            target.getWorld().spawnParticle(Particle.FLAME, target.getLocation().add(0, 1, 0), 10, 0.3, 0.5, 0.3, 0.05);
                        } else if (modifier.equalsIgnoreCase("ARMOR_PIERCING")) {
                            if (target instanceof Player) {
                                Player pVictim = (Player) target;
                                if (pVictim.isBlocking()) {
                                    try {
                                        pVictim.clearActiveItem();
                                        pVictim.setCooldown(Material.SHIELD, 40); // 2 seconds cooldown
                                    } catch (Exception ignored) {}
                                }
                            }
                            // The mark is read by onEntityDamageByEntity during the target.damage
                            // call below, which zeroes the blocking reduction and removes the
                            // mark, so it has to be set before that call.
                            try {
                                target.setMetadata("ap_bullet", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
                            } catch (Exception ignored) {}
                            
                            // A missing armor attribute throws inside the try and leaves armor at
                            // 0. The 1.3× bonus therefore applies only to targets with some armor;
                            // e.g. 10 damage becomes 13.
                            double entityArmor = 0;
                            try {
                                entityArmor = target.getAttribute(Attribute.GENERIC_ARMOR).getValue();
                            } catch (Exception ignored) {}
                            
                            if (entityArmor > 0) {
                                finalDmg *= 1.3;
                            }
                            target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.1);
                        } else if (modifier.equalsIgnoreCase("SHOCK")) {
                            try {
                                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW, 40, 2, false, true));
                                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 40, 0, false, true));
                            } catch (Exception ignored) {}
                            try {
                                target.getWorld().playSound(target.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.8f, 1.8f);
                            } catch (Exception ignored) {}
                            try {
                                // If ELECTRIC_SPARK cannot be spawned, the catch spawns CRIT_MAGIC
                                // instead.
                                target.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, target.getLocation().add(0, 1, 0), 12, 0.3, 0.5, 0.3, 0.1);
                            } catch (Exception ignored) {
                                target.getWorld().spawnParticle(Particle.CRIT_MAGIC, target.getLocation().add(0, 1, 0), 12, 0.3, 0.5, 0.3, 0.1);
                            }
                        } else if (modifier.equalsIgnoreCase("GLOWING")) {
                            try {
                                // 100 ticks is 5 seconds of glowing.
                                target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 100, 0, false, true));
                            } catch (Exception ignored) {}
                            try {
                                target.getWorld().spawnParticle(Particle.GLOW, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.05);
                            } catch (Exception ignored) {
                                target.getWorld().spawnParticle(Particle.REDSTONE, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.05);
                            }
                        } else if (modifier.equalsIgnoreCase("PHASE")) {
                            target.getWorld().spawnParticle(Particle.PORTAL, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.1);
                        }
                    }

                    // Trigger GunHitEvent
                    GunHitEvent hitEvent = new GunHitEvent(p, target, gun, finalDmg, isHeadshot);
                    // Listeners may cancel the hit or change its damage. The headshot event then
                    // gets the damage as the hit event left it, so the order of the two events
                    // decides which change the other sees.
                    Bukkit.getPluginManager().callEvent(hitEvent);
                    // A cancelled hit deals no damage, so an armour-piercing mark set above is
                    // taken off again rather than left for a later, unrelated hit.
                    if (hitEvent.isCancelled()) {
                        target.removeMetadata("ap_bullet", plugin);
                        continue;
                    }

                    finalDmg = hitEvent.getDamage();

                    // Trigger Headshot Event
                    if (isHeadshot) {
                        GunHeadshotEvent hsEvent = new GunHeadshotEvent(p, target, gun, finalDmg);
                        Bukkit.getPluginManager().callEvent(hsEvent);
                        if (hsEvent.isCancelled()) {
                            target.removeMetadata("ap_bullet", plugin);
                            continue;
                        }
                        finalDmg = hsEvent.getDamage();
                    }

                    // Apply damage
                    boolean wasAlive = !target.isDead() && target.getHealth() > 0;
                    target.damage(finalDmg, p);
                    target.setNoDamageTicks(0); // Allow multi-pellet shots

                    // Check if killed
                    if (wasAlive && (target.isDead() || target.getHealth() <= 0)) {
                        // Fires when this pellet took the target from alive to dead or zero
                        // health, so a later pellet on the body counts no second kill; whether
                        // it is cancelled is never read.
                        GunKillEvent killEvent = new GunKillEvent(p, target, gun);
                        Bukkit.getPluginManager().callEvent(killEvent);
                    }

                    // Spawn Floating Damage Indicator
                    spawnDamageIndicator(result.getHitPosition().toLocation(p.getWorld()), finalDmg, isHeadshot);
                }

                // Spawn tracer
                String particleToUse = gun.getTracerParticle();
                // The modifier replaces the gun's tracer particle; the same mapping is repeated
                // for misses.
                if (modifier != null) {
                    if (modifier.equalsIgnoreCase("FLAMING")) particleToUse = "FLAME";
                    else if (modifier.equalsIgnoreCase("ARMOR_PIERCING")) particleToUse = "CRIT";
                    else if (modifier.equalsIgnoreCase("SHOCK")) particleToUse = "ELECTRIC_SPARK";
                    else if (modifier.equalsIgnoreCase("GLOWING")) particleToUse = "GLOW";
                    else if (modifier.equalsIgnoreCase("PHASE")) particleToUse = "PORTAL";
                }
                // The hit tracer ends at the hit point, whether that is an entity or a block.
                spawnTracer(p.getEyeLocation(), result.getHitPosition().toLocation(p.getWorld()), particleToUse);
            } else {
                // miss tracer
                String particleToUse = gun.getTracerParticle();
                if (modifier != null) {
                    if (modifier.equalsIgnoreCase("FLAMING")) particleToUse = "FLAME";
                    else if (modifier.equalsIgnoreCase("ARMOR_PIERCING")) particleToUse = "CRIT";
                    else if (modifier.equalsIgnoreCase("SHOCK")) particleToUse = "ELECTRIC_SPARK";
                    else if (modifier.equalsIgnoreCase("GLOWING")) particleToUse = "GLOW";
                    else if (modifier.equalsIgnoreCase("PHASE")) particleToUse = "PORTAL";
                }
                // The miss tracer runs the full max range along this pellet's spread direction.
                // multiply changes direction in place, and direction is not used again afterwards.
                Location endLoc = p.getEyeLocation().add(direction.multiply(gun.getMaxRange()));
                spawnTracer(p.getEyeLocation(), endLoc, particleToUse);
            }
        }

        // Visual/Recoil
        double vRecoil = gun.getVerticalRecoil();
        double hRecoil = gun.getHorizontalRecoil();
        // Horizontal recoil kicks left or right at random by a fixed amount. Vertical recoil
        // lowers pitch, which tilts the view up: pitch 10 with 2 degrees of recoil becomes 8.
        double dyaw = (ThreadLocalRandom.current().nextBoolean() ? 1 : -1) * hRecoil;
        Location loc = p.getLocation();
        float newYaw = (float) (loc.getYaw() + dyaw);
        float newPitch = (float) (loc.getPitch() - vRecoil);
        // Clamped to the valid pitch range for the setRotation fallback.
        if (newPitch < -90) newPitch = -90; if (newPitch > 90) newPitch = 90;

        // Prefer a relative teleport (looked up by reflection) so recoil does not reset movement
        boolean teleported = false;
        // Looks up the relative teleport flag type. If the nested Relative type exists, its
        // constants are X, Y, Z, YAW and PITCH. Otherwise the flag enum nested in Player is used
        // for both variables, whose constants carry a RELATIVE_ prefix, and is1_21 comes out
        // false.
        try {
            @SuppressWarnings({"rawtypes", "unchecked"})
            Class flagClass1_20 = null;
            @SuppressWarnings({"rawtypes", "unchecked"})
            Class flagClass1_21 = null;
            try {
                flagClass1_20 = Class.forName("io.papermc.paper.entity.TeleportFlag");
                flagClass1_21 = Class.forName("io.papermc.paper.entity.TeleportFlag$Relative");
            } catch (ClassNotFoundException ignored) {
                try {
                    flagClass1_20 = Class.forName("org.bukkit.entity.Player$TeleportFlag");
                    flagClass1_21 = flagClass1_20;
                } catch (ClassNotFoundException ignored2) {}
            }

            if (flagClass1_20 != null && flagClass1_21 != null) {
                boolean is1_21 = (flagClass1_21 != flagClass1_20);
                @SuppressWarnings({"rawtypes", "unchecked"})
                Enum relX = Enum.valueOf(flagClass1_21, is1_21 ? "X" : "RELATIVE_X");
                @SuppressWarnings({"rawtypes", "unchecked"})
                Enum relY = Enum.valueOf(flagClass1_21, is1_21 ? "Y" : "RELATIVE_Y");
                @SuppressWarnings({"rawtypes", "unchecked"})
                Enum relZ = Enum.valueOf(flagClass1_21, is1_21 ? "Z" : "RELATIVE_Z");
                @SuppressWarnings({"rawtypes", "unchecked"})
                Enum relYaw = Enum.valueOf(flagClass1_21, is1_21 ? "YAW" : "RELATIVE_YAW");
                @SuppressWarnings({"rawtypes", "unchecked"})
                Enum relPitch = Enum.valueOf(flagClass1_21, is1_21 ? "PITCH" : "RELATIVE_PITCH");

                // The array's component type is flagClass1_20, so its class matches the array
                // parameter of the teleport overload looked up next.
                Object flags = java.lang.reflect.Array.newInstance(flagClass1_20, 5);
                java.lang.reflect.Array.set(flags, 0, relX);
                java.lang.reflect.Array.set(flags, 1, relY);
                java.lang.reflect.Array.set(flags, 2, relZ);
                java.lang.reflect.Array.set(flags, 3, relYaw);
                java.lang.reflect.Array.set(flags, 4, relPitch);

                Method teleportWithFlags = Player.class.getMethod("teleport", Location.class, PlayerTeleportEvent.TeleportCause.class, flags.getClass());
                // With all five flags relative, a zero offset keeps the position and only adds the
                // recoil to yaw and pitch, leaving the player's movement alone.
                Location deltaLoc = new Location(p.getWorld(), 0, 0, 0, (float) dyaw, (float) -vRecoil);
                teleportWithFlags.invoke(p, deltaLoc, PlayerTeleportEvent.TeleportCause.PLUGIN, flags);
                teleported = true;
            }
        } catch (Exception ignored) {}

        // Any reflection failure, including a missing class, constant or method, ends in an
        // absolute setRotation with the clamped angles.
        if (!teleported) {
            p.setRotation(newYaw, newPitch);
        }

        // Play fire sound
        try {
            // Fire sound names must match a Sound constant exactly; an unknown name plays nothing.
            Sound s = Sound.valueOf(gun.getFireSound());
            p.getWorld().playSound(p.getLocation(), s, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}
    }

    private void showHitMarker(Player p, boolean headshot) {
        String marker = headshot ? ChatColor.GOLD + "✕" : ChatColor.WHITE + "✕";
        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(marker));
        p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.45f, headshot ? 1.8f : 1.35f);
    }

    /**
     * Places one particle per block along the straight line, from the start up to the last whole
     * block of the distance: 12.3 blocks gives 13 particles, at 0 through 12. Unknown particle
     * names fall back to CRIT.
     */
    private void spawnTracer(Location start, Location end, String particleName) {
        Particle part;
        try {
            part = Particle.valueOf(particleName.toUpperCase());
        } catch (Exception e) {
            part = Particle.CRIT;
        }
        double dist = start.distance(end);
        Vector vec = end.toVector().subtract(start.toVector()).normalize();
        for (double i = 0; i <= dist; i += 1.0) {
            Location pLoc = start.clone().add(vec.clone().multiply(i));
            start.getWorld().spawnParticle(part, pLoc, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Shows damage as the name of a small, invisible marker armor stand half a block above the
     * hit, rising 0.03 per tick. The task moves it 41 times, about 1.23 blocks in all, and removes
     * it on the next run, about two seconds later. E.g. 7 damage reads -7.0 in red, and a headshot
     * reads -10.5 (Headshot) in bold gold.
     */
    private void spawnDamageIndicator(Location loc, double dmg, boolean headshot) {
        ArmorStand stand = (ArmorStand) loc.getWorld().spawnEntity(loc.clone().add(0, 0.5, 0), EntityType.ARMOR_STAND);
        stand.setInvisible(true);
        stand.setInvulnerable(true);
        // Marker status gives the stand no hitbox, so tracers and later shots pass through it.
        stand.setMarker(true);
        stand.setSmall(true);
        stand.setCustomNameVisible(true);
        stand.setGravity(false);

        String name = (headshot ? ChatColor.GOLD.toString() + ChatColor.BOLD : ChatColor.RED.toString()) + "-" + df.format(dmg);
        if (headshot) name += " (Headshot)";
        stand.setCustomName(name);

        BukkitRunnable animTask = new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (ticks > 40) { // 2 seconds
                    stand.remove();
                    cancel();
                    return;
                }
                Location rise = stand.getLocation().add(0, 0.03, 0);
                stand.teleport(rise);
                ticks++;
            }
        };
        animTask.runTaskTimer(plugin, 0, 1);
    }

    /**
     * Checks for matching ammo when the reload begins. After reloadSpeed seconds, turned into
     * ticks (2.5 s gives 50 ticks), it searches the inventory again, uses one ammo item and fills
     * the magazine to magSize. Swapping, dropping or taking damage in the meantime clears the
     * reloading flag, and the delayed task then does nothing.
     */
    public void startReload(Player p, ItemStack item, GunType gun, PlayerState state) {
        GunReloadEvent reloadEvent = new GunReloadEvent(p, gun, item);
        Bukkit.getPluginManager().callEvent(reloadEvent);
        // Cancelled before any state changes, so a cancelled reload leaves ADS and the flag
        // untouched.
        if (reloadEvent.isCancelled()) return;

        // Check if ammo exists in inventory
        Material ammoMat;
        try {
            // An unknown or null ammo item name falls back to PAPER.
            ammoMat = Material.valueOf(gun.getAmmoItem().toUpperCase());
        } catch (Exception e) {
            ammoMat = Material.PAPER;
        }

        ItemStack ammoItemStack = null;
        String loadedModifier = null;
        // Ammo must have the right material and an ammo type equal to the gun's, ignoring case.
        // The first such stack wins, and its modifier is kept for the delayed task.
        for (ItemStack stack : p.getInventory().getContents()) {
            if (stack != null && stack.getType() == ammoMat && stack.hasItemMeta()) {
                PersistentDataContainer aData = stack.getItemMeta().getPersistentDataContainer();
                if (aData.has(plugin.ammoTypeKey, PersistentDataType.STRING)) {
                    String aType = aData.get(plugin.ammoTypeKey, PersistentDataType.STRING);
                    if (gun.getAmmoType().equalsIgnoreCase(aType)) {
                        ammoItemStack = stack;
                        loadedModifier = aData.get(plugin.ammoModifierKey, PersistentDataType.STRING);
                        break;
                    }
                }
            }
        }

        // Creative check
        boolean isCreative = (p.getGameMode() == org.bukkit.GameMode.CREATIVE);
        // Creative players with this setting on can reload with no ammo at all and never use any
        // up.
        boolean infCrAmmo = plugin.getConfig().getBoolean("settings.infiniteAmmoInCreative", true);

        if (ammoItemStack == null && !(isCreative && infCrAmmo)) {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.RED + "You don't have any remaining " + gun.getAmmoType() + "."));
            return;
        }

        final String finalLoadedModifier = loadedModifier;

        state.setReloading(true);
        final int reloadStart = state.nextReloadStart();
        // Leaving ADS goes through toggleAds, so a cancelled GunADSEndEvent keeps the player
        // scoped during the reload.
        if (state.isAds()) {
            toggleAds(p, gun, state);
        }

        p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.YELLOW + "Reloading..."));
        try {
            Sound s = Sound.valueOf(gun.getReloadSound());
            p.getWorld().playSound(p.getLocation(), s, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}

        new BukkitRunnable() {
            @Override
            public void run() {
                // The reload was cancelled meanwhile, or cancelled and a newer one begun.
                if (!state.isReloading() || state.getReloadStarts() != reloadStart) return;
                state.setReloading(false);

                // Resolved again, and the inventory searched again, because the inventory can
                // change during the delay.
                Material ammoMat;
                try {
                    ammoMat = Material.valueOf(gun.getAmmoItem().toUpperCase());
                } catch (Exception e) {
                    ammoMat = Material.PAPER;
                }

                // Prefer ammo whose modifier matches the one found when the reload started
                ItemStack matchingAmmo = null;
                // The first pass looks for ammo with the same modifier as the stack found when the
                // reload started, counting two nulls as a match.
                for (ItemStack stack : p.getInventory().getContents()) {
                    if (stack != null && stack.getType() == ammoMat && stack.hasItemMeta()) {
                        PersistentDataContainer aData = stack.getItemMeta().getPersistentDataContainer();
                        if (aData.has(plugin.ammoTypeKey, PersistentDataType.STRING)) {
                            String aType = aData.get(plugin.ammoTypeKey, PersistentDataType.STRING);
                            if (gun.getAmmoType().equalsIgnoreCase(aType)) {
                                String sMod = aData.get(plugin.ammoModifierKey, PersistentDataType.STRING);
                                boolean modMatches = (finalLoadedModifier == null && sMod == null) || (finalLoadedModifier != null && finalLoadedModifier.equals(sMod));
                                if (modMatches) {
                                    matchingAmmo = stack;
                                    break;
                                }
                            }
                        }
                    }
                }

                // If no modifier match is found, fall back to any matching ammo type
                if (matchingAmmo == null) {
                    // The second pass takes any stack of the right material and ammo type,
                    // whatever its modifier.
                    for (ItemStack stack : p.getInventory().getContents()) {
                        if (stack != null && stack.getType() == ammoMat && stack.hasItemMeta()) {
                            PersistentDataContainer aData = stack.getItemMeta().getPersistentDataContainer();
                            if (aData.has(plugin.ammoTypeKey, PersistentDataType.STRING)) {
                                String aType = aData.get(plugin.ammoTypeKey, PersistentDataType.STRING);
                                if (gun.getAmmoType().equalsIgnoreCase(aType)) {
                                    matchingAmmo = stack;
                                    break;
                                }
                            }
                        }
                    }
                }

                // isCreative is the value captured when the reload started, not the current game
                // mode.
                if (matchingAmmo == null && !(isCreative && infCrAmmo)) {
                    p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.RED + "Reload failed: Ammo missing."));
                    return;
                }

                String reloadedModifier = null;
                if (matchingAmmo != null) {
                    // The magazine takes the modifier of the ammo actually used up, which differs
                    // from the first one found when only the fallback pass matched.
                    reloadedModifier = matchingAmmo.getItemMeta().getPersistentDataContainer().get(plugin.ammoModifierKey, PersistentDataType.STRING);
                    // Subtract from stack
                    if (!(isCreative && infCrAmmo)) {
                        // One ammo item refills the whole magazine, however many rounds were left.
                        matchingAmmo.setAmount(matchingAmmo.getAmount() - 1);
                    }
                }

                // Update weapon meta Ammo
                ItemMeta m = item.getItemMeta();
                // Writes to the ItemStack captured when the reload started. Plain ammo removes any
                // stored modifier, so the following shots have none.
                m.getPersistentDataContainer().set(plugin.ammoKey, PersistentDataType.INTEGER, gun.getMagSize());
                if (reloadedModifier != null) {
                    m.getPersistentDataContainer().set(plugin.gunModifierKey, PersistentDataType.STRING, reloadedModifier);
                } else {
                    m.getPersistentDataContainer().remove(plugin.gunModifierKey);
                }
                item.setItemMeta(m);
                String modLabel = "";
                if (reloadedModifier != null) {
                    if (reloadedModifier.equalsIgnoreCase("FLAMING")) modLabel = " (Incendiary)";
                    else if (reloadedModifier.equalsIgnoreCase("ARMOR_PIERCING")) modLabel = " (Armor Piercing)";
                    else if (reloadedModifier.equalsIgnoreCase("SHOCK")) modLabel = " (Shock)";
                    else if (reloadedModifier.equalsIgnoreCase("GLOWING")) modLabel = " (Glowing)";
                    else if (reloadedModifier.equalsIgnoreCase("PHASE")) modLabel = " (Phase)";
                }
                p.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ChatColor.GREEN + "Reloaded!" + modLabel));
            }
        }.runTaskLater(plugin, (long)(gun.getReloadSpeed() * 20L));
    }

    /**
     * Any hotbar slot change cancels a reload and ends ADS, and drawing a gun delays its next shot
     * by drawSpeed seconds.
     */
    @EventHandler
    public void onSwap(PlayerItemHeldEvent event) {
        Player p = event.getPlayer();
        PlayerState state = plugin.getPlayerState(p);
        if (state.isReloading()) {
            state.setReloading(false);
            p.sendMessage(ChatColor.RED + "Reload cancelled.");
        }
        turnOffAds(p, state);

        ItemStack newItem = p.getInventory().getItem(event.getNewSlot());
        if (newItem != null && newItem.hasItemMeta()) {
            PersistentDataContainer data = newItem.getItemMeta().getPersistentDataContainer();
            if (data.has(plugin.gunIdKey, PersistentDataType.STRING)) {
                String gunId = data.get(plugin.gunIdKey, PersistentDataType.STRING);
                GunType gun = plugin.getGun(gunId);
                if (gun != null) {
                    syncGunVisuals(newItem, gun);
                    if (gun.getDrawSpeed() > 0) {
                        long drawDelayMs = (long)(gun.getDrawSpeed() * 1000.0);
                        // max keeps any longer cooldown still running. drawSpeed 0.75 puts the
                        // next shot at least 750 ms away and sets a 15-tick cooldown on the item's
                        // material, which shows in the hotbar and covers every item of that
                        // material.
                        state.setNextFireTime(Math.max(state.getNextFireTime(), System.currentTimeMillis() + drawDelayMs));
                        
                        int ticksDelay = (int)Math.round(gun.getDrawSpeed() * 20.0);
                        if (ticksDelay > 0) {
                            try {
                                p.setCooldown(newItem.getType(), ticksDelay);
                            } catch (Exception ignored) {}
                        }

                        // The draw sound is tried first as a Sound constant name, then as a
                        // lower-cased sound key string.
                        if (gun.getDrawSound() != null && !gun.getDrawSound().trim().isEmpty()) {
                            try {
                                Sound s = Sound.valueOf(gun.getDrawSound().trim().toUpperCase());
                                p.getWorld().playSound(p.getLocation(), s, 0.7f, 1.2f);
                            } catch (Exception ignored) {
                                try {
                                    p.getWorld().playSound(p.getLocation(), gun.getDrawSound().trim().toLowerCase(), 0.7f, 1.2f);
                                } catch (Exception ignored2) {}
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the scope helmet from being dropped and turns sneak plus drop on a gun into a manual
     * reload. Any other drop acts like a slot change and cancels reload and ADS.
     */
    @EventHandler
    public void onDrop(PlayerDropItemEvent event) {
        Player p = event.getPlayer();
        ItemStack dropped = event.getItemDrop().getItemStack();

        // Prevent dropping sniper scope helmet
        if (dropped != null && dropped.getType() == Material.CARVED_PUMPKIN && dropped.hasItemMeta()) {
            // Recognised by the pumpkin type together with the display name set in toggleAds.
            if (dropped.getItemMeta().hasDisplayName() && dropped.getItemMeta().getDisplayName().contains("Sniper Scope")) {
                event.setCancelled(true);
                return;
            }
        }

        // Manual reload when sneaking and pressing drop key (Q)
        if (dropped != null && dropped.hasItemMeta()) {
            PersistentDataContainer data = dropped.getItemMeta().getPersistentDataContainer();
            // Without sneaking, a gun falls through and drops normally, cancelling any reload and
            // ADS.
            if (data.has(plugin.gunIdKey, PersistentDataType.STRING) && p.isSneaking()) {
                event.setCancelled(true); // Prevent throwing the gun!
                String gunId = data.get(plugin.gunIdKey, PersistentDataType.STRING);
                GunType gun = plugin.getGun(gunId);
                if (gun != null) {
                    PlayerState state = plugin.getPlayerState(p);
                    if (!state.isReloading()) {
                        // Ammo is read from the dropped stack's data. E.g. 30 of 30 is refused, 12
                        // of 30 reloads only when partial reloads are allowed, and 0 always goes
                        // ahead.
                        int ammo = data.getOrDefault(plugin.ammoKey, PersistentDataType.INTEGER, 0);
                        if (ammo >= gun.getMagSize()) {
                            p.sendMessage(ChatColor.YELLOW + "Your magazine is already full!");
                            return;
                        }
                        if (ammo > 0 && !plugin.getConfig().getBoolean("settings.allowPartialReload", true)) {
                            p.sendMessage(ChatColor.RED + "Partial reloads are disabled! You must empty your magazine to reload.");
                            return;
                        }
                        // The cancelled drop gives the hand a copy of the dropped stack only
                        // after this event, so the reload starts on the next tick on the gun
                        // then held.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            ItemStack held = p.getInventory().getItemInMainHand();
                            if (held.isSimilar(dropped) && !state.isReloading()) startReload(p, held, gun, state);
                        });
                    }
                }
                // Returning here also skips the reload cancel below, so the reload being started is
                // not undone.
                return;
            }
        }

        PlayerState state = plugin.getPlayerState(p);
        if (state.isReloading()) {
            state.setReloading(false);
            p.sendMessage(ChatColor.RED + "Reload cancelled.");
        }
        turnOffAds(p, state);
    }

    /**
     * While scoped with a saved helmet, cancels clicks on armor slots, helmet slot 39, raw slot 5
     * and any pumpkin item. The scope therefore stays in place until turnOffAds swaps the saved
     * helmet back.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player p = (Player) event.getWhoClicked();
        PlayerState state = plugin.getPlayerState(p);
        
        // Prevent un-equipping or moving the Sniper Scope helmet while scoped
        if (state.isAds() && state.hasSavedHelmet()) {
            if (event.getSlotType() == org.bukkit.event.inventory.InventoryType.SlotType.ARMOR ||
                event.getSlot() == 39 || // Player helmet slot
                event.getRawSlot() == 5 || // Raw armor slot index
                (event.getCurrentItem() != null && event.getCurrentItem().getType() == Material.CARVED_PUMPKIN)) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * Restores the real helmet and ends ADS, so the player does not leave wearing the scope.
     */
    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        Player p = event.getPlayer();
        PlayerState state = plugin.getPlayerState(p);
        turnOffAds(p, state);
    }

    /**
     * Acts only when both ADS and a saved helmet are set, where turnOffAds needs either one. It
     * puts the saved helmet back and resets speed and Slowness without playing the sound.
     */
    @EventHandler
    public void onPlayerDeath(org.bukkit.event.entity.PlayerDeathEvent event) {
        Player p = event.getEntity();
        PlayerState state = plugin.getPlayerState(p);
        if (state.isAds() && state.hasSavedHelmet()) {
            // Without keepInventory the drops were taken with the scope on the head and the
            // inventory is cleared after this event, so the drops get the real helmet instead.
            if (!event.getKeepInventory() && event.getDrops().remove(p.getInventory().getHelmet())
                    && state.getSavedHelmetItem() != null) {
                event.getDrops().add(state.getSavedHelmetItem());
            }
            p.getInventory().setHelmet(state.getSavedHelmetItem());
            state.clearSavedHelmet();
            state.setAds(false);
            p.setWalkSpeed(0.2f);
            p.removePotionEffect(PotionEffectType.SLOW);
        }
    }

    /**
     * Any damage to a player, including falls or fire, interrupts a reload when
     * reloadInterruptOnDamage is on. The delayed reload task sees the cleared flag and stops.
     */
    @EventHandler
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        Player p = (Player) event.getEntity();
        // Reload interrupt on hit within the plugin states
        if (plugin.getConfig().getBoolean("settings.reloadInterruptOnDamage", true)) {
            PlayerState state = plugin.getPlayerState(p);
            if (state.isReloading()) {
                state.setReloading(false);
                p.sendMessage(ChatColor.RED + "Reload interrupted by damage!");
            }
        }
    }

    /**
     * LOWEST priority runs this before the event's other handlers, so later handlers see the
     * zeroed blocking reduction. The mark is removed on first use, so it affects one damage event
     * only.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamageByEntity(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        if (event.getEntity().hasMetadata("ap_bullet")) {
            event.getEntity().removeMetadata("ap_bullet", plugin);
            
            // Clear active shield usage
            if (event.getEntity() instanceof Player) {
                Player p = (Player) event.getEntity();
                if (p.isBlocking()) {
                    try {
                        p.clearActiveItem();
                        p.setCooldown(Material.SHIELD, 40); // 2 second cooldown
                    } catch (Exception ignored) {}
                }
            }
            
            // Try to bypass shields via BLOCKING damage modifier
            try {
                if (event.isApplicable(EntityDamageEvent.DamageModifier.BLOCKING)) {
                    event.setDamage(EntityDamageEvent.DamageModifier.BLOCKING, 0.0);
                }
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Empties the anvil result when an item would be renamed to a gun's ammo type or item name,
     * compared ignoring case and colour codes. This is skipped when the item in the first slot
     * already carries an ammo type or gun id tag. A plain item therefore cannot be given the name
     * of plugin ammo or a gun.
     */
    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        ItemStack result = event.getResult();
        if (result == null || !result.hasItemMeta() || !result.getItemMeta().hasDisplayName()) return;
        
        String resultName = ChatColor.stripColor(result.getItemMeta().getDisplayName()).trim();
        
        // Let's check if resultName matches any gun AmmoType or Gun Name
        for (GunType gun : plugin.getLoadedGuns().values()) {
            // Config strings may use & colour codes, so they are translated and then stripped to
            // compare plain text with the stripped result name.
            String configAmmoStripped = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', gun.getAmmoType())).trim();
            String configGunNameStripped = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', gun.getItemName())).trim();
            
            if (resultName.equalsIgnoreCase(configAmmoStripped) || resultName.equalsIgnoreCase(configGunNameStripped)) {
                // This means someone is trying to anvil to recreate renamed ammo OR a renamed gun!
                // We check if the first slot contains valid gun ammo or a gun.
                ItemStack slot0 = event.getInventory().getItem(0);
                boolean isRenamingPlugin = (slot0 != null && slot0.hasItemMeta() && slot0.getItemMeta().getPersistentDataContainer().has(plugin.ammoTypeKey, PersistentDataType.STRING)) ||
                                          (slot0 != null && slot0.hasItemMeta() && slot0.getItemMeta().getPersistentDataContainer().has(plugin.gunIdKey, PersistentDataType.STRING));
                if (!isRenamingPlugin) {
                    event.setResult(null);
                    return;
                }
            }
        }
    }

    /**
     * Any material whose enum name contains GLASS counts as a window, which covers glass blocks,
     * panes and stained or tinted variants. Null and AIR never count.
     */
    public static boolean isWindowBlock(Block block) {
        if (block == null) return false;
        Material type = block.getType();
        if (type == Material.AIR) return false;
        String name = type.name();
        return name.contains("GLASS");
    }

    /**
     * The sound and the block-crack particles come before the break because the particles read the
     * block data while the block still exists.
     */
    public static void breakWindow(Block block) {
        if (block == null || block.getType() == Material.AIR) return;

        World world = block.getWorld();
        Location center = block.getLocation().add(0.5, 0.5, 0.5);

        try {
            world.playSound(center, Sound.BLOCK_GLASS_BREAK, 1.0f, 1.0f);
        } catch (Exception ignored) {}

        try {
            world.spawnParticle(Particle.BLOCK_CRACK, center, 20, 0.25, 0.25, 0.25, block.getBlockData());
        } catch (Exception ignored) {}

        // Break naturally, then force air if the block is still there
        block.breakNaturally();
        // Setting air here makes sure the block is gone, whatever breakNaturally left behind.
        if (block.getType() != Material.AIR) {
            block.setType(Material.AIR);
        }
    }

    /**
     * Scans the whole-block box around the centre and breaks glass whose block centre lies within
     * radius; centre x 10.5 with radius 5 scans x 5 to 16. A null plugin skips the region check;
     * otherwise each block is checked against the shooter.
     */
    public static void breakWindowsInRadius(Player shooter, Location center, double radius, JalneNia plugin) {
        if (center == null || center.getWorld() == null) return;

        int minX = (int) Math.floor(center.getX() - radius);
        int maxX = (int) Math.ceil(center.getX() + radius);
        int minY = (int) Math.floor(center.getY() - radius);
        int maxY = (int) Math.ceil(center.getY() + radius);
        int minZ = (int) Math.floor(center.getZ() - radius);
        int maxZ = (int) Math.ceil(center.getZ() + radius);

        World world = center.getWorld();
        // Comparing squared distances avoids a square root for every block.
        double radiusSquared = radius * radius;

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (isWindowBlock(block)) {
                        Location bCenter = block.getLocation().add(0.5, 0.5, 0.5);
                        if (bCenter.distanceSquared(center) <= radiusSquared) {
                            if (plugin == null || plugin.getRegionSupport().canShootOrDamage(shooter, block.getLocation())) {
                                breakWindow(block);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Refuses only when the player is at full health with no Slowness, Poison, Wither or fire.
     * Blindness and Nausea are cleared on use but do not by themselves allow it. Otherwise it uses
     * one item, heals 10 up to max health (14 of 20 becomes 20) and clears the listed effects.
     */
    private void useMedkit(Player p, ItemStack item) {
        if (p.getHealth() >= p.getMaxHealth() && !p.hasPotionEffect(PotionEffectType.SLOW) && !p.hasPotionEffect(PotionEffectType.POISON) && !p.hasPotionEffect(PotionEffectType.WITHER) && p.getFireTicks() <= 0) {
            p.sendMessage(ChatColor.YELLOW + "You are already at full health and have no negative status conditions!");
            return;
        }

        // The item is used up before healing; a stack of one empties the hand.
        item.setAmount(item.getAmount() - 1);
        
        // 1. Restore 10 HP (5 Hearts)
        p.setHealth(Math.min(p.getMaxHealth(), p.getHealth() + 10.0));
        
        // 2. Clear negative effects (slow, poison, wither, blindness, nausea, fire)
        p.removePotionEffect(PotionEffectType.SLOW);
        p.removePotionEffect(PotionEffectType.POISON);
        p.removePotionEffect(PotionEffectType.WITHER);
        p.removePotionEffect(PotionEffectType.BLINDNESS);
        p.removePotionEffect(PotionEffectType.CONFUSION);
        p.setFireTicks(0);

        try {
            p.getWorld().playSound(p.getLocation(), Sound.ITEM_ARMOR_EQUIP_GENERIC, 1.0f, 1.2f);
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_PLAYER_BURP, 0.8f, 1.1f);
            p.getWorld().spawnParticle(Particle.HEART, p.getLocation().add(0, 1.2, 0), 12, 0.4, 0.5, 0.4, 0.1);
        } catch (Exception ignored) {}

        p.sendMessage(ChatColor.GREEN + "✚ Used Tactical Medkit! Restored health & cleansed negative effects.");
    }

    /**
     * Always uses one item, with no check for full health, then heals 4 up to max health and adds
     * the effects below.
     */
    private void useAdrenaline(Player p, ItemStack item) {
        item.setAmount(item.getAmount() - 1);
        
        // Restore 4 HP (2 hearts)
        p.setHealth(Math.min(p.getMaxHealth(), p.getHealth() + 4.0));
        
        // Speed II (15s), Resistance I (15s), Regeneration I (5s)
        p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 1));
        p.addPotionEffect(new PotionEffect(PotionEffectType.DAMAGE_RESISTANCE, 300, 0));
        p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 100, 0));

        try {
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.8f, 1.8f);
            p.getWorld().playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.4f);
            p.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, p.getLocation().add(0, 1.2, 0), 15, 0.4, 0.5, 0.4, 0.1);
        } catch (Exception ignored) {}

        p.sendMessage(ChatColor.LIGHT_PURPLE + "⚡ Injected Adrenaline Syringe! Speed II & Resistance active for 15s.");
    }

    /**
     * Blocks the offhand swap whenever either hand holds a gun, so a gun never moves into or out
     * of the offhand this way.
     */
    @EventHandler
    public void onSwapHandItems(PlayerSwapHandItemsEvent event) {
        ItemStack main = event.getMainHandItem();
        ItemStack off = event.getOffHandItem();

        if ((main != null && main.hasItemMeta() && main.getItemMeta().getPersistentDataContainer().has(plugin.gunIdKey, PersistentDataType.STRING)) ||
            (off != null && off.hasItemMeta() && off.getItemMeta().getPersistentDataContainer().has(plugin.gunIdKey, PersistentDataType.STRING))) {
            event.setCancelled(true);
        }
    }

    /**
     * Applies the gun's custom model data and item model to the stack. Each value comes from the
     * GunType or, if null there, from the config under three alternative key spellings for that
     * gun id. The meta must be written back with setItemMeta because getItemMeta returns a copy.
     */
    private void syncGunVisuals(ItemStack stack, GunType gun) {
        if (stack == null || !stack.hasItemMeta() || gun == null) return;
        ItemMeta meta = stack.getItemMeta();
        Integer cmd = gun.getCustomModelData();
        if (cmd == null) {
            cmd = plugin.getCustomModelDataFromConfig("guns." + gun.getId() + ".customModelData", "guns." + gun.getId() + ".custom_model_data", "guns." + gun.getId() + ".customModel");
        }
        String itemModel = gun.getItemModel();
        if (itemModel == null) {
            itemModel = plugin.getItemModelFromConfig("guns." + gun.getId() + ".itemModel", "guns." + gun.getId() + ".item_model", "guns." + gun.getId() + ".custom_item_model");
        }
        plugin.applyCustomModel(meta, cmd, itemModel);
        stack.setItemMeta(meta);
    }
}
