package com.jalnenia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;

/**
 * Registered as a Bukkit listener. All vehicle state lives in this one instance and is touched
 * only by event handlers and the scheduled timer, and both run on the server's main thread.
 */
public class BiplaneMechanics implements Listener {

    /**
     * Supplies configuration, the item keys checked on deploy, the vehicle item factories and
     * region checks. It is also the owner passed to every metadata value and every scheduled task.
     */
    private final JalneNia plugin;
    /**
     * Registry of the vehicles the timer drives, keyed by core UUID. An entry exists only while
     * its core is loaded. The timer drops it when the chunk unloads or the core becomes invalid,
     * and dismantling, exploding and despawning remove it together with the displays.
     */
    private final Map<UUID, BiplaneData> activePlanes = new HashMap<>();
    /**
     * UUIDs claimed for removal by claimPlaneDismantle. While a UUID is here, isBiplaneCore
     * returns false and both lookups return null, so a half-removed core is no longer treated as a
     * vehicle. Entries are cleared only by cleanupAllPlanes.
     */
    private final Set<UUID> dismantlingPlanes = new HashSet<>();
    /**
     * Part layout of the default type. A part's position in any of these four lists is the index
     * written into its display's persistent data, so reordering or inserting parts changes which
     * part a reconstructed display is placed as.
     */
    private final List<PlanePart> partsList = new ArrayList<>();
    /**
     * The layouts are filled once by the constructor and shared by every vehicle of a type;
     * BiplaneData holds a reference to the list itself.
     */
    private final List<PlanePart> fighterPartsList = new ArrayList<>();
    private final List<PlanePart> motorcyclePartsList = new ArrayList<>();
    private final List<PlanePart> bomberPartsList = new ArrayList<>();

    /**
     * Persistent tags survive restarts: the type string on the core, the owning core's UUID string
     * on each display, and the display's integer part index. The transient metadata tags set
     * alongside them are lost on restart, which is why the lookups accept either form.
     */
    private final NamespacedKey planeTypeKey;
    private final NamespacedKey planeChildKey;
    private final NamespacedKey planePartIndexKey;

    /**
     * Searches offsets -2..2 on X and Z and -1..2 on Y, 100 candidates, for the closest spot whose
     * feet and head blocks are not solid and whose floor block is solid. If no candidate has a
     * floor, a second pass drops the floor rule. Returns null when both passes fail. Offsets are
     * whole blocks, so the result keeps the input's fractional position and its yaw and pitch
     * until the caller overwrites them.
     */
    private Location findNearestSafeLocation(Location currentLoc) {
        Location bestSafeLoc = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Location testLoc = currentLoc.clone().add(dx, dy, dz);
                    org.bukkit.block.Block feet = testLoc.getBlock();
                    org.bukkit.block.Block head = testLoc.clone().add(0, 1, 0).getBlock();
                    org.bukkit.block.Block floor = testLoc.clone().add(0, -1, 0).getBlock();
                    if (!feet.getType().isSolid() && !head.getType().isSolid() && floor.getType().isSolid()) {
                        double dist = testLoc.distance(currentLoc);
                        // The strict comparison keeps the first candidate in loop order on ties.
                        // With the point inside a block and both (0,1,0) and (-1,0,0) clear, each
                        // at distance 1.0, the smaller dx, (-1,0,0), wins because dx is the outer
                        // loop.
                        if (dist < bestDist) {
                            bestDist = dist;
                            bestSafeLoc = testLoc;
                        }
                    }
                }
            }
        }
        // bestDist is not reset here, but after an empty first pass it is still Double.MAX_VALUE,
        // so any floorless candidate can be chosen.
        if (bestSafeLoc == null) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dy = -1; dy <= 2; dy++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        Location testLoc = currentLoc.clone().add(dx, dy, dz);
                        org.bukkit.block.Block feet = testLoc.getBlock();
                        org.bukkit.block.Block head = testLoc.clone().add(0, 1, 0).getBlock();
                        if (!feet.getType().isSolid() && !head.getType().isSolid()) {
                            double dist = testLoc.distance(currentLoc);
                            if (dist < bestDist) {
                                bestDist = dist;
                                bestSafeLoc = testLoc;
                            }
                        }
                    }
                }
            }
        }
        return bestSafeLoc;
    }

    /**
     * Immutable description of one display. It holds the offset in the vehicle frame (X right, Y
     * up, Z forward, as getRelativeLocation reads them), the block shown, whether it spins with
     * the propeller and around which X/Y pivot, and the scale and translation used for the
     * display's transformation.
     */
    public static class PlanePart {
        public final double localX, localY, localZ;
        public final Material material;
        public final org.bukkit.block.data.BlockData blockData;
        public final boolean isPropeller;
        public final double pivotX, pivotY;
        /**
         * scale and translationOffset together centre the block on the display's position, because
         * the translation is minus half the scale on each axis.
         */
        public final org.joml.Vector3f scale;
        public final org.joml.Vector3f translationOffset;

        /**
         * Unscaled part with pivot (0,0), so a propeller built with it turns around the fuselage
         * centre line.
         */
        public PlanePart(double localX, double localY, double localZ, Material material, boolean isPropeller) {
            this(localX, localY, localZ, material, isPropeller, 0.0, 0.0);
        }

        public PlanePart(double localX, double localY, double localZ, org.bukkit.block.data.BlockData blockData, boolean isPropeller) {
            this(localX, localY, localZ, blockData, isPropeller, 0.0, 0.0);
        }

        /**
         * Builds block data from the material. The fixed translation of -0.5 on each axis shifts
         * the model so a full-size block is centred on the display location instead of extending
         * from its corner.
         */
        public PlanePart(double localX, double localY, double localZ, Material material, boolean isPropeller, double pivotX, double pivotY) {
            this.localX = localX;
            this.localY = localY;
            this.localZ = localZ;
            this.material = material;
            this.blockData = Bukkit.createBlockData(material);
            this.isPropeller = isPropeller;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.scale = new org.joml.Vector3f(1.0f, 1.0f, 1.0f);
            this.translationOffset = new org.joml.Vector3f(-0.5f, -0.5f, -0.5f);
        }

        /**
         * Same as the material form, except the material is read from the given block data so the
         * two fields always agree.
         */
        public PlanePart(double localX, double localY, double localZ, org.bukkit.block.data.BlockData blockData, boolean isPropeller, double pivotX, double pivotY) {
            this.localX = localX;
            this.localY = localY;
            this.localZ = localZ;
            this.material = blockData.getMaterial();
            this.blockData = blockData;
            this.isPropeller = isPropeller;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.scale = new org.joml.Vector3f(1.0f, 1.0f, 1.0f);
            this.translationOffset = new org.joml.Vector3f(-0.5f, -0.5f, -0.5f);
        }

        /**
         * Scaled part that never spins. For scale (0.3, 0.6, 0.6) the translation becomes (-0.15,
         * -0.3, -0.3), which centres the shrunken block on its anchor point.
         */
        public PlanePart(double localX, double localY, double localZ, Material material, org.joml.Vector3f scale) {
            this.localX = localX;
            this.localY = localY;
            this.localZ = localZ;
            this.material = material;
            this.blockData = Bukkit.createBlockData(material);
            this.isPropeller = false;
            this.pivotX = 0.0;
            this.pivotY = 0.0;
            this.scale = scale;
            this.translationOffset = new org.joml.Vector3f(-scale.x / 2f, -scale.y / 2f, -scale.z / 2f);
        }

        /**
         * Block-data form of the scaled part. The given instance is stored by reference, so parts
         * built from the same instance share it.
         */
        public PlanePart(double localX, double localY, double localZ, org.bukkit.block.data.BlockData blockData, org.joml.Vector3f scale) {
            this.localX = localX;
            this.localY = localY;
            this.localZ = localZ;
            this.material = blockData.getMaterial();
            this.blockData = blockData;
            this.isPropeller = false;
            this.pivotX = 0.0;
            this.pivotY = 0.0;
            this.scale = scale;
            this.translationOffset = new org.joml.Vector3f(-scale.x / 2f, -scale.y / 2f, -scale.z / 2f);
        }
    }

    /**
     * Live state of one vehicle. It is recreated with these field defaults whenever
     * registerOrReconstructPlane rebuilds an entry, so health, ammunition, TNT and engine state do
     * not survive a chunk unload or restart. displays and parts are index-aligned: display i shows
     * part i.
     */
    public static class BiplaneData {
        public final ArmorStand core;
        public final List<BlockDisplay> displays;
        public final List<PlanePart> parts;
        public final String type;
        /**
         * Only read and changed while ridden. The timer forces it off for unridden vehicles, and
         * leaving the seat forces it off as well.
         */
        public boolean engineOn = false;
        /**
         * Blocks moved per tick. The action bar shows it multiplied by 20 as metres per second.
         */
        public double speed = 0.0;
        /**
         * Radians, increasing while the propeller turns. Propeller parts are rotated by exactly
         * this angle on each visual update.
         */
        public double propellerAngle = 0.0;
        /**
         * Milliseconds of the last weapon use or motorcycle hop. It drives the shot cooldowns and
         * suppresses motorcycle ground snapping for 350 ms after a hop.
         */
        public long lastShotTime = 0;
        /**
         * Core position and rotation at the last display update, used to skip redundant display
         * teleports. Null forces the first update.
         */
        public Location lastLoc = null;
        public double lastPropellerAngle = 0.0;
        /**
         * Counts timer passes for this entry. It paces the fuel check every 100 ticks, the display
         * refresh every third tick, and the particles and sounds.
         */
        public int tickCount = 0;
        /**
         * Hull points. Damage subtracts from it, and the vehicle explodes once it reaches zero or
         * below.
         */
        public double health = 150.0;
        /**
         * Fighter ammunition. A gunpowder reload sets it back to six.
         */
        public int missiles = 6;
        /**
         * Bomber payload. The loading code caps it at 16, and it is dropped as TNT items when the
         * vehicle is dismantled or packed up on disconnect.
         */
        public int tnt = 0;
        /**
         * Refreshed on every ridden tick, and the despawn timer measures idle time from it. A
         * freshly reconstructed vehicle therefore starts with a full idle allowance.
         */
        public long lastUsedTime = System.currentTimeMillis();

        public BiplaneData(ArmorStand core, List<BlockDisplay> displays, List<PlanePart> parts, String type) {
            this.core = core;
            this.displays = displays;
            this.parts = parts;
            this.type = type;
        }
    }

    /**
     * The keys must exist and the part lists must be filled before the timer is scheduled and
     * existing cores are scanned, because reconstruction reads the keys and indexes displays into
     * the lists. The scan re-registers vehicles already present in loaded chunks.
     */
    public BiplaneMechanics(JalneNia plugin) {
        this.plugin = plugin;
        this.planeTypeKey = new NamespacedKey(plugin, "biplane_type");
        this.planeChildKey = new NamespacedKey(plugin, "biplane_child_core_uuid");
        this.planePartIndexKey = new NamespacedKey(plugin, "biplane_part_index");
        
        setupPartsList();
        setupFighterPartsList();
        setupMotorcyclePartsList();
        setupBomberPartsList();
        
        startFlightLoop();
        scanAndRegisterExistingPlanes();
    }
    
    /**
     * Takes one unit of the configured fuel from the first matching inventory stack. Creative
     * players pass without losing anything when settings.infiniteAmmoInCreative is true or absent.
     * The name is upper-cased before lookup, so "coal" and "COAL" both work, and a name that is no
     * Material constant falls back to coal. Returns false when no stack matches, and the timer
     * then stops the engine.
     */
    private boolean consumeFuel(Player player, String fuelItem) {
        if (plugin.getConfig().getBoolean("settings.infiniteAmmoInCreative", true) && player.getGameMode() == GameMode.CREATIVE) return true;
        Material target;
        try {
            target = Material.valueOf(fuelItem.toUpperCase());
        } catch (IllegalArgumentException e) {
            target = Material.COAL;
        }
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == target) {
                item.setAmount(item.getAmount() - 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same creative rule and name lookup as consumeFuel but only checks for a non-empty
     * stack. Starting the engine calls this; the fuel itself is taken later by the timer every 100
     * ticks while running.
     */
    private boolean hasFuel(Player player, String fuelItem) {
        if (plugin.getConfig().getBoolean("settings.infiniteAmmoInCreative", true) && player.getGameMode() == GameMode.CREATIVE) return true;
        Material target;
        try {
            target = Material.valueOf(fuelItem.toUpperCase());
        } catch (IllegalArgumentException e) {
            target = Material.COAL;
        }
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == target && item.getAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Default biplane. The fuselage and cockpit run along Z, and a nose propeller of one hub and
     * four blades sits one block out at Z 2.1. The tail pieces are at Z -2.5, and an eleven-block
     * wing runs from X -5 to 5 at Z 0.5. The blades use pivot (0,0), so they turn around the hub
     * on the centre line.
     */
    private void setupPartsList() {
        partsList.add(new PlanePart(0.0, 0.0, 1.5, Material.CHISELED_STONE_BRICKS, false)); // Pilot body
        partsList.add(new PlanePart(0.0, 0.0, 2.1, Material.WARPED_FENCE_GATE, true)); // Center Propeller Hub
        partsList.add(new PlanePart(0.0, 1.0, 2.1, Material.WARPED_FENCE, true)); // Top Prop Blade
        partsList.add(new PlanePart(0.0, -1.0, 2.1, Material.WARPED_FENCE, true)); // Bottom Prop Blade
        partsList.add(new PlanePart(1.0, 0.0, 2.1, Material.WARPED_FENCE, true)); // Right Prop Blade
        partsList.add(new PlanePart(-1.0, 0.0, 2.1, Material.WARPED_FENCE, true)); // Left Prop Blade
        partsList.add(new PlanePart(0.0, 0.0, 0.5, Material.MANGROVE_PLANKS, false)); // Cockpit floor
        partsList.add(new PlanePart(0.0, -0.5, -0.5, Material.MANGROVE_PLANKS, false)); // Cockpit floor lower
        partsList.add(new PlanePart(0.0, 0.0, -1.5, Material.MANGROVE_PLANKS, false)); // Rear paddings
        partsList.add(new PlanePart(0.0, 0.0, -2.5, Material.MANGROVE_PLANKS, false)); // Rear paddings further back
        partsList.add(new PlanePart(0.0, 0.5, 0.5, Material.LIGHT_BLUE_STAINED_GLASS, false)); // front windscreen pane
        partsList.add(new PlanePart(0.0, 0.5, -0.5, Material.LIGHT_BLUE_STAINED_GLASS, false)); // back windscreen pane

        // Tail fin - Mangrove stairs
        org.bukkit.block.data.BlockData tailStairs = Bukkit.createBlockData(Material.MANGROVE_STAIRS);
        ((org.bukkit.block.data.type.Stairs) tailStairs).setFacing(org.bukkit.block.BlockFace.SOUTH);
        partsList.add(new PlanePart(0.0, 1.0, -2.5, tailStairs, false));

        // Tail stabilizers (Mangrove slabs) extending to the sides
        org.bukkit.block.data.BlockData bottomSlab = Bukkit.createBlockData(Material.MANGROVE_SLAB);
        ((org.bukkit.block.data.type.Slab) bottomSlab).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);
        
        // The same bottom-slab instance is reused for both stabilisers and all the plain wing
        // slabs. Setup only reads it after this point.
        partsList.add(new PlanePart(1.0, 0.0, -2.5, bottomSlab, false));
        partsList.add(new PlanePart(-1.0, 0.0, -2.5, bottomSlab, false));

        // Main wings at Y=0.0 with diorite accents
        partsList.add(new PlanePart(-1.0, 0.0, 0.5, bottomSlab, false));
        partsList.add(new PlanePart(-2.0, 0.0, 0.5, bottomSlab, false));
        
        org.bukkit.block.data.BlockData dioriteSlab = Bukkit.createBlockData(Material.POLISHED_DIORITE_SLAB);
        ((org.bukkit.block.data.type.Slab) dioriteSlab).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);
        partsList.add(new PlanePart(-3.0, 0.0, 0.5, dioriteSlab, false));
        partsList.add(new PlanePart(-4.0, 0.0, 0.5, bottomSlab, false));
        partsList.add(new PlanePart(-5.0, 0.0, 0.5, bottomSlab, false));
        partsList.add(new PlanePart(1.0, 0.0, 0.5, bottomSlab, false));
        partsList.add(new PlanePart(2.0, 0.0, 0.5, bottomSlab, false));
        partsList.add(new PlanePart(3.0, 0.0, 0.5, dioriteSlab, false));
        partsList.add(new PlanePart(4.0, 0.0, 0.5, bottomSlab, false));
        partsList.add(new PlanePart(5.0, 0.0, 0.5, bottomSlab, false));
    }

    /**
     * Fighter layout in rows from the rear wings at Z -2 to the nose at Z 2. None of its parts
     * spin. Its spawn and update code shifts every part back one block (backOffset -1) and lifts
     * it by 2.
     */
    private void setupFighterPartsList() {
        // Delta-wing jet fighter design (Centered at X = 0.0)
        
        // Rear Wings (at Z = -2.0)
        org.bukkit.block.data.BlockData leftWingBack = Bukkit.createBlockData(Material.STONE_SLAB);
        ((org.bukkit.block.data.type.Slab) leftWingBack).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);
        fighterPartsList.add(new PlanePart(-1.0, 0.0, -2.0, leftWingBack, false));
        
        org.bukkit.block.data.BlockData centerWingBack = Bukkit.createBlockData(Material.STONE_SLAB);
        ((org.bukkit.block.data.type.Slab) centerWingBack).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);
        fighterPartsList.add(new PlanePart(0.0, 0.0, -2.0, centerWingBack, false));
        
        org.bukkit.block.data.BlockData rightWingBack = Bukkit.createBlockData(Material.STONE_SLAB);
        ((org.bukkit.block.data.type.Slab) rightWingBack).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);
        fighterPartsList.add(new PlanePart(1.0, 0.0, -2.0, rightWingBack, false));
        
        // Main engine body (at Z = -1.0)
        fighterPartsList.add(new PlanePart(0.0, 0.0, -1.0, Material.ACACIA_WOOD, false));
        
        // Rear Nozzles (at Z = 0.0)
        org.bukkit.block.data.BlockData leftNozzle = getBlockDataSafely("minecraft:polished_tuff_slab", Material.STONE_SLAB);
        if (leftNozzle instanceof org.bukkit.block.data.type.Slab) {
            ((org.bukkit.block.data.type.Slab) leftNozzle).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);
        }
        fighterPartsList.add(new PlanePart(-2.0, 0.0, 0.0, leftNozzle, false));

        org.bukkit.block.data.BlockData leftStairBase = Bukkit.createBlockData(Material.STONE_STAIRS);
        ((org.bukkit.block.data.type.Stairs) leftStairBase).setFacing(org.bukkit.block.BlockFace.WEST);
        fighterPartsList.add(new PlanePart(-1.0, 0.0, 0.0, leftStairBase, false));

        org.bukkit.block.data.BlockData coreStair = getBlockDataSafely("minecraft:polished_tuff_stairs", Material.STONE_STAIRS);
        if (coreStair instanceof org.bukkit.block.data.type.Stairs) {
            ((org.bukkit.block.data.type.Stairs) coreStair).setFacing(org.bukkit.block.BlockFace.NORTH);
        }
        fighterPartsList.add(new PlanePart(0.0, 0.0, 0.0, coreStair, false));

        fighterPartsList.add(new PlanePart(0.0, 1.0, 0.0, Material.TINTED_GLASS, false)); // Core canopy

        org.bukkit.block.data.BlockData rightStairBase = Bukkit.createBlockData(Material.STONE_STAIRS);
        ((org.bukkit.block.data.type.Stairs) rightStairBase).setFacing(org.bukkit.block.BlockFace.EAST);
        fighterPartsList.add(new PlanePart(1.0, 0.0, 0.0, rightStairBase, false));

        org.bukkit.block.data.BlockData rightNozzle = getBlockDataSafely("minecraft:polished_tuff_slab", Material.STONE_SLAB);
        if (rightNozzle instanceof org.bukkit.block.data.type.Slab) {
            ((org.bukkit.block.data.type.Slab) rightNozzle).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);
        }
        fighterPartsList.add(new PlanePart(2.0, 0.0, 0.0, rightNozzle, false));
        
        // Front cockpit & wing rear bases (at Z = 1.0)
        org.bukkit.block.data.BlockData leftStairFront = Bukkit.createBlockData(Material.STONE_STAIRS);
        ((org.bukkit.block.data.type.Stairs) leftStairFront).setFacing(org.bukkit.block.BlockFace.WEST);
        fighterPartsList.add(new PlanePart(-1.0, 0.0, 1.0, leftStairFront, false));

        org.bukkit.block.data.BlockData coreStairFront = getBlockDataSafely("minecraft:polished_tuff_stairs", Material.STONE_STAIRS);
        if (coreStairFront instanceof org.bukkit.block.data.type.Stairs) {
            ((org.bukkit.block.data.type.Stairs) coreStairFront).setFacing(org.bukkit.block.BlockFace.NORTH);
        }
        fighterPartsList.add(new PlanePart(0.0, 0.0, 1.0, coreStairFront, false));
        
        fighterPartsList.add(new PlanePart(0.0, 1.0, 1.0, Material.TINTED_GLASS, false)); // Front canopy

        org.bukkit.block.data.BlockData rightStairFront = Bukkit.createBlockData(Material.STONE_STAIRS);
        ((org.bukkit.block.data.type.Stairs) rightStairFront).setFacing(org.bukkit.block.BlockFace.EAST);
        fighterPartsList.add(new PlanePart(1.0, 0.0, 1.0, rightStairFront, false));
        
        // Head/Nose cap (at Z = 2.0)
        org.bukkit.block.data.BlockData noseCap = Bukkit.createBlockData(Material.STONE_STAIRS);
        ((org.bukkit.block.data.type.Stairs) noseCap).setFacing(org.bukkit.block.BlockFace.NORTH);
        fighterPartsList.add(new PlanePart(0.0, 0.0, 2.0, noseCap, false));
    }

    /**
     * Motorcycle built only from scaled parts. Its coordinates are part centres, because the
     * scaled constructor centres each block. The wheels span Z -1.1 to 1.1, so the whole bike is a
     * little over two blocks long. Spawn and update lift it by 1.5 blocks instead of the
     * aircraft's 2.
     */
    private void setupMotorcyclePartsList() {
        // Iron motorcycle built from scaled-down block displays
        org.bukkit.block.data.BlockData blockCoal = Bukkit.createBlockData(Material.COAL_BLOCK);
        org.bukkit.block.data.BlockData blockIrons = Bukkit.createBlockData(Material.IRON_BLOCK);
        org.bukkit.block.data.BlockData blockAnvil = Bukkit.createBlockData(Material.ANVIL);
        org.bukkit.block.data.BlockData blockRedConc = Bukkit.createBlockData(Material.RED_CONCRETE);
        org.bukkit.block.data.BlockData blockCarpet = Bukkit.createBlockData(Material.BLACK_CARPET);
        org.bukkit.block.data.BlockData blockIronBars = Bukkit.createBlockData(Material.IRON_BARS);
        org.bukkit.block.data.BlockData blockAndesite = Bukkit.createBlockData(Material.POLISHED_ANDESITE);
        org.bukkit.block.data.BlockData blockHopper = Bukkit.createBlockData(Material.HOPPER);
        org.bukkit.block.data.BlockData blockGlowstone = Bukkit.createBlockData(Material.GLOWSTONE);
        org.bukkit.block.data.BlockData blockRedstoneBlock = Bukkit.createBlockData(Material.REDSTONE_BLOCK);

        // Coal block wheels
        motorcyclePartsList.add(new PlanePart(0.0, -0.3, -0.8, blockCoal, new org.joml.Vector3f(0.3f, 0.6f, 0.6f))); // Rear Wheel
        motorcyclePartsList.add(new PlanePart(0.0, -0.3, 0.8, blockCoal, new org.joml.Vector3f(0.3f, 0.6f, 0.6f))); // Front Wheel
        
        // Iron Block Chassis Frame
        motorcyclePartsList.add(new PlanePart(0.0, -0.2, 0.0, blockIrons, new org.joml.Vector3f(0.18f, 0.15f, 1.4f)));

        // Center Anvil Engine casting unit
        motorcyclePartsList.add(new PlanePart(0.0, 0.0, 0.0, blockAnvil, new org.joml.Vector3f(0.38f, 0.38f, 0.38f)));

        // Red Concrete Fuel Tank & Black Carpet saddle seat
        motorcyclePartsList.add(new PlanePart(0.0, 0.25, 0.25, blockRedConc, new org.joml.Vector3f(0.42f, 0.3f, 0.5f))); // Gas Tank
        motorcyclePartsList.add(new PlanePart(0.0, 0.22, -0.22, blockCarpet, new org.joml.Vector3f(0.38f, 0.1f, 0.45f))); // Seat Saddle

        // Iron Handle Bars arms
        motorcyclePartsList.add(new PlanePart(0.0, 0.35, 0.55, blockIronBars, new org.joml.Vector3f(0.1f, 0.4f, 0.1f))); // Handles Stem
        motorcyclePartsList.add(new PlanePart(0.0, 0.55, 0.55, blockAndesite, new org.joml.Vector3f(0.7f, 0.1f, 0.1f))); // Crossbar grip

        // Exhaust pipe
        motorcyclePartsList.add(new PlanePart(0.18, -0.12, -0.45, blockHopper, new org.joml.Vector3f(0.15f, 0.15f, 0.6f))); // Exhaust pipe

        // Glowstone headlight
        motorcyclePartsList.add(new PlanePart(0.0, 0.4, 0.7, blockGlowstone, new org.joml.Vector3f(0.25f, 0.25f, 0.15f))); // Front Headlamp

        // Lower tail light detail
        motorcyclePartsList.add(new PlanePart(0.0, 0.15, -0.65, blockRedstoneBlock, new org.joml.Vector3f(0.2f, 0.12f, 0.12f))); // Tail light
    }

    /**
     * Heavy bomber. Twelve fuselage parts run from the tail at Z -3 to the nose at Z 2, with the
     * dispenser hung 0.6 below the centre, and the loop below builds the wing. It uses the same
     * lift and Z offset as the biplane.
     */
    private void setupBomberPartsList() {
        // Heavy bomber: dark oak fuselage, cockpit, dispenser bomb bay and wings carrying two propeller engines.
        
        // Tail fin - Dark Oak stairs
        org.bukkit.block.data.BlockData tailStairs = Bukkit.createBlockData(Material.DARK_OAK_STAIRS);
        ((org.bukkit.block.data.type.Stairs) tailStairs).setFacing(org.bukkit.block.BlockFace.SOUTH);
        bomberPartsList.add(new PlanePart(0.0, 1.0, -3.0, tailStairs, false));

        // Tail stabilizers (Dark Oak slabs) and rear fuselage
        org.bukkit.block.data.BlockData bottomSlab = Bukkit.createBlockData(Material.DARK_OAK_SLAB);
        ((org.bukkit.block.data.type.Slab) bottomSlab).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);
        
        bomberPartsList.add(new PlanePart(-1.0, 0.0, -3.0, bottomSlab, false));
        bomberPartsList.add(new PlanePart(0.0, 0.0, -3.0, Material.DARK_OAK_PLANKS, false)); // Tail base
        bomberPartsList.add(new PlanePart(1.0, 0.0, -3.0, bottomSlab, false));
        bomberPartsList.add(new PlanePart(0.0, 0.0, -2.0, Material.DARK_OAK_PLANKS, false));

        // Fuselage (at Z = -1.0)
        bomberPartsList.add(new PlanePart(0.0, 0.0, -1.0, Material.DARK_OAK_PLANKS, false));

        // Center central bomb bay/dispenser (at Z=0.0)
        bomberPartsList.add(new PlanePart(0.0, -0.6, 0.0, Material.DISPENSER, false));
        bomberPartsList.add(new PlanePart(0.0, 0.0, 0.0, Material.DARK_OAK_PLANKS, false)); // wing base mounts

        // Pilot cockpit glass structure (at Z = 0.0 and 1.0)
        bomberPartsList.add(new PlanePart(0.0, 1.0, 0.0, Material.BLACK_STAINED_GLASS, false));
        bomberPartsList.add(new PlanePart(0.0, 0.0, 1.0, Material.DARK_OAK_PLANKS, false));
        bomberPartsList.add(new PlanePart(0.0, 1.0, 1.0, Material.BLACK_STAINED_GLASS, false));

        // Nose cap (at Z=2.0)
        org.bukkit.block.data.BlockData noseStairs = Bukkit.createBlockData(Material.DARK_OAK_STAIRS);
        ((org.bukkit.block.data.type.Stairs) noseStairs).setFacing(org.bukkit.block.BlockFace.NORTH);
        bomberPartsList.add(new PlanePart(0.0, 0.0, 2.0, noseStairs, false));

        // Wings from X=-6 to X=6 at Z=0.5, with engines at X=-3 and X=3
        org.bukkit.block.data.BlockData mainSlab = Bukkit.createBlockData(Material.DARK_OAK_SLAB);
        ((org.bukkit.block.data.type.Slab) mainSlab).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);
        org.bukkit.block.data.BlockData detailSlab = Bukkit.createBlockData(Material.POLISHED_DIORITE_SLAB);
        ((org.bukkit.block.data.type.Slab) detailSlab).setType(org.bukkit.block.data.type.Slab.Type.BOTTOM);

        // Walks X from -6 to 6, skipping the fuselage at 0, for 22 wing parts. At |x| 3 it adds an
        // engine block and a five-part propeller with pivot (x, 0), so each propeller turns around
        // its own hub. With angle pi/2, the right blade of the X 3 engine moves from (3.8, 0) to
        // (3, 0.8).
        for (int x = -6; x <= 6; x++) {
            if (x != 0) {
                if (Math.abs(x) == 3) {
                    // Engine with a propeller spinning around its hub
                    // Engine block
                    bomberPartsList.add(new PlanePart(x, 0.0, 0.5, Material.CHISELED_STONE_BRICKS, false));
                    // Rotating blade shaft/pivot hub
                    bomberPartsList.add(new PlanePart(x, 0.0, 1.2, Material.WARPED_FENCE_GATE, true, x, 0.0));
                    // Top propeller blade
                    bomberPartsList.add(new PlanePart(x, 0.8, 1.2, Material.WARPED_FENCE, true, x, 0.0));
                    // Bottom propeller blade
                    bomberPartsList.add(new PlanePart(x, -0.8, 1.2, Material.WARPED_FENCE, true, x, 0.0));
                    // Right propeller blade
                    bomberPartsList.add(new PlanePart(x + 0.8, 0.0, 1.2, Material.WARPED_FENCE, true, x, 0.0));
                    // Left propeller blade
                    bomberPartsList.add(new PlanePart(x - 0.8, 0.0, 1.2, Material.WARPED_FENCE, true, x, 0.0));
                } else if (Math.abs(x) == 5) {
                    // Decorative diorite slabs near the wing tips
                    bomberPartsList.add(new PlanePart(x, 0.0, 0.5, detailSlab, false));
                } else {
                    bomberPartsList.add(new PlanePart(x, 0.0, 0.5, mainSlab, false));
                }
            }
        }
    }

    /**
     * Bukkit.createBlockData with a string throws IllegalArgumentException for an id the server
     * does not know. Any exception here yields the fallback's default block data instead.
     */
    private org.bukkit.block.data.BlockData getBlockDataSafely(String blockId, Material fallback) {
        try {
            return Bukkit.createBlockData(blockId);
        } catch (Exception e) {
            return Bukkit.createBlockData(fallback);
        }
    }

    /**
     * Converts a vehicle-frame offset into a world location. forward is the base's view direction,
     * right is forward crossed with world up, and the local up is right crossed with forward, so
     * pitch tilts both forward and up. Facing south (yaw 0, pitch 0) from (10, 64, 10), right 2,
     * up 1 and front 3 give (8, 65, 13), because right points toward -X there. The result keeps
     * the base's yaw and pitch.
     */
    public static Location getRelativeLocation(Location base, double right, double up, double front) {
        org.bukkit.util.Vector forward = base.getDirection().normalize();
        org.bukkit.util.Vector worldUp = new org.bukkit.util.Vector(0, 1, 0);
        
        org.bukkit.util.Vector rightVec;
        // When the view is almost vertical, the cross product with world up nearly vanishes and
        // its direction becomes unstable, so right is built from yaw alone. At yaw 0 this gives
        // (-1, 0, 0), the same as the normal branch.
        if (Math.abs(forward.getY()) > 0.999) {
            // Looking straight down/up, use yaw to determine right
            double yawRad = Math.toRadians(base.getYaw());
            rightVec = new org.bukkit.util.Vector(-Math.cos(yawRad), 0, -Math.sin(yawRad)).normalize();
        } else {
            rightVec = forward.clone().crossProduct(worldUp).normalize();
        }
        
        org.bukkit.util.Vector upVec = rightVec.clone().crossProduct(forward).normalize();
        
        // Vector.multiply and add modify their receivers. rightVec, upVec and forward are not read
        // again after this line, so the in-place changes affect nothing else.
        org.bukkit.util.Vector offset = rightVec.multiply(right).add(upVec.multiply(up)).add(forward.multiply(front));
        return base.clone().add(offset);
    }

    /**
     * Accepts a core tagged either with transient metadata, set on spawn, or with the persistent
     * type key, which survives restarts. It rejects any UUID claimed for dismantling, so handlers
     * stop acting on a vehicle that is being removed.
     */
    public boolean isBiplaneCore(Entity entity) {
        if (entity == null || dismantlingPlanes.contains(entity.getUniqueId())) return false;
        return entity.hasMetadata("biplane_core") || entity.getPersistentDataContainer().has(planeTypeKey, PersistentDataType.STRING);
    }

    /**
     * Display check used only to cancel damage to parts. Unlike the core check, it does not
     * consult dismantlingPlanes.
     */
    public boolean isBiplaneChild(Entity entity) {
        if (entity == null) return false;
        return entity.hasMetadata("biplane_child") || entity.getPersistentDataContainer().has(planeChildKey, PersistentDataType.STRING);
    }

    /**
     * Entry point for handlers. Returns null for anything that is not a live, unclaimed core armor
     * stand; otherwise returns the registered data, rebuilding it when the core is not registered
     * yet.
     */
    public BiplaneData getOrReconstructData(Entity entity) {
        if (!(entity instanceof ArmorStand)) return null;
        if (dismantlingPlanes.contains(entity.getUniqueId())) return null;
        ArmorStand core = (ArmorStand) entity;
        if (!isBiplaneCore(core)) return null;
        
        return registerOrReconstructPlane(core);
    }

    /**
     * Returns the cached entry when one exists; otherwise rebuilds one. A core recognised only
     * through metadata has no stored type and is treated as a biplane. Displays within 15 blocks
     * whose stored core UUID matches are placed into slots by their stored index; a display with a
     * missing or out-of-range index stays in the world unused. Any slot still empty, or holding a
     * display that is no longer valid, gets a new display at the part's unrotated position.
     */
    public BiplaneData registerOrReconstructPlane(ArmorStand core) {
        UUID coreUuid = core.getUniqueId();
        if (dismantlingPlanes.contains(coreUuid)) return null;
        if (activePlanes.containsKey(coreUuid)) return activePlanes.get(coreUuid);
        if (!isBiplaneCore(core)) return null;

        String type = core.getPersistentDataContainer().get(planeTypeKey, PersistentDataType.STRING);
        if (type == null) type = "BIPLANE";

        // Restores the transient tag lost on restart, so later metadata checks match without
        // reading persistent data.
        if (!core.hasMetadata("biplane_core")) {
            core.setMetadata("biplane_core", new FixedMetadataValue(plugin, true));
        }

        List<PlanePart> parts;
        // Per-type lift above the core and Z shift. The same values appear in spawnPlane and in
        // the timer, and all three must agree or the displays jump between spawn and the first
        // update.
        double offHeight, backOffset;
        if (type.equals("FIGHTER")) {
            parts = fighterPartsList;
            offHeight = 2.0;
            backOffset = -1.0;
        } else if (type.equals("MOTORCYCLE")) {
            parts = motorcyclePartsList;
            offHeight = 1.5;
            backOffset = 0.0;
        } else if (type.equals("BOMBER")) {
            parts = bomberPartsList;
            offHeight = 2.0;
            backOffset = 0.0;
        } else {
            parts = partsList;
            offHeight = 2.0;
            backOffset = 0.0;
        }

        // Indexed by part index, so displays found in any order land at their part's position. If
        // two displays carry the same index, the one seen last is kept.
        BlockDisplay[] displaysArr = new BlockDisplay[parts.size()];
        
        // The 15-block box covers every shown layout; the widest, the bomber wing, reaches only 6
        // blocks sideways. A part farther away is not found and is replaced.
        List<Entity> nearby = core.getNearbyEntities(15.0, 15.0, 15.0);
        for (Entity e : nearby) {
            if (e instanceof BlockDisplay) {
                BlockDisplay bd = (BlockDisplay) e;
                String linkedUuid = bd.getPersistentDataContainer().get(planeChildKey, PersistentDataType.STRING);
                if (linkedUuid != null && linkedUuid.equals(coreUuid.toString())) {
                    Integer index = bd.getPersistentDataContainer().get(planePartIndexKey, PersistentDataType.INTEGER);
                    // The range check ignores stray indexes, for example from a display tagged
                    // under a longer layout, instead of overflowing the array.
                    if (index != null && index >= 0 && index < parts.size()) {
                        displaysArr[index] = bd;
                        if (!bd.hasMetadata("biplane_child")) {
                            bd.setMetadata("biplane_child", new FixedMetadataValue(plugin, coreUuid.toString()));
                        }
                    }
                }
            }
        }

        List<BlockDisplay> displaysList = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            BlockDisplay bd = displaysArr[i];
            if (bd == null || !bd.isValid()) {
                PlanePart part = parts.get(i);
                // Example: a biplane core at (0, 64, 0) with yaw 0 puts the pilot body part (0, 0,
                // 1.5) at (0, 66, 1.5), two blocks up and 1.5 forward.
                Location partLoc = getRelativeLocation(core.getLocation(), part.localX, part.localY + offHeight, part.localZ + backOffset);
                bd = core.getWorld().spawn(partLoc, BlockDisplay.class);
                bd.setBlock(part.blockData);
                bd.setGravity(false);
                bd.setInvulnerable(true);
                // Both rotations are identity, so only the per-part translation and scale shape
                // the model.
                bd.setTransformation(new Transformation(part.translationOffset, new org.joml.Quaternionf(), part.scale, new org.joml.Quaternionf()));
                // The client spreads each later teleport of this display over three ticks, which
                // smooths motion between the timer's display updates.
                bd.setTeleportDuration(3);
                bd.setMetadata("biplane_child", new FixedMetadataValue(plugin, coreUuid.toString()));
                // The persistent tags let a later reconstruction find this display and put it back
                // into the same slot.
                bd.getPersistentDataContainer().set(planeChildKey, PersistentDataType.STRING, coreUuid.toString());
                bd.getPersistentDataContainer().set(planePartIndexKey, PersistentDataType.INTEGER, i);
            }
            displaysList.add(bd);
        }

        BiplaneData data = new BiplaneData(core, displaysList, parts, type);
        // Registering here makes the timer drive the vehicle from its next pass on.
        activePlanes.put(coreUuid, data);
        return data;
    }

    /**
     * Runs once from the constructor for entities already loaded in every world. Cores loaded
     * later are picked up by onChunkLoad, or lazily by getOrReconstructData when a handler touches
     * them.
     */
    private void scanAndRegisterExistingPlanes() {
        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof ArmorStand && isBiplaneCore(entity)) {
                    registerOrReconstructPlane((ArmorStand) entity);
                }
            }
        }
    }

    /**
     * Re-registers cores whose chunk comes back into memory and reattaches their saved displays. A
     * core that is already registered is returned unchanged.
     */
    @EventHandler
    public void onChunkLoad(ChunkLoadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof ArmorStand && isBiplaneCore(entity)) {
                registerOrReconstructPlane((ArmorStand) entity);
            } else if (entity instanceof BlockDisplay) {
                // A part loading after its vehicle was rebuilt without it has been replaced by a
                // new display already, so this copy is removed instead of staying untracked.
                String linkedUuid = entity.getPersistentDataContainer().get(planeChildKey, PersistentDataType.STRING);
                Integer index = entity.getPersistentDataContainer().get(planePartIndexKey, PersistentDataType.INTEGER);
                BiplaneData data = linkedUuid == null ? null : activePlanes.get(UUID.fromString(linkedUuid));
                if (data != null && index != null && index >= 0 && index < data.displays.size()
                        && !data.displays.get(index).getUniqueId().equals(entity.getUniqueId())) {
                    entity.remove();
                }
            }
        }
    }

    /**
     * Only forgets the runtime entry. The core and displays stay in the world with their
     * persistent tags, so the vehicle is rebuilt when the chunk loads again. The timer would also
     * drop the entry on its next pass once the chunk is unloaded.
     */
    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        for (Entity entity : event.getChunk().getEntities()) {
            if (entity instanceof ArmorStand && isBiplaneCore(entity)) {
                activePlanes.remove(entity.getUniqueId());
            }
        }
    }

    /**
     * Creates a new vehicle of the given type at loc and registers it directly, without a
     * nearby-display scan. The pitch of the passed location is set to 0 in place, so the caller's
     * object changes too. The type string is stored as given; any value other than FIGHTER,
     * MOTORCYCLE or BOMBER is laid out as a biplane.
     */
    public void spawnPlane(Location loc, String type) {
        loc.setPitch(0.0f);
        // The core is the seat and the steering anchor. Being invisible, invulnerable and free of
        // gravity, it moves only when the timer or a handler teleports it.
        ArmorStand core = loc.getWorld().spawn(loc, ArmorStand.class);
        core.setInvisible(true);
        core.setInvulnerable(true);
        core.setGravity(false);
        core.setBasePlate(false);
        core.setMetadata("biplane_core", new FixedMetadataValue(plugin, true));
        // Writing the type to persistent data lets registerOrReconstructPlane pick the right
        // layout after a restart.
        core.getPersistentDataContainer().set(planeTypeKey, PersistentDataType.STRING, type);

        List<BlockDisplay> displays = new ArrayList<>();
        List<PlanePart> parts;
        double offHeight, backOffset;
        if (type.equals("FIGHTER")) {
            parts = fighterPartsList;
            offHeight = 2.0;
            backOffset = -1.0;
        } else if (type.equals("MOTORCYCLE")) {
            parts = motorcyclePartsList;
            offHeight = 1.5;
            backOffset = 0.0;
        } else if (type.equals("BOMBER")) {
            parts = bomberPartsList;
            offHeight = 2.0;
            backOffset = 0.0;
        } else {
            parts = partsList;
            offHeight = 2.0;
            backOffset = 0.0;
        }

        // Display i is spawned for part i and tagged with i. The timer and reconstruction both
        // rely on this alignment. Propellers start unrotated.
        for (int i = 0; i < parts.size(); i++) {
            PlanePart part = parts.get(i);
            Location partLoc = getRelativeLocation(loc, part.localX, part.localY + offHeight, part.localZ + backOffset);
            BlockDisplay bd = loc.getWorld().spawn(partLoc, BlockDisplay.class);
            bd.setBlock(part.blockData);
            bd.setGravity(false);
            bd.setInvulnerable(true);
            bd.setTransformation(new Transformation(part.translationOffset, new org.joml.Quaternionf(), part.scale, new org.joml.Quaternionf()));
            bd.setTeleportDuration(3);
            bd.setMetadata("biplane_child", new FixedMetadataValue(plugin, core.getUniqueId().toString()));
            bd.getPersistentDataContainer().set(planeChildKey, PersistentDataType.STRING, core.getUniqueId().toString());
            bd.getPersistentDataContainer().set(planePartIndexKey, PersistentDataType.INTEGER, i);
            displays.add(bd);
        }

        // Fresh state: engine off, 150 health, six missiles and no TNT.
        activePlanes.put(core.getUniqueId(), new BiplaneData(core, displays, parts, type));
    }

    /**
     * Schedules the per-tick simulation. Each pass drops entries whose chunk is unloaded and
     * cleans up cores that are gone or claimed. It then either flies the vehicle for its first
     * passenger, if that passenger is a player, or lets it idle, sink and despawn, and finally
     * repositions the displays when something changed. Removals are collected and applied after
     * the loop because the map is being iterated.
     */
    private void startFlightLoop() {
        new BukkitRunnable() {
            @Override
            public void run() {
                List<UUID> toRemove = new ArrayList<>();

                for (Map.Entry<UUID, BiplaneData> entry : activePlanes.entrySet()) {
                    BiplaneData data = entry.getValue();
                    ArmorStand core = data.core;

                    // The shift by 4 turns block coordinates into chunk coordinates and floors
                    // negative values correctly: block X -17 gives chunk -2. The check avoids
                    // moving a core whose chunk is not loaded. The displays are not removed in
                    // that case.
                    int cx = core.getLocation().getBlockX() >> 4;
                    int cz = core.getLocation().getBlockZ() >> 4;
                    if (!core.getWorld().isChunkLoaded(cx, cz)) {
                        toRemove.add(entry.getKey());
                        continue;
                    }
                    
                    // A core that is gone takes its displays with it here, which also covers cores
                    // killed or removed by anything outside this class.
                    if (!core.isValid() || core.isDead() || dismantlingPlanes.contains(entry.getKey())) {
                        cleanupDisplays(data);
                        toRemove.add(entry.getKey());
                        continue;
                    }

                    // Only the first passenger steers; any other riders are carried along.
                    Entity passenger = core.getPassengers().isEmpty() ? null : core.getPassengers().get(0);
                    if (passenger instanceof Player player) {
                        Location coreLoc = core.getLocation();
                        data.lastUsedTime = System.currentTimeMillis();
                        
                        // A motorcycle whose core has a solid block at feet or head height is
                        // moved to the nearest clear spot before steering, keeping its heading.
                        if (data.type.equals("MOTORCYCLE")) {
                            org.bukkit.block.Block feet = coreLoc.getBlock();
                            org.bukkit.block.Block head = coreLoc.clone().add(0, 1, 0).getBlock();
                            if (feet.getType().isSolid() || head.getType().isSolid()) {
                                Location safeLoc = findNearestSafeLocation(coreLoc);
                                // When no clear spot exists, the bike stays where it is and the
                                // rest of the tick works from the embedded position.
                                if (safeLoc != null) {
                                    safeLoc.setYaw(coreLoc.getYaw());
                                    safeLoc.setPitch(coreLoc.getPitch());
                                    // coreLoc follows the teleport, so movement this tick starts
                                    // from the freed position.
                                    core.teleport(safeLoc);
                                    coreLoc = safeLoc;
                                }
                            }
                        }
                        
                        // Sync player's looking yaw/pitch to the plane core
                        float playerYaw = player.getLocation().getYaw();
                        float playerPitch = player.getLocation().getPitch();
                        // coreLoc is a copy from getLocation. These angles reach the core only
                        // through the later teleport to nextLoc, which is cloned from it.
                        coreLoc.setYaw(playerYaw);
                        // Motorcycles stay level whatever the rider's pitch. Aircraft copy the
                        // pitch, which also tilts the displays through getRelativeLocation.
                        if (data.type.equals("MOTORCYCLE")) {
                            coreLoc.setPitch(0.0f);
                        } else {
                            coreLoc.setPitch(playerPitch);
                        }

                        // Fuel consumption system check every 100 ticks if engine is running
                        if (data.engineOn && plugin.getConfig().getBoolean("vehicles.fuelSystem.enabled", false) && data.tickCount % 100 == 0) {
                            String fuelItem = plugin.getConfig().getString("vehicles.fuelSystem.fuelItem", "COAL");
                            if (!consumeFuel(player, fuelItem)) {
                                data.engineOn = false;
                                player.sendMessage("§cOut of fuel! The engine sputtered and stopped.");
                                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_MINECART_RIDING, 1.0f, 1.2f);
                            }
                        }

                        // Acceleration & Propeller Logic
                        if (data.engineOn) {
                            // Speeds are in blocks per tick. The biplane and bomber reach 1.2 in
                            // 24 ticks at 0.05 per tick, and the fighter reaches 1.8 in 24 ticks
                            // at 0.075. The motorcycle reaches 0.8 in 14 ticks, because the
                            // fourteenth step would give 0.84 and is capped.
                            double maxSpeed = 1.20;
                            double accel = 0.05;
                            if (data.type.equals("FIGHTER")) {
                                maxSpeed = 1.80;
                                accel = 0.075;
                            } else if (data.type.equals("MOTORCYCLE")) {
                                maxSpeed = 0.80;
                                accel = 0.06;
                            }
                            data.speed = Math.min(data.speed + accel, maxSpeed);
                            // A running engine turns the propeller a fixed 0.6 radians per tick.
                            // Without power it turns in proportion to speed and stops when the
                            // vehicle does.
                            data.propellerAngle += 0.6;
                        } else {
                            // Coasting: a plane at 1.2 needs 60 ticks at 0.02 per tick to stop,
                            // and a motorcycle at 0.8 needs 20 ticks at 0.04.
                            double decel = data.type.equals("MOTORCYCLE") ? 0.04 : 0.02;
                            data.speed = Math.max(data.speed - decel, 0.0);
                            data.propellerAngle += data.speed * 0.4;
                        }

                        org.bukkit.util.Vector direction;
                        // Motorcycles drop the vertical part of the rider's view, so they move
                        // only horizontally; height changes come from the ground snapping below.
                        if (data.type.equals("MOTORCYCLE")) {
                            direction = player.getLocation().getDirection().setY(0).normalize();
                        } else {
                            direction = player.getLocation().getDirection().normalize();
                        }
                        
                        // Example: at speed 1.2, looking level along +Z, the core moves 1.2 blocks
                        // per tick, which the action bar shows as 24.0 m/s.
                        Location nextLoc = coreLoc.clone().add(direction.clone().multiply(data.speed));

                        // Void prevention (within 2 blocks of the world's minimum height)
                        if (nextLoc.getY() < nextLoc.getWorld().getMinHeight() + 2) {
                            player.sendMessage("§6§l[Motorcycle] §cPrevented falling into the void! Teleported back to spawn.");
                            Location spawnLoc = player.getWorld().getSpawnLocation();
                            nextLoc = spawnLoc;
                            // The rider travels with the core, so this one teleport moves both.
                            core.teleport(spawnLoc);
                            data.speed = 0.0;
                        }

                        // Soft gravity effect when flying at low speeds
                        if (!data.type.equals("MOTORCYCLE") && !data.engineOn && data.speed < 0.2) {
                            Location checkGround = nextLoc.clone().subtract(0, 0.5, 0);
                            if (!checkGround.getBlock().getType().isSolid()) {
                                nextLoc.add(0, -0.08, 0);
                            }
                        }

                        // Collision detection
                        boolean collision = false;
                        if (data.type.equals("MOTORCYCLE")) {
                            // 1. Ground snapping for steps and slopes
                            // (skipped for a short time after a hop)
                            boolean onAir = (System.currentTimeMillis() - data.lastShotTime) < 350;
                            
                            // onAir is true for 350 ms after a hop, because onPlayerAnimation
                            // stores the hop time in lastShotTime. During that window the ground
                            // scan and the fall are both skipped, so the 0.8-block hop is not
                            // pulled straight back down.
                            Location probeLoc = nextLoc.clone();
                            boolean groundFound = false;
                            
                            if (!onAir) {
                                // Scans the column of the next position from one block above the
                                // current height down to four below, six blocks in all. It snaps
                                // onto the first solid block whose top is at most 1.05 above the
                                // current height and has two free blocks over it.
                                double targetY = coreLoc.getY();
                                int startScanY = (int) Math.floor(targetY) + 1; // One block above
                                int endScanY = (int) Math.floor(targetY) - 4;   // Scan down 4 blocks max for slopes/steps
                                
                                for (int yScan = startScanY; yScan >= endScanY; yScan--) {
                                    org.bukkit.block.Block gBlock = probeLoc.getWorld().getBlockAt(probeLoc.getBlockX(), yScan, probeLoc.getBlockZ());
                                    if (gBlock.getType().isSolid()) {
                                        // Example: at Y 64.0 on flat ground, driving into a
                                        // one-block step, the scan finds the step at 64. Its top
                                        // of 65 is at most 65.05, and 65 and 66 above it are free,
                                        // so the bike climbs to 65. A two-high wall puts a solid
                                        // block at 65, whose top of 66 is rejected, and the lower
                                        // blocks fail the headroom test.
                                        double snappedY = yScan + 1.0;
                                        // Prevent jumping onto walls: only snap up if it's within +1.05 blocks of our current Y
                                        // (or any step down which is always safe)
                                        if (snappedY <= targetY + 1.05) {
                                            // Check headroom clearance (2 free blocks above the floor block)
                                            org.bukkit.block.Block headClearance1 = probeLoc.getWorld().getBlockAt(probeLoc.getBlockX(), yScan + 1, probeLoc.getBlockZ());
                                            org.bukkit.block.Block headClearance2 = probeLoc.getWorld().getBlockAt(probeLoc.getBlockX(), yScan + 2, probeLoc.getBlockZ());
                                            if (!headClearance1.getType().isSolid() && !headClearance2.getType().isSolid()) {
                                                nextLoc.setY(snappedY);
                                                groundFound = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                
                                // With no snap target, the bike drops 0.25 blocks per tick, and
                                // the wall check then runs on the lowered point.
                                if (!groundFound) {
                                    // No ground found: fall by 0.25 blocks this tick
                                    nextLoc.add(0, -0.25, 0);
                                }
                            }

                            // 2. Horizontal wall collision check at foot and head height
                            double[] frontOffsets = {0.0, 0.65, -0.65};
                            // Probes the next position, plus points 0.65 blocks ahead and behind
                            // along the travel direction, each at foot and head height; any solid
                            // block counts as a collision. The Y has already been snapped, so a
                            // step that was just climbed is not seen as a wall.
                            for (double offset : frontOffsets) {
                                Location probe = nextLoc.clone();
                                if (offset != 0.0) {
                                    probe.add(direction.clone().multiply(offset)); // Probe ahead or behind
                                }
                                int bFootY = (int) Math.floor(probe.getY());
                                int bHeadY = bFootY + 1;
                                
                                org.bukkit.block.Block bFoot = probe.getWorld().getBlockAt(probe.getBlockX(), bFootY, probe.getBlockZ());
                                org.bukkit.block.Block bHead = probe.getWorld().getBlockAt(probe.getBlockX(), bHeadY, probe.getBlockZ());
                                
                                if (bFoot.getType().isSolid() || bHead.getType().isSolid()) {
                                    collision = true;
                                    break;
                                }
                            }
                        } else {
                            // Standard Biplane/Fighter horizontal steering collisions
                            if (data.speed > 0.05) {
                                if (nextLoc.getBlock().getType().isSolid()) {
                                    collision = true;
                                }
                            }
                        }

                        if (collision) {
                            // On any collision the core is not moved to nextLoc this tick. The
                            // motorcycle's speed drops to zero but its engine stays on, so it
                            // accelerates again on the next tick.
                            if (data.type.equals("MOTORCYCLE")) {
                                // Stop completely
                                data.speed = 0.0;
                                
                                // Step back a little, or move to the nearest safe spot if that is blocked
                                org.bukkit.util.Vector vectorBack = direction.clone().multiply(-0.4);
                                // The step back is measured from the position before this tick's
                                // move: 0.4 blocks against the travel direction, taken only if
                                // both the foot and head blocks there are clear. Otherwise the
                                // nearest safe spot is used, and if there is none the core stays
                                // where it is.
                                Location backCoreLoc = coreLoc.clone().add(vectorBack);
                                org.bukkit.block.Block bFoot = backCoreLoc.getWorld().getBlockAt(backCoreLoc.getBlockX(), (int) Math.floor(backCoreLoc.getY()), backCoreLoc.getBlockZ());
                                org.bukkit.block.Block bHead = backCoreLoc.getWorld().getBlockAt(backCoreLoc.getBlockX(), (int) Math.floor(backCoreLoc.getY()) + 1, backCoreLoc.getBlockZ());
                                
                                if (!bFoot.getType().isSolid() && !bHead.getType().isSolid()) {
                                    core.teleport(backCoreLoc);
                                } else {
                                    Location safeLoc = findNearestSafeLocation(coreLoc);
                                    if (safeLoc != null) {
                                        safeLoc.setYaw(coreLoc.getYaw());
                                        safeLoc.setPitch(coreLoc.getPitch());
                                        core.teleport(safeLoc);
                                    }
                                }
                                nextLoc.getWorld().playSound(nextLoc, org.bukkit.Sound.ENTITY_ARMOR_STAND_HIT, 0.8f, 0.5f);
                            } else {
                                // Standard Biplane/Fighter crash
                                if (data.type.equals("FIGHTER")) {
                                    player.sendMessage("§8§l[Fighter Jet] §cCRASH! Engine stalled.");
                                } else {
                                    player.sendMessage("§c§l[Biplane] CRASH! Engine stalled.");
                                }
                                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.8f);
                                player.getWorld().spawnParticle(org.bukkit.Particle.EXPLOSION_LARGE, player.getLocation(), 3, 0.5, 0.5, 0.5, 0.1);
                                // A plane crash stops the engine as well as the speed, so the
                                // pilot must restart it. Hull health is not reduced by the crash.
                                data.engineOn = false;
                                data.speed = 0.0;
                            }
                        } else {
                            // The passenger rides with the core, so moving the core alone moves
                            // the rider. The displays follow in the visual update below.
                            core.teleport(nextLoc);
                            
                            // Exhaust particles
                            if (data.type.equals("FIGHTER") && data.engineOn) {
                                // The exhaust point sits 2 blocks up and 3.2 back from the core,
                                // at the tail of the fighter's shifted model.
                                Location exhaustLoc = getRelativeLocation(nextLoc, 0.0, 2.0, -3.2);
                                World particleWorld = nextLoc.getWorld();
                                particleWorld.spawnParticle(org.bukkit.Particle.FLAME, exhaustLoc, 2, 0.05, 0.05, 0.05, 0.02);
                                particleWorld.spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, exhaustLoc, 3, 0.1, 0.1, 0.1, 0.01);
                            } else if (data.type.equals("MOTORCYCLE") && data.engineOn) {
                                // Motorcycle smoke appears every other tick, with a flame added
                                // above 0.2 blocks per tick, and the engine sound plays every
                                // fifth tick.
                                if (data.tickCount % 2 == 0) {
                                    Location exhaustLoc = getRelativeLocation(nextLoc, 0.3, 0.1, -0.9);
                                    World pWorld = nextLoc.getWorld();
                                    pWorld.spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, exhaustLoc, 1, 0.02, 0.02, 0.02, 0.01);
                                    if (data.speed > 0.2) {
                                        pWorld.spawnParticle(org.bukkit.Particle.FLAME, exhaustLoc, 1, 0.01, 0.01, 0.01, 0.005);
                                    }
                                }
                                if (data.tickCount % 5 == 0) {
                                    nextLoc.getWorld().playSound(nextLoc, org.bukkit.Sound.ENTITY_MINECART_RIDING, 0.5f, 1.4f);
                                }
                            }
                        }

                        // The status line is sent on every ridden tick, so it stays on screen the
                        // whole time. speedStr is speed times 20 ticks per second with one
                        // decimal; for example, 0.8 becomes "16.0".
                        String engStatus = data.engineOn ? "§a§lRUNNING" : "§c§lOFF";
                        String speedStr = String.format("%.1f", data.speed * 20.0);
                        if (data.type.equals("FIGHTER")) {
                            player.sendActionBar(ChatColor.translateAlternateColorCodes('&', 
                                "&bSpeed: &e" + speedStr + " m/s &r| &cMissiles: &e" + data.missiles + "/6 &r| &aLeft-Click to Fire Missile"));
                        } else if (data.type.equals("BOMBER")) {
                            player.sendActionBar(ChatColor.translateAlternateColorCodes('&', 
                                "&c&lHeavy Bomber &r| &6Engine: " + engStatus + " &r| &bSpeed: &e" + speedStr + " m/s &r| &cTNT: &e" + data.tnt + "/16 &r| &aLeft-Click to Drop Bomb"));
                        } else if (data.type.equals("MOTORCYCLE")) {
                            player.sendActionBar(ChatColor.translateAlternateColorCodes('&', 
                                "&6&lIron Motorcycle &r| &6Engine: " + engStatus + " &r| &bSpeed: &e" + speedStr + " m/s &r| &eRight-Click / Press F to Toggle &r| &aLeft-Click to Hop"));
                        } else {
                            player.sendActionBar(ChatColor.translateAlternateColorCodes('&', 
                                "&d&lRedwood Biplane &r| &6Engine: " + engStatus + " &r| &bSpeed: &e" + speedStr + " m/s &r| &eRight-Click / Press F to Toggle &r| &aLeft-Click to Fire"));
                        }
                    } else {
                        // Abandoned plane behavior
                        Location coreLoc = core.getLocation();
                        // Without a player the vehicle is powered down every tick. The propeller
                        // angle shrinks by 10% per tick, so display updates driven by spinning
                        // stop once the angle falls to 0.1 radians or less, where the per-tick
                        // change drops to 0.01 or less.
                        data.engineOn = false;
                        data.speed = 0.0;
                        data.propellerAngle *= 0.9;
                        
                        // vehicles.despawnWhenUnused is in seconds, and 0 or less disables it.
                        // With 300, a vehicle left unridden for more than 300000 ms is removed
                        // along with its displays, and no item is returned for it.
                        int despawnTime = plugin.getConfig().getInt("vehicles.despawnWhenUnused", 0);
                        if (despawnTime > 0 && System.currentTimeMillis() - data.lastUsedTime > despawnTime * 1000L) {
                            cleanupDisplays(data);
                            core.remove();
                            toRemove.add(entry.getKey());
                            continue;
                        }

                        // An unridden motorcycle settles onto ground found by scanning from three
                        // blocks above to four below the core's block. It takes the highest solid
                        // block with one free block over it, which can lift the core upward.
                        // Without such a block, it falls 0.15 blocks per tick.
                        if (data.type.equals("MOTORCYCLE")) {
                            // Free fall with grounding scan
                            boolean grounded = false;
                            int scanYStart = coreLoc.getBlockY() + 3;
                            int scanYEnd = coreLoc.getBlockY() - 4;
                            for (int yScan = scanYStart; yScan >= scanYEnd; yScan--) {
                                org.bukkit.block.Block gBlock = coreLoc.getWorld().getBlockAt(coreLoc.getBlockX(), yScan, coreLoc.getBlockZ());
                                if (gBlock.getType().isSolid()) {
                                    org.bukkit.block.Block headClearance = coreLoc.getWorld().getBlockAt(coreLoc.getBlockX(), yScan + 1, coreLoc.getBlockZ());
                                    if (!headClearance.getType().isSolid()) {
                                        coreLoc.setY(yScan + 1.0);
                                        core.teleport(coreLoc);
                                        grounded = true;
                                        break;
                                    }
                                }
                            }
                            if (!grounded) {
                                core.teleport(coreLoc.add(0, -0.15, 0));
                            }
                        } else {
                            // Soft sinking gravity
                            if (!coreLoc.clone().subtract(0, 0.1, 0).getBlock().getType().isSolid()) {
                                // Unridden aircraft sink 0.15 blocks per tick until the block 0.1
                                // below the core is solid.
                                core.teleport(coreLoc.add(0, -0.15, 0));
                            }
                        }
                    }

                    // Incremented once per pass for every vehicle that reaches this point, whether
                    // ridden or idle.
                    data.tickCount++;
                    
                    // Evaluate if we should run heavy rotational math and block display teleportation
                    boolean positionChanged = data.lastLoc == null || data.lastLoc.getWorld() != core.getLocation().getWorld() ||
                            data.lastLoc.distanceSquared(core.getLocation()) > 0.0001 ||
                            Math.abs(data.lastLoc.getYaw() - core.getLocation().getYaw()) > 0.01 ||
                            Math.abs(data.lastLoc.getPitch() - core.getLocation().getPitch()) > 0.01;
                            
                    // positionChanged treats a move of more than 0.01 blocks, or a yaw or pitch
                    // change above 0.01 degrees, as a change. The world comparison comes first
                    // because Location.distanceSquared throws when the worlds differ. isSpinning
                    // stays true while the vehicle is powered or moving, or while the angle has
                    // changed by more than 0.01 radians since the last drawn state.
                    boolean isSpinning = data.engineOn || data.speed > 0.001 || Math.abs(data.propellerAngle - data.lastPropellerAngle) > 0.01;
                            
                    boolean updateVisuals = false;
                    // Ridden vehicles refresh on every third tick even when still, and at once
                    // when they move. Idle vehicles refresh only when something changed, so parked
                    // vehicles cost no teleports.
                    if (passenger instanceof Player) {
                        // Ridden vehicles update when moving and at least every third tick
                        if (data.tickCount % 3 == 0 || positionChanged) {
                            updateVisuals = true;
                        }
                    } else {
                        // Unridden vehicles only update while moving or spinning
                        if (positionChanged || isSpinning) {
                            updateVisuals = true;
                        }
                    }
                    
                    // The same per-type offsets as in spawnPlane and registerOrReconstructPlane.
                    if (updateVisuals) {
                        Location actualCore = core.getLocation();
                        double offHeight, backOffset;
                        if (data.type.equals("FIGHTER")) {
                            offHeight = 2.0;
                            backOffset = -1.0;
                        } else if (data.type.equals("MOTORCYCLE")) {
                            offHeight = 1.5;
                            backOffset = 0.0;
                        } else if (data.type.equals("BOMBER")) {
                            offHeight = 2.0;
                            backOffset = 0.0;
                        } else {
                            offHeight = 2.0;
                            backOffset = 0.0;
                        }

                        // Relies on displays and parts being index-aligned, which both spawnPlane
                        // and reconstruction ensure.
                        for (int i = 0; i < data.displays.size(); i++) {
                            BlockDisplay bd = data.displays.get(i);
                            PlanePart part = data.parts.get(i);

                            double rotatedLocalX = part.localX;
                            double rotatedLocalY = part.localY;
                            double rotatedLocalZ = part.localZ;

                            // Rotates the part's X and Y about its pivot by the propeller angle
                            // and leaves Z unchanged. Example: the biplane's top blade at (0, 1)
                            // with angle pi/2 moves to (-1, 0), while its Z of 2.1 keeps it in the
                            // propeller plane.
                            if (part.isPropeller) {
                                double rad = data.propellerAngle;
                                double cosA = Math.cos(rad);
                                double sinA = Math.sin(rad);

                                // Rotate around local Z axis (spins in the X-Y plane of the plane)
                                double dx = part.localX - part.pivotX;
                                double dy = part.localY - part.pivotY;

                                rotatedLocalX = part.pivotX + (dx * cosA - dy * sinA);
                                rotatedLocalY = part.pivotY + (dx * sinA + dy * cosA);
                            }

                            // The rotated offset is applied in the core's current frame, so the
                            // blades turn in a plane facing the flight direction and the whole
                            // model follows yaw and pitch.
                            Location partLoc = getRelativeLocation(actualCore, rotatedLocalX, rotatedLocalY + offHeight, rotatedLocalZ + backOffset);

                            // Move the display part to its place on the vehicle
                            bd.teleport(partLoc);
                        }

                        // Update last stored states
                        data.lastLoc = actualCore.clone();
                        // Stored only when the displays were actually moved, so a skipped tick
                        // still compares against the last drawn state.
                        data.lastPropellerAngle = data.propellerAngle;
                    }
                }

                // Applied after the loop, because removing from the HashMap while iterating its
                // entry set throws ConcurrentModificationException.
                for (UUID uid : toRemove) {
                    activePlanes.remove(uid);
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Removes every display that is still alive. The list in BiplaneData keeps its references.
     */
    private void cleanupDisplays(BiplaneData data) {
        for (BlockDisplay bd : data.displays) {
            if (bd.isValid()) {
                bd.remove();
            }
        }
    }

    /**
     * Lets exactly one caller remove a given core: the first call adds the UUID and returns true,
     * and every later call returns false. Block clicks, entity clicks, damage, disconnects and
     * cleanup can all reach the same core, so each removal path claims first and only the winner
     * hands out the item.
     */
    private boolean claimPlaneDismantle(UUID planeId) {
        if (planeId == null || dismantlingPlanes.contains(planeId)) return false;
        dismantlingPlanes.add(planeId);
        return true;
    }

    /**
     * Removes the displays and the registry entry even when core is null. It then strips both core
     * tags and removes the stand if it is still valid, so an invalid stand keeps no vehicle tags
     * either.
     */
    private void removePlaneCore(ArmorStand core, BiplaneData data, UUID planeId) {
        cleanupDisplays(data);
        activePlanes.remove(planeId);
        if (core == null) return;
        if (core.hasMetadata("biplane_core")) {
            core.removeMetadata("biplane_core", plugin);
        }
        // Without the persistent key, isBiplaneCore no longer recognises this stand after a
        // restart, so it cannot be reconstructed.
        core.getPersistentDataContainer().remove(planeTypeKey);
        if (core.isValid()) {
            core.remove();
        }
    }

    /**
     * Maps the stored type to the item that redeploys it. Unknown types get the biplane item,
     * matching the layout fallback.
     */
    private ItemStack planeItemFor(BiplaneData data) {
        if (data.type.equals("FIGHTER")) return plugin.createFighterItem();
        if (data.type.equals("MOTORCYCLE")) return plugin.createMotorcycleItem();
        if (data.type.equals("BOMBER")) return plugin.createBomberItem();
        return plugin.createBiplaneItem();
    }

    private String planeDismantleMessage(BiplaneData data) {
        if (data.type.equals("FIGHTER")) return "§8§l[Fighter Jet] §eIron Fighter Jet dismantled.";
        if (data.type.equals("MOTORCYCLE")) return "§6§l[Motorcycle] §eIron Motorcycle picked up.";
        if (data.type.equals("BOMBER")) return "§c§l[Heavy Bomber] §eHeavy Bomber dismantled.";
        return "§d§l[Biplane] §eRedwood Biplane dismantled.";
    }

    /**
     * addItem returns the stacks that did not fit, and each one is dropped at the player's feet,
     * so a full inventory still receives the item on the ground.
     */
    private void giveItemOrDrop(Player player, ItemStack item) {
        if (item == null || item.getAmount() <= 0) return;
        for (ItemStack leftover : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    /**
     * Works in three stages, in order. First, it deploys a vehicle from a tagged item clicked on a
     * block. Next come the controls for a player already riding a core: ammunition loading and the
     * engine toggle. Last, a player riding nothing picks a nearby core to load, dismantle or
     * board. Each stage returns once it has handled the click.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        // Only right-clicks on a block deploy, because the spawn point is derived from the clicked
        // block.
        if (item != null && item.hasItemMeta() && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            ItemMeta meta = item.getItemMeta();
            // The keys are checked in a fixed order, so an item carrying several of them deploys
            // the first matching type.
            if (meta.getPersistentDataContainer().has(plugin.planeKey, PersistentDataType.STRING)) {
                event.setCancelled(true);
                // Centre of the block's top face: clicking the block at (10, 63, -4) spawns the
                // vehicle at (10.5, 64, -3.5), facing the way the player faces.
                Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
                spawnLoc.setYaw(event.getPlayer().getLocation().getYaw());
                spawnLoc.setPitch(0.0f);
                spawnPlane(spawnLoc, "BIPLANE");
                // One item is consumed on every deploy, in any game mode.
                item.setAmount(item.getAmount() - 1);
                event.getPlayer().sendMessage("§d§l[Biplane] §eRedwood Biplane deployed! Right-click to board.");
                return;
            } else if (meta.getPersistentDataContainer().has(plugin.fighterKey, PersistentDataType.STRING)) {
                event.setCancelled(true);
                Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
                spawnLoc.setYaw(event.getPlayer().getLocation().getYaw());
                spawnLoc.setPitch(0.0f);
                spawnPlane(spawnLoc, "FIGHTER");
                item.setAmount(item.getAmount() - 1);
                event.getPlayer().sendMessage("§8§l[Fighter Jet] §eIron Fighter Jet deployed! Right-click to board.");
                return;
            } else if (meta.getPersistentDataContainer().has(plugin.motorcycleKey, PersistentDataType.STRING)) {
                event.setCancelled(true);
                Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
                spawnLoc.setYaw(event.getPlayer().getLocation().getYaw());
                spawnLoc.setPitch(0.0f);
                spawnPlane(spawnLoc, "MOTORCYCLE");
                item.setAmount(item.getAmount() - 1);
                event.getPlayer().sendMessage("§6§l[Motorcycle] §eIron Motorcycle deployed! Right-click to board.");
                return;
            } else if (meta.getPersistentDataContainer().has(plugin.bomberKey, PersistentDataType.STRING)) {
                event.setCancelled(true);
                Location spawnLoc = event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5);
                spawnLoc.setYaw(event.getPlayer().getLocation().getYaw());
                spawnLoc.setPitch(0.0f);
                spawnPlane(spawnLoc, "BOMBER");
                item.setAmount(item.getAmount() - 1);
                event.getPlayer().sendMessage("§c§l[Heavy Bomber] §eHeavy Bomber deployed! Right-click to board.");
                return;
            }
        }

        // Right-clicks in the air also count, so a seated pilot can toggle the engine without a
        // block in reach.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) {
            Entity veh = player.getVehicle();
            if (veh instanceof ArmorStand && isBiplaneCore(veh)) {
                // Only the first passenger, the pilot, controls the vehicle.
                boolean isRider = !veh.getPassengers().isEmpty() && veh.getPassengers().get(0).equals(player);
                if (!isRider) return;

                BiplaneData data = getOrReconstructData(veh);
                if (data == null) return;

                // PlayerInteractEvent fires once per hand. Acting only on the main hand keeps one
                // click from toggling the engine twice, and the off-hand call falls through
                // harmlessly because the player is still riding.
                if (event.getHand() == EquipmentSlot.HAND) {
                    // Ammo refill check
                    ItemStack itemInHand = player.getInventory().getItemInMainHand();
                    // A fighter reload needs a speed of at most 0.1 and the engine off. One
                    // gunpowder refills to six, however many missiles were left.
                    if (itemInHand != null && itemInHand.getType() == Material.GUNPOWDER) {
                        event.setCancelled(true);
                        if (data.type.equals("FIGHTER")) {
                            if (data.speed > 0.1 || data.engineOn) {
                                player.sendMessage("§8§l[Fighter Jet] §cYou must land and shut down the engine to replenish missiles!");
                                return;
                            }
                            if (data.missiles >= 6) {
                                player.sendMessage("§8§l[Fighter Jet] §aMissiles are already full!");
                                return;
                            }
                            data.missiles = 6;
                            itemInHand.setAmount(itemInHand.getAmount() - 1);
                            player.sendMessage("§8§l[Fighter Jet] §aMissiles replenished to 6/6!");
                            player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.5f);
                            player.getWorld().spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, veh.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                        } else {
                            player.sendMessage("§d§l[Biplane] §cThis plane does not have a missile system!");
                        }
                        return;
                    } else if (itemInHand != null && itemInHand.getType() == Material.TNT) {
                        event.setCancelled(true);
                        if (data.type.equals("BOMBER")) {
                            if (data.speed > 0.2 || data.engineOn) {
                                player.sendMessage("§c§l[Heavy Bomber] §cYou must land and shut down the engine to load TNT bombs!");
                                return;
                            }
                            if (data.tnt >= 16) {
                                player.sendMessage("§c§l[Heavy Bomber] §aTNT Bomb Bay is already full! (16/16 TNT)");
                                return;
                            }
                            // Loads as many TNT as fit: with 10 loaded and 64 in hand, 6 are added
                            // and 58 remain. In creative mode the stack is not reduced.
                            int added = Math.min(16 - data.tnt, itemInHand.getAmount());
                            if (player.getGameMode() != GameMode.CREATIVE) {
                                itemInHand.setAmount(itemInHand.getAmount() - added);
                            }
                            data.tnt += added;
                            player.sendMessage("§c§l[Heavy Bomber] §aLoaded " + added + " TNT bomb(s)! Total Payload: §e" + data.tnt + "/16 TNT");
                            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ARMOR_STAND_PLACE, 1.0f, 1.2f);
                            player.getWorld().spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, veh.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                        } else {
                            player.sendMessage("§d§l[Vehicle] §cThis vehicle does not have a bomb bay!");
                        }
                        return;
                    }

                    // Toggle engine
                    event.setCancelled(true);
                    // Fuel is needed only to start the engine, and stopping always works. This
                    // check does not consume fuel; the timer takes it every 100 ticks while the
                    // engine runs.
                    boolean newState = !data.engineOn;
                    if (newState && plugin.getConfig().getBoolean("vehicles.fuelSystem.enabled", false)) {
                        String fuelItem = plugin.getConfig().getString("vehicles.fuelSystem.fuelItem", "COAL");
                        if (!hasFuel(player, fuelItem)) {
                            player.sendMessage("§cYou need " + fuelItem + " in your inventory to start the engine!");
                            return;
                        }
                    }
                    data.engineOn = newState;
                    player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_MINECART_RIDING, 1.0f, 
                        data.engineOn ? 0.6f : 1.2f);
                    String onMsg = "§a§l[Biplane] Engine Started!";
                    String offMsg = "§c§l[Biplane] Engine Stopped.";
                    if (data.type.equals("FIGHTER")) {
                        onMsg = "§a§l[Fighter Jet] Engine Started!";
                        offMsg = "§c§l[Fighter Jet] Engine Stopped.";
                    } else if (data.type.equals("MOTORCYCLE")) {
                        onMsg = "§a§l[Motorcycle] Engine Started!";
                        offMsg = "§c§l[Motorcycle] Engine Stopped.";
                    }
                    player.sendMessage(data.engineOn ? onMsg : offMsg);
                    return;
                }
            }
        }

        // Mounting right clicking plane core
        if ((event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR) && player.getVehicle() == null) {
            // Searches for a target to mount when the player rides nothing: cores within a 4-block
            // box, nearest first. A core closer than 1.5 blocks is accepted in any direction. A
            // farther one must lie within about 72.5 degrees of the view, because the dot product
            // of the two unit vectors must exceed 0.3.
            ArmorStand targetedStand = null;
            double minDistance = 4.0;

            List<Entity> nearbyEntities = player.getNearbyEntities(4.0, 4.0, 4.0);
            for (Entity ent : nearbyEntities) {
                if (ent instanceof ArmorStand && isBiplaneCore(ent)) {
                    // Distance is measured from the player's feet, while the view test uses the
                    // eyes. minDistance shrinks with each accepted core, so a farther core never
                    // replaces a nearer one.
                    double dist = player.getLocation().distance(ent.getLocation());
                    if (dist < minDistance) {
                        if (dist < 1.5) {
                            minDistance = dist;
                            targetedStand = (ArmorStand) ent;
                        } else {
                            org.bukkit.util.Vector toEnt = ent.getLocation().toVector().subtract(player.getEyeLocation().toVector());
                            org.bukkit.util.Vector playerDir = player.getLocation().getDirection().normalize();
                            if (playerDir.dot(toEnt.normalize()) > 0.3) {
                                minDistance = dist;
                                targetedStand = (ArmorStand) ent;
                            }
                        }
                    }
                }
            }

            if (targetedStand != null) {
                UUID planeId = targetedStand.getUniqueId();
                BiplaneData data = getOrReconstructData(targetedStand);
                if (data != null) {
                    // Cancelled before any branch, so the click is not also treated as an ordinary
                    // use of the held item.
                    event.setCancelled(true);

                    // Ammo refill check for non-seated clicks
                    ItemStack itemInHand = player.getInventory().getItemInMainHand();
                    // The reload checks mirror the seated path, so a player on foot can rearm a
                    // parked vehicle just by clicking near it.
                    if (itemInHand != null && itemInHand.getType() == Material.GUNPOWDER) {
                        if (data.type.equals("FIGHTER")) {
                            if (data.speed > 0.1 || data.engineOn) {
                                player.sendMessage("§8§l[Fighter Jet] §cYou must land and shut down the engine to replenish missiles!");
                                return;
                            }
                            if (data.missiles >= 6) {
                                player.sendMessage("§8§l[Fighter Jet] §aMissiles are already full!");
                                return;
                            }
                            data.missiles = 6;
                            itemInHand.setAmount(itemInHand.getAmount() - 1);
                            player.sendMessage("§8§l[Fighter Jet] §aMissiles replenished to 6/6!");
                            player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.5f);
                            player.getWorld().spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, targetedStand.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                            return;
                        } else {
                            player.sendMessage("§d§l[Biplane] §cThis plane does not have a missile system!");
                            return;
                        }
                    } else if (itemInHand != null && itemInHand.getType() == Material.TNT) {
                        if (data.type.equals("BOMBER")) {
                            if (data.speed > 0.2 || data.engineOn) {
                                player.sendMessage("§c§l[Heavy Bomber] §cYou must land and shut down the engine to load TNT bombs!");
                                return;
                            }
                            if (data.tnt >= 16) {
                                player.sendMessage("§c§l[Heavy Bomber] §aTNT Bomb Bay is already full! (16/16 TNT)");
                                return;
                            }
                            // Same loading arithmetic as the seated path: the payload is capped at
                            // 16, and creative players keep their stack.
                            int added = Math.min(16 - data.tnt, itemInHand.getAmount());
                            if (player.getGameMode() != GameMode.CREATIVE) {
                                itemInHand.setAmount(itemInHand.getAmount() - added);
                            }
                            data.tnt += added;
                            player.sendMessage("§c§l[Heavy Bomber] §aLoaded " + added + " TNT bomb(s)! Total Payload: §e" + data.tnt + "/16 TNT");
                            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ARMOR_STAND_PLACE, 1.0f, 1.2f);
                            player.getWorld().spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, targetedStand.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                            return;
                        } else {
                            player.sendMessage("§d§l[Vehicle] §cThis vehicle does not have a bomb bay!");
                            return;
                        }
                    }

                    // Sneak-clicking packs the vehicle up. The claim comes first, so a second
                    // event for the same click cannot hand out a second item; then the core and
                    // parts are removed, and the loaded TNT and the vehicle item are returned.
                    if (player.isSneaking()) {
                        if (!claimPlaneDismantle(planeId)) return;
                        // Dismantle item
                        removePlaneCore(targetedStand, data, planeId);
                        // The payload comes back as a single TNT stack of data.tnt items, at most
                        // 16.
                        if (data.tnt > 0) {
                            player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(Material.TNT, data.tnt));
                        }
                        giveItemOrDrop(player, planeItemFor(data));
                        player.sendMessage(planeDismantleMessage(data));
                        return;
                    }

                    // Pilot the plane
                    if (targetedStand.getPassengers().isEmpty()) {
                        targetedStand.addPassenger(player);
                        String boardMsg = "§d§l[Biplane] §eBoarded Redwood Biplane!";
                        if (data.type.equals("FIGHTER")) {
                            boardMsg = "§8§l[Fighter Jet] §eBoarded Iron Fighter Jet!";
                        } else if (data.type.equals("MOTORCYCLE")) {
                            boardMsg = "§6§l[Motorcycle] §eMounted Iron Motorcycle!";
                        } else if (data.type.equals("BOMBER")) {
                            boardMsg = "§c§l[Heavy Bomber] §eBoarded Heavy Bomber!";
                        }
                        player.sendMessage(boardMsg);
                    }
                }
            }
        }
    }

    /**
     * Handles a direct right-click on the invisible core stand: missile reload, sneak-dismantle or
     * boarding. TNT loading and the engine toggle are not part of this path. getOrReconstructData
     * also registers a core that has not been registered yet.
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Entity clicked = event.getRightClicked();
        if (clicked instanceof ArmorStand && isBiplaneCore(clicked)) {
            event.setCancelled(true);
            Player player = event.getPlayer();
            UUID planeId = clicked.getUniqueId();
            BiplaneData data = getOrReconstructData(clicked);
            if (data == null) return;

            ItemStack itemInMainHand = player.getInventory().getItemInMainHand();
            if (itemInMainHand != null && itemInMainHand.getType() == Material.GUNPOWDER) {
                if (data.type.equals("FIGHTER")) {
                    if (data.speed > 0.1 || data.engineOn) {
                        player.sendMessage("§8§l[Fighter Jet] §cYou must land and shut down the engine to replenish missiles!");
                        return;
                    }
                    if (data.missiles >= 6) {
                        player.sendMessage("§8§l[Fighter Jet] §aMissiles are already full!");
                        return;
                    }
                    data.missiles = 6;
                    itemInMainHand.setAmount(itemInMainHand.getAmount() - 1);
                    player.sendMessage("§8§l[Fighter Jet] §aMissiles replenished to 6/6!");
                    player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.5f);
                    player.getWorld().spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, clicked.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                } else {
                    player.sendMessage("§d§l[Biplane] §cThis plane does not have a missile system!");
                }
                return;
            }

            // Dismantling follows the same claim-then-remove order as the block-click path, so
            // when several handlers see one click, only the first claim succeeds.
            if (player.isSneaking()) {
                if (!claimPlaneDismantle(planeId)) return;
                // Dismantle item
                removePlaneCore((ArmorStand) clicked, data, planeId);
                if (data.tnt > 0) {
                    player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(Material.TNT, data.tnt));
                }
                giveItemOrDrop(player, planeItemFor(data));
                player.sendMessage(planeDismantleMessage(data));
                return;
            }

            // mount player
            if (clicked.getPassengers().isEmpty()) {
                clicked.addPassenger(player);
                String boardMsg = "§d§l[Biplane] §eBoarded Redwood Biplane!";
                if (data.type.equals("FIGHTER")) {
                    boardMsg = "§8§l[Fighter Jet] §eBoarded Iron Fighter Jet!";
                } else if (data.type.equals("MOTORCYCLE")) {
                    boardMsg = "§6§l[Motorcycle] §eMounted Iron Motorcycle!";
                } else if (data.type.equals("BOMBER")) {
                    boardMsg = "§c§l[Heavy Bomber] §eBoarded Heavy Bomber!";
                }
                player.sendMessage(boardMsg);
            }
        }
    }

    /**
     * The at-entity variant of the same click. Besides reload, dismantle and boarding, it toggles
     * the engine when the clicking player is the pilot, for the main hand only.
     */
    @EventHandler
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        Entity clicked = event.getRightClicked();
        if (clicked instanceof ArmorStand && isBiplaneCore(clicked)) {
            event.setCancelled(true);
            Player player = event.getPlayer();
            UUID planeId = clicked.getUniqueId();
            BiplaneData data = getOrReconstructData(clicked);
            if (data == null) return;

            ItemStack itemInHand = player.getInventory().getItemInMainHand();
            if (itemInHand != null && itemInHand.getType() == Material.GUNPOWDER) {
                if (data.type.equals("FIGHTER")) {
                    if (data.speed > 0.1 || data.engineOn) {
                        player.sendMessage("§8§l[Fighter Jet] §cYou must land and shut down the engine to replenish missiles!");
                        return;
                    }
                    if (data.missiles >= 6) {
                        player.sendMessage("§8§l[Fighter Jet] §aMissiles are already full!");
                        return;
                    }
                    data.missiles = 6;
                    itemInHand.setAmount(itemInHand.getAmount() - 1);
                    player.sendMessage("§8§l[Fighter Jet] §aMissiles replenished to 6/6!");
                    player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_CHEST_CLOSE, 1.0f, 1.5f);
                    player.getWorld().spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, clicked.getLocation().add(0, 0.5, 0), 10, 0.3, 0.3, 0.3, 0.02);
                } else {
                    player.sendMessage("§d§l[Biplane] §cThis plane does not have a missile system!");
                }
                return;
            }

            if (player.isSneaking()) {
                if (!claimPlaneDismantle(planeId)) return;
                // Dismantle item
                removePlaneCore((ArmorStand) clicked, data, planeId);
                if (data.tnt > 0) {
                    player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(Material.TNT, data.tnt));
                }
                giveItemOrDrop(player, planeItemFor(data));
                player.sendMessage(planeDismantleMessage(data));
                return;
            }

            // A passenger who is not first in the list can neither toggle the engine nor board
            // again.
            if (clicked.getPassengers().contains(player)) {
                boolean isDirectRider = !clicked.getPassengers().isEmpty() && clicked.getPassengers().get(0).equals(player);
                if (!isDirectRider) return;

                if (event.getHand() == EquipmentSlot.HAND) {
                    boolean newState = !data.engineOn;
                    if (newState && plugin.getConfig().getBoolean("vehicles.fuelSystem.enabled", false)) {
                        String fuelItem = plugin.getConfig().getString("vehicles.fuelSystem.fuelItem", "COAL");
                        if (!hasFuel(player, fuelItem)) {
                            player.sendMessage("§cYou need " + fuelItem + " in your inventory to start the engine!");
                            return;
                        }
                    }
                    data.engineOn = newState;
                    player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_MINECART_RIDING, 1.0f, 
                        data.engineOn ? 0.6f : 1.2f);
                    String onMsg = "§a§l[Biplane] Engine Started!";
                    String offMsg = "§c§l[Biplane] Engine Stopped.";
                    if (data.type.equals("FIGHTER")) {
                        onMsg = "§a§l[Fighter Jet] Engine Started!";
                        offMsg = "§c§l[Fighter Jet] Engine Stopped.";
                    } else if (data.type.equals("MOTORCYCLE")) {
                        onMsg = "§a§l[Motorcycle] Engine Started!";
                        offMsg = "§c§l[Motorcycle] Engine Stopped.";
                    }
                    player.sendMessage(data.engineOn ? onMsg : offMsg);
                }
            } else {
                // mount player
                if (clicked.getPassengers().isEmpty()) {
                    clicked.addPassenger(player);
                    String boardMsg = "§d§l[Biplane] §eBoarded Redwood Biplane!";
                    if (data.type.equals("FIGHTER")) {
                        boardMsg = "§8§l[Fighter Jet] §eBoarded Iron Fighter Jet!";
                    } else if (data.type.equals("MOTORCYCLE")) {
                        boardMsg = "§6§l[Motorcycle] §eMounted Iron Motorcycle!";
                    } else if (data.type.equals("BOMBER")) {
                        boardMsg = "§c§l[Heavy Bomber] §eBoarded Heavy Bomber!";
                    }
                    player.sendMessage(boardMsg);
                }
            }
        }
    }

    /**
     * The swap-hands key toggles the engine for the pilot, and the swap itself is cancelled so the
     * held items stay where they are. Starting needs fuel when the fuel system is on, as with the
     * click toggles.
     */
    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        Entity veh = player.getVehicle();
        if (veh instanceof ArmorStand && isBiplaneCore(veh)) {
            boolean isRider = !veh.getPassengers().isEmpty() && veh.getPassengers().get(0).equals(player);
            if (!isRider) return;

            BiplaneData data = getOrReconstructData(veh);
            if (data == null) return;

            event.setCancelled(true);
            boolean newState = !data.engineOn;
            if (newState && plugin.getConfig().getBoolean("vehicles.fuelSystem.enabled", false)) {
                String fuelItem = plugin.getConfig().getString("vehicles.fuelSystem.fuelItem", "COAL");
                if (!hasFuel(player, fuelItem)) {
                    player.sendMessage("§cYou need " + fuelItem + " in your inventory to start the engine!");
                    return;
                }
            }
            data.engineOn = newState;
            player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_MINECART_RIDING, 1.0f, 
                data.engineOn ? 0.6f : 1.2f);
            String onMsg = "§a§l[Biplane] Engine Started!";
            String offMsg = "§c§l[Biplane] Engine Stopped.";
            if (data.type.equals("FIGHTER")) {
                onMsg = "§a§l[Fighter Jet] Engine Started!";
                offMsg = "§c§l[Fighter Jet] Engine Stopped.";
            } else if (data.type.equals("MOTORCYCLE")) {
                onMsg = "§a§l[Motorcycle] Engine Started!";
                offMsg = "§c§l[Motorcycle] Engine Stopped.";
            }
            player.sendMessage(data.engineOn ? onMsg : offMsg);
        }
    }

    /**
     * Arm swings, that is left-clicks, trigger the vehicle's action, but only for the pilot and
     * only while the engine runs. Motorcycles hop, bombers drop TNT, fighters launch a homing
     * missile, and every other type fires twin machine guns.
     */
    @EventHandler
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        Player player = event.getPlayer();
        Entity veh = player.getVehicle();
        if (veh instanceof ArmorStand && isBiplaneCore(veh)) {
            boolean isRider = !veh.getPassengers().isEmpty() && veh.getPassengers().get(0).equals(player);
            if (!isRider) return;

            BiplaneData data = getOrReconstructData(veh);
            if (data == null || !data.engineOn) return;

            if (data.type.equals("MOTORCYCLE")) {
                long now = System.currentTimeMillis();
                // The 400 ms cooldown doubles as the hop timestamp, which tells the timer to skip
                // ground snapping for 350 ms so the 0.8-block lift is not snapped away at once.
                if (now - data.lastShotTime < 400) return;
                data.lastShotTime = now;

                Location coreLoc = veh.getLocation();
                org.bukkit.block.Block floor = coreLoc.clone().subtract(0, 0.1, 0).getBlock();
                // A hop needs a solid block just below the core. Otherwise the swing only uses up
                // the cooldown.
                if (floor.getType().isSolid()) {
                    veh.teleport(coreLoc.clone().add(0, 0.8, 0));
                    player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_HORSE_JUMP, 1.0f, 1.2f);
                    player.getWorld().spawnParticle(org.bukkit.Particle.CLOUD, coreLoc, 5, 0.3, 0.1, 0.3, 0.05);
                }
                return;
            }

            if (data.type.equals("BOMBER")) {
                long now = System.currentTimeMillis();
                // The cooldown is used up even when the bay is empty, which also limits how often
                // the out-of-TNT message repeats.
                if (now - data.lastShotTime < 400) return;
                data.lastShotTime = now;

                if (data.tnt <= 0) {
                    player.sendMessage("§c§l[Heavy Bomber] §cOUT OF TNT BOMBS! Land the plane and right-click it with TNT to arm (Max 16).");
                    player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 1.0f, 0.5f);
                    return;
                }

                // Drop bomb from below the core position
                data.tnt--;
                // The bomb spawns 1.2 blocks below the core along its local up axis, so a pitched
                // bomber releases it perpendicular to the fuselage.
                Location bombLoc = getRelativeLocation(veh.getLocation(), 0, -1.2, 0);
                TNTPrimed primedTnt = bombLoc.getWorld().spawn(bombLoc, TNTPrimed.class);
                primedTnt.setFuseTicks(60); // 3 seconds fuse
                // The bomb inherits 80% of the bomber's speed along the core's view, plus 0.3
                // downward. At speed 1.2 it leaves at 0.96 forward and 0.3 down per tick.
                primedTnt.setVelocity(veh.getLocation().getDirection().normalize().multiply(data.speed * 0.8).add(new org.bukkit.util.Vector(0, -0.3, 0)));

                player.getWorld().playSound(bombLoc, org.bukkit.Sound.ENTITY_TNT_PRIMED, 1.2f, 1.0f);
                player.getWorld().playSound(bombLoc, org.bukkit.Sound.BLOCK_DISPENSER_LAUNCH, 1.2f, 0.8f);
                player.sendMessage("§c§l[Heavy Bomber] §eBomb dropped! Payload remaining: §a" + data.tnt + "/16 TNT");
                return;
            }

            if (data.type.equals("FIGHTER")) {
                long now = System.currentTimeMillis();
                // The fire rate is limited by the six-missile magazine; the shot time is recorded,
                // but no cooldown is checked here.
                if (data.missiles <= 0) {
                    player.sendMessage("§8§l[Fighter Jet] §cOUT OF MISSILES! Land and click with Gunpowder to replenish.");
                    player.playSound(player.getLocation(), org.bukkit.Sound.UI_BUTTON_CLICK, 1.0f, 0.5f);
                    return;
                }
                data.lastShotTime = now;
                data.missiles--;

                Location eyeLoc = player.getEyeLocation();
                org.bukkit.util.Vector aimDir = player.getLocation().getDirection().normalize();
                Location spawnLoc = eyeLoc.clone().add(aimDir.clone().multiply(2.5));
                
                Arrow missile = player.getWorld().spawn(spawnLoc, Arrow.class);
                missile.setShooter(player);
                missile.setGravity(false);
                missile.setMetadata("fighter_missile", new FixedMetadataValue(plugin, true));
                missile.setVelocity(aimDir.multiply(1.8));

                // Find the player closest to the aim direction within range
                Player nearestTarget = null;
                double bestAlignment = Double.MAX_VALUE;
                double maxDist = 150.0;
                
                // Lock-on candidates are other players in the same world who are alive and not in
                // creative or spectator mode. The one with the smallest angle between the aim and
                // the line to their eyes wins.
                for (Player online : player.getWorld().getPlayers()) {
                    if (!online.equals(player) && online.getGameMode() != GameMode.SPECTATOR && 
                        online.getGameMode() != GameMode.CREATIVE && !online.isDead()) {
                        // The 150-block range is measured to the candidate's feet, while the angle
                        // is measured to the eyes.
                        double d = eyeLoc.distance(online.getLocation());
                        if (d <= maxDist) {
                            org.bukkit.util.Vector toTarget = online.getEyeLocation().toVector().subtract(eyeLoc.toVector());
                            double alignment = aimDir.angle(toTarget);
                            if (alignment < bestAlignment) {
                                bestAlignment = alignment;
                                nearestTarget = online;
                            }
                        }
                    }
                }
                
                player.getWorld().playSound(player.getLocation(), org.bukkit.Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.5f, 0.8f);
                player.getWorld().playSound(player.getLocation(), org.bukkit.Sound.ENTITY_GHAST_SHOOT, 1.5f, 0.5f);
                
                // The lock holds only below 0.6 radians, about 34 degrees off the aim. Otherwise
                // the missile flies straight.
                final Player finalTarget = (nearestTarget != null && bestAlignment < 0.6) ? nearestTarget : null;
                if (finalTarget != null) {
                    player.sendMessage("§8§l[Fighter Jet] §c§lTARGET LOCKED: §e" + finalTarget.getName() + "!");
                    player.playSound(player.getLocation(), org.bukkit.Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
                }
                
                // Guidance runs every tick until the missile is gone or on the ground, or older
                // than 100 ticks, about five seconds. A missile that is still valid then explodes,
                // so both a ground hit and a timeout detonate it.
                new BukkitRunnable() {
                    int ticks = 0;
                    @Override
                    public void run() {
                        ticks++;
                        if (!missile.isValid() || missile.isDead() || missile.isOnGround() || ticks > 100) {
                            if (missile.isValid()) {
                                triggerFighterMissileExplosion(missile);
                            }
                            cancel();
                            return;
                        }

                        // Steering happens only while the target is online and alive, and it aims
                        // 0.4 below the target's eyes.
                        if (finalTarget != null && finalTarget.isOnline() && !finalTarget.isDead()) {
                            Location targetEye = finalTarget.getEyeLocation().subtract(0, 0.4, 0);
                            org.bukkit.util.Vector towardsTarget = targetEye.toVector().subtract(missile.getLocation().toVector());
                            if (towardsTarget.length() > 0.1) {
                                towardsTarget.normalize();
                                org.bukkit.util.Vector currentVel = missile.getVelocity();
                                double speedVel = currentVel.length();
                                // Keeps the missile's current speed, but resets it to 1.8 when it
                                // has dropped below 0.5.
                                if (speedVel < 0.5) speedVel = 1.8;
                                
                                // Blend velocity towards target with guidance coefficient 0.28
                                org.bukkit.util.Vector newVel = currentVel.normalize().add(towardsTarget.multiply(0.28)).normalize().multiply(speedVel);
                                // Adding 0.28 of the unit target direction to the unit velocity
                                // turns the missile by about 15.6 degrees per tick when the target
                                // is at right angles, and never by more than about 16.3 degrees.
                                missile.setVelocity(newVel);
                            }
                        }

                        missile.getWorld().spawnParticle(org.bukkit.Particle.FLAME, missile.getLocation(), 2, 0.05, 0.05, 0.05, 0.01);
                        missile.getWorld().spawnParticle(org.bukkit.Particle.SMOKE_NORMAL, missile.getLocation(), 4, 0.1, 0.1, 0.1, 0.02);
                    }
                }.runTaskTimer(plugin, 0L, 1L);
            } else {
                long now = System.currentTimeMillis();
                // Machine guns allow one burst per 150 ms, and both guns fire within the same
                // burst.
                if (now - data.lastShotTime < 150) return;
                data.lastShotTime = now;

                Location coreLoc = veh.getLocation();
                // The muzzles sit 2 blocks to each side of the core and 0.5 forward of it,
                // measured from the core itself rather than the lifted model.
                Location leftWing = getRelativeLocation(coreLoc, -2.0, 0.0, 0.5);
                Location rightWing = getRelativeLocation(coreLoc, 2.0, 0.0, 0.5);

                // Fire twin wing machine guns
                fireMachineGun(player, leftWing);
                fireMachineGun(player, rightWing);

                player.getWorld().playSound(coreLoc, org.bukkit.Sound.ENTITY_ITEM_BREAK, 1.2f, 0.5f);
                player.getWorld().playSound(coreLoc, org.bukkit.Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 0.8f, 1.8f);
            }
        }
    }

    /**
     * Hitscan trace along the shooter's view, one block per step for up to 60 steps, starting at
     * the muzzle. Window blocks are broken where the region allows and do not stop the trace; any
     * other solid block stops it with crack particles. At each step, the first living entity
     * within 0.8 blocks, other than the shooter and the core they ride, takes 6 damage and ends
     * the trace.
     */
    private void fireMachineGun(Player shooter, Location startLoc) {
        org.bukkit.util.Vector forward = shooter.getLocation().getDirection().normalize();
        Location traceLoc = startLoc.clone();
        
        for (int i = 0; i < 60; i++) {
            traceLoc.add(forward);
            org.bukkit.block.Block hitBlock = traceLoc.getBlock();
            
            // Window breaking depends on the per-block region check, and a window the shooter may
            // not break still lets the trace pass through it.
            if (GunMechanics.isWindowBlock(hitBlock)) {
                if (plugin.getRegionSupport().canShootOrDamage(shooter, hitBlock.getLocation())) {
                    GunMechanics.breakWindow(hitBlock);
                }
            } else if (hitBlock.getType().isSolid()) {
                traceLoc.getWorld().spawnParticle(org.bukkit.Particle.BLOCK_CRACK, traceLoc, 5, 0.1, 0.1, 0.1, hitBlock.getBlockData());
                break;
            }
            
            // A crit particle marks every step the trace passes, including the step that finds a
            // target.
            traceLoc.getWorld().spawnParticle(org.bukkit.Particle.CRIT, traceLoc, 1, 0, 0, 0, 0);
            
            // Hit entity check
            for (Entity en : traceLoc.getWorld().getNearbyEntities(traceLoc, 0.8, 0.8, 0.8)) {
                // The shooter's own core is an armor stand and therefore a living entity, so
                // skipping it keeps the guns off their own vehicle. Other cores are hit, and their
                // damage handler turns the hit into hull damage.
                if (!(en instanceof LivingEntity) || en.equals(shooter) || en.equals(shooter.getVehicle())) continue;
                
                LivingEntity victim = (LivingEntity) en;
                // Armor durability is recorded before the damage so the wear this hit causes can
                // be undone.
                ItemStack[] backupMainArmor = null;
                int[] backupMainArmorDmg = null;
                if (victim instanceof Player) {
                    Player plyVictim = (Player) victim;
                    ItemStack[] armors = plyVictim.getInventory().getArmorContents();
                    backupMainArmor = new ItemStack[armors.length];
                    backupMainArmorDmg = new int[armors.length];
                    for (int j = 0; j < armors.length; j++) {
                        if (armors[j] != null) {
                            backupMainArmor[j] = armors[j].clone();
                            if (armors[j].getItemMeta() instanceof Damageable) {
                                backupMainArmorDmg[j] = ((Damageable) armors[j].getItemMeta()).getDamage();
                            }
                        }
                    }
                }

                // Deal the gun damage; the armor wear it causes is undone below
                victim.damage(6.0, shooter);

                // Clearing the invulnerability window lets the second gun's trace, fired right
                // after in the same swing, damage the same target too.
                victim.setNoDamageTicks(0);

                if (victim instanceof Player && backupMainArmor != null) {
                    Player plyVictim = (Player) victim;
                    ItemStack[] armors = plyVictim.getInventory().getArmorContents();
                    for (int j = 0; j < armors.length; j++) {
                        // Durability is restored only in slots that still hold the same material,
                        // so armor that was swapped or broken by the hit is left as it is.
                        if (armors[j] != null && backupMainArmor[j] != null && armors[j].getType() == backupMainArmor[j].getType()) {
                            ItemMeta meta = armors[j].getItemMeta();
                            if (meta instanceof Damageable) {
                                ((Damageable) meta).setDamage(backupMainArmorDmg[j]);
                                armors[j].setItemMeta(meta);
                            }
                        }
                    }
                    plyVictim.getInventory().setArmorContents(armors);
                }
                
                victim.getWorld().spawnParticle(org.bukkit.Particle.REDSTONE, victim.getLocation().add(0, 1.0, 0), 6, 0.2, 0.2, 0.2, new org.bukkit.Particle.DustOptions(org.bukkit.Color.RED, 1.0f));
                victim.getWorld().playSound(victim.getLocation(), org.bukkit.Sound.ENTITY_BLAZE_HURT, 0.8f, 1.5f);
                // One entity per trace: the bullet stops at the first hit.
                return;
            }
        }
    }

    /**
     * Leaving the seat cuts the engine and the speed at once, and from the next tick the timer's
     * idle branch takes over.
     */
    @EventHandler
    public void onVehicleExit(VehicleExitEvent event) {
        org.bukkit.entity.Vehicle veh = event.getVehicle();
        if (veh instanceof ArmorStand && isBiplaneCore(veh)) {
            BiplaneData data = getOrReconstructData(veh);
            if (data != null) {
                data.engineOn = false;
                data.speed = 0.0;
            }
        }
    }

    /**
     * Destroys a vehicle whose hull reached zero. It claims the vehicle first and returns if
     * another path already did. It then plays the effects and hands back the vehicle item: to the
     * pilot, who is thrown off and takes 10 damage, or dropped at the core when no player rides.
     * The core and displays are removed last.
     */
    private void explodePlane(BiplaneData data) {
        ArmorStand core = data.core;
        UUID planeId = core.getUniqueId();
        if (!claimPlaneDismantle(planeId)) return;
        Location coreLoc = core.getLocation();
        
        // FX & Sounds
        coreLoc.getWorld().spawnParticle(org.bukkit.Particle.EXPLOSION_LARGE, coreLoc, 5, 0.5, 0.5, 0.5, 0.1);
        coreLoc.getWorld().playSound(coreLoc, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.6f);
        coreLoc.getWorld().playSound(coreLoc, org.bukkit.Sound.ENTITY_WITHER_DEATH, 1.0f, 0.8f);
        
        // The passenger list is read before removePlaneCore runs at the end.
        List<Entity> passengers = core.getPassengers();
        
        ItemStack item;
        String planeName;
        if (data.type.equals("FIGHTER")) {
            item = plugin.createFighterItem();
            planeName = "Fighter Jet";
        } else if (data.type.equals("MOTORCYCLE")) {
            item = plugin.createMotorcycleItem();
            planeName = "Motorcycle";
        } else if (data.type.equals("BOMBER")) {
            item = plugin.createBomberItem();
            planeName = "Heavy Bomber";
        } else {
            item = plugin.createBiplaneItem();
            planeName = "Biplane";
        }

        if (!passengers.isEmpty() && passengers.get(0) instanceof Player) {
            Player player = (Player) passengers.get(0);
            player.sendMessage(data.type.equals("MOTORCYCLE") ? "§c§l[" + planeName + "] §eYOUR MOTORCYCLE WAS DESTROYED!" : "§c§l[" + planeName + "] §eYOUR PLANE WAS SHOT DOWN AND DESTROYED!");
            core.removePassenger(player);
            player.damage(10.0); // Damage player for crash
            // firstEmpty returns -1 on a full inventory, and the item is then dropped at the
            // player instead.
            if (player.getInventory().firstEmpty() != -1) {
                player.getInventory().addItem(item);
            } else {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        } else {
            coreLoc.getWorld().dropItemNaturally(coreLoc, item);
        }
        
        removePlaneCore(core, data, planeId);
    }

    /**
     * All damage to a core is cancelled and subtracted from the vehicle's health instead, so the
     * stand itself never dies. The pilot sees the remaining health, green above 100, yellow above
     * 45 and red otherwise, and the vehicle explodes at zero or below.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        Entity entity = event.getEntity();
        if (entity instanceof ArmorStand && isBiplaneCore(entity)) {
            // The core never takes real damage; hits reduce the vehicle's own health instead
            event.setCancelled(true);

            BiplaneData data = getOrReconstructData(entity);
            if (data == null) return;
            
            double baseDamage = event.getDamage();
            // A core carrying aa_damage_source metadata takes six times the hit: 5 damage becomes
            // 30 of the 150 points.
            boolean isAaHit = entity.hasMetadata("aa_damage_source");
            if (isAaHit) {
                baseDamage *= 6.0; // Anti-air hits deal 6x damage
            }
            
            data.health -= baseDamage;
            
            List<Entity> passengers = entity.getPassengers();
            if (!passengers.isEmpty() && passengers.get(0) instanceof Player) {
                Player player = (Player) passengers.get(0);
                player.playSound(player.getLocation(), org.bukkit.Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
                String healthColor = (data.health > 100) ? "§a" : (data.health > 45) ? "§e" : "§c";
                player.sendMessage("§c§l[" + (data.type.equals("FIGHTER") ? "Fighter Jet" : "Biplane") + "] §7Hull damaged! " + (isAaHit ? "§c[AA HIT] " : "") + "§7Health: " + healthColor + String.format("%.0f", data.health) + "§7/150");
            }
            
            if (data.health <= 0) {
                explodePlane(data);
            }
            return;
        }
        
        // Damage to a part is cancelled outright, because parts have no health of their own.
        if (entity instanceof BlockDisplay && isBiplaneChild(entity)) {
            event.setCancelled(true);
        }
    }

    /**
     * Removes every registered vehicle's displays and core, claiming each first so handlers firing
     * during the sweep ignore it, and then empties both collections. Vehicles in unloaded chunks
     * are not registered, so their entities and tags stay.
     */
    public void cleanupAllPlanes() {
        for (BiplaneData data : activePlanes.values()) {
            if (data.core != null) {
                claimPlaneDismantle(data.core.getUniqueId());
            }
            cleanupDisplays(data);
            if (data.core != null && data.core.isValid()) {
                data.core.remove();
            }
        }
        activePlanes.clear();
        dismantlingPlanes.clear();
    }

    /**
     * On quit or kick, a player whose vehicle is a registered core has it packed up. They are
     * dismounted, the core and parts are removed, the TNT payload is dropped at their position,
     * and the vehicle item goes into a free slot or is dropped. The claim makes this run only once
     * per vehicle, even though both the kick and quit handlers call it.
     */
    private void handlePlayerDisconnect(Player player) {
        Entity veh = player.getVehicle();
        if (veh instanceof ArmorStand && isBiplaneCore(veh)) {
            UUID planeId = veh.getUniqueId();
            BiplaneData data = getOrReconstructData(veh);
            if (data == null || !claimPlaneDismantle(planeId)) return;

            veh.removePassenger(player);
            removePlaneCore((ArmorStand) veh, data, planeId);
            ItemStack item;
            if (data.type.equals("FIGHTER")) {
                item = plugin.createFighterItem();
            } else if (data.type.equals("MOTORCYCLE")) {
                item = plugin.createMotorcycleItem();
            } else if (data.type.equals("BOMBER")) {
                item = plugin.createBomberItem();
            } else {
                item = plugin.createBiplaneItem();
            }
            if (data.tnt > 0) {
                player.getWorld().dropItemNaturally(player.getLocation(), new ItemStack(Material.TNT, data.tnt));
            }
            
            // Try inventory, fallback drop
            if (player.getInventory().firstEmpty() != -1) {
                player.getInventory().addItem(item);
            } else {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }
    }

    /**
     * Detonates a missile where it is. Windows within 6 blocks break first, with the shooter
     * passed in for region checks. When settings.explosionsBreakBlocks is true, a power-4
     * explosion without fire does the damage and breaks blocks. Otherwise only effects are shown,
     * and the damage is dealt by the loop below.
     */
    private void triggerFighterMissileExplosion(Arrow missile) {
        Location hitLoc = missile.getLocation();
        
        // Get shooter to support region protection
        ProjectileSource shooterRaw = missile.getShooter();
        Player shooter = (shooterRaw instanceof Player) ? (Player) shooterRaw : null;
        
        // Check if block breaking with missiles is allowed in config
        boolean breakBlocks = plugin.getConfig().getBoolean("settings.explosionsBreakBlocks", false);
        
        // Break all nearby windows
        GunMechanics.breakWindowsInRadius(shooter, hitLoc, 6.0, plugin);
        
        if (breakBlocks) {
            hitLoc.getWorld().createExplosion(
                hitLoc, 
                4.0f, 
                false, 
                true, 
                (shooterRaw instanceof Entity) ? (Entity) shooterRaw : null
            );
        } else {
            hitLoc.getWorld().spawnParticle(org.bukkit.Particle.EXPLOSION_LARGE, hitLoc, 10, 0.5, 0.5, 0.5, 0.15);
            hitLoc.getWorld().playSound(hitLoc, org.bukkit.Sound.ENTITY_GENERIC_EXPLODE, 2.2f, 0.8f);
        }
        
        if (!breakBlocks) {
            // Falloff is 42 times (1 - distance/6), never below 10%. At 3 blocks that gives 21
            // damage; at 6 blocks or more, which is possible in the corners of the search box, it
            // gives 4.2.
            double explosionRadius = 6.0;
            for (Entity en : hitLoc.getWorld().getNearbyEntities(hitLoc, explosionRadius, explosionRadius, explosionRadius)) {
                if (en instanceof LivingEntity && !isBiplaneCore(en) && !en.equals(shooterRaw) && !en.equals(missile)) {
                    LivingEntity living = (LivingEntity) en;
                    double distance = hitLoc.distance(living.getLocation());
                    double factor = 1.0 - (distance / explosionRadius);
                    if (factor < 0.1) factor = 0.1;
                    double dealtDamage = 42.0 * factor; // Massive direct hit damage
                    
                    // The damage is attributed to the shooting entity, or to no source when the
                    // shooter is not an entity.
                    living.damage(dealtDamage, (shooterRaw instanceof Entity) ? (Entity) shooterRaw : null);
                } else if (en instanceof ArmorStand && isBiplaneCore(en) && !en.equals(missile)) {
                    BiplaneData data = getOrReconstructData(en);
                    if (data != null && (shooterRaw == null || !en.getPassengers().contains(shooterRaw))) {
                        double distance = hitLoc.distance(en.getLocation());
                        double factor = 1.0 - (distance / explosionRadius);
                        if (factor < 0.1) factor = 0.1;
                        double dealtDamage = 42.0 * factor; // Up to 42 hull damage from missiles
                        
                        data.health -= dealtDamage;
                        List<Entity> passengers = en.getPassengers();
                        if (!passengers.isEmpty() && passengers.get(0) instanceof Player) {
                            Player pilot = (Player) passengers.get(0);
                            pilot.playSound(pilot.getLocation(), org.bukkit.Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
                            
                            String healthColor = (data.health > 100) ? "§a" : (data.health > 45) ? "§e" : "§c";
                            pilot.sendMessage("§c§l[" + (data.type.equals("FIGHTER") ? "Fighter Jet" : "Biplane") + "] §7Hull damaged by MISSILE! Health: " + healthColor + String.format("%.0f", data.health) + "§7/150");
                        }
                        
                        if (data.health <= 0) {
                            explodePlane(data);
                        }
                    }
                }
            }
        }
        
        // The missile entity is removed after any damage has been dealt, whichever branch ran.
        missile.remove();
    }

    /**
     * Quit and kick both lead to the same pack-up, and the claim inside keeps a vehicle from being
     * returned twice.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        handlePlayerDisconnect(event.getPlayer());
    }

    @EventHandler
    public void onPlayerKick(PlayerKickEvent event) {
        handlePlayerDisconnect(event.getPlayer());
    }
}
