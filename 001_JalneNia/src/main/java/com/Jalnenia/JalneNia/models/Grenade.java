/*
 * Drives a thrown grenade in Bukkit from launch to its effect, then cleans up what it spawned. The
 * constructor aims the snowball, and for high-explosive grenades it starts a per-tick fuse timer
 * at once. An outside caller then calls onLand, and may call applyBounce, setCurrentVelocity,
 * setLastLocation or replaceEntity while the snowball is flying. onLand picks the effect by
 * GrenadeType: a fire area, a smoke cloud of item displays, or an instant explosion. The fuse,
 * fire and smoke timers share the effectTask field, so cancel stops whichever of them was stored
 * last.
 */
package com.Jalnenia.JalneNia.models;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.enums.GrenadeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Grenade {
    private final GrenadeType grenadeType;
    private final Player thrower;
    private Snowball entity;
    private final long throwTime;
    private final boolean isHighThrow;
    /**
     * Holds the periodic timer of this grenade: the fuse for HIGH_EXPLOSIVE, or the fire or smoke
     * lifetime timer set in onLand. One-shot particle and batch tasks are not stored here, so
     * cancel does not stop them.
     */
    private BukkitRunnable effectTask;
    /**
     * Stays null until onLand runs. Once set, the fuse timer uses it as the explosion point
     * instead of the tracked flight position.
     */
    private Location landLocation;
    /**
     * Last known snowball position, used when the entity is already dead. The fuse timer refreshes
     * it each tick; otherwise only the constructor, setLastLocation and replaceEntity change it.
     */
    private Location lastLocation;
    private int bounceCount = 0;
    /**
     * Velocity model used by applyBounce. It is kept apart from the entity's own velocity, and
     * callers read it back through getCurrentVelocity.
     */
    private Vector currentVelocity;
    private static final int MAX_BOUNCES = 3;
    private static final double BOUNCE_MULTIPLIER = 0.6;
    private static final double VELOCITY_THRESHOLD = 0.5;

    public Grenade(GrenadeType grenadeType, Player thrower, Snowball entity, boolean isHighThrow) {
        this.grenadeType = grenadeType;
        this.thrower = thrower;
        this.entity = entity;
        this.isHighThrow = isHighThrow;
        this.throwTime = System.currentTimeMillis();
        this.lastLocation = entity.getLocation();
        setupGrenade();

        // The fuse starts at construction, so a high-explosive grenade counts down from the throw
        // and not from landing.
        if (grenadeType == GrenadeType.HIGH_EXPLOSIVE) {
            startExplosionCountdown();
        }
    }

    private void setupGrenade() {
        // getDirection returns a new unit vector each call, so scaling it here does not change the
        // player's location.
        Vector velocity = thrower.getLocation().getDirection();

        // With a level look direction (1, 0, 0), a high throw becomes (1.5, 0.8, 0) and a low
        // throw becomes (1.2, 0, 0). A low throw also keeps only 30% of any upward or downward
        // aim.
        if (isHighThrow) {
            velocity.multiply(1.5);
            velocity.setY(velocity.getY() + 0.8);
        } else {
            velocity.multiply(1.2);
            velocity.setY(velocity.getY() * 0.3);
        }

        entity.setVelocity(velocity);
        // The clone keeps the bounce model separate from the vector handed to the entity.
        this.currentVelocity = velocity.clone();

        thrower.getWorld().playSound(thrower.getLocation(),
                grenadeType.getThrowSound(), 1.0f, 1.0f);
    }

    public void onLand() {
        // A dead snowball can no longer report a position, so the last tracked one is used
        // instead.
        landLocation = entity.isDead() ? lastLocation : entity.getLocation();

        switch (grenadeType) {
            // For high explosives, landing only plays sounds. The explosion comes from the fuse
            // timer, which now uses landLocation.
            case HIGH_EXPLOSIVE:
                landLocation.getWorld().playSound(landLocation, Sound.BLOCK_ANVIL_PLACE, 1.0f, 1.0f);
                landLocation.getWorld().playSound(landLocation, Sound.ENTITY_TNT_PRIMED, 1.0f, 1.0f);
                break;
            case MOLOTOV:
                createFireEffect(landLocation);
                break;
            case SMOKE:
                createSmokeEffect(landLocation);
                break;
            case T13:
                explode(landLocation);
                break;
        }

        // The snowball is removed for every type once its effect has started. Later effects
        // therefore work from landLocation alone.
        if (!entity.isDead()) {
            entity.remove();
        }
    }

    private void startExplosionCountdown() {
        double countdownSeconds = grenadeType.getDuration();
        // Durations are in seconds and timers run once per tick, at 20 ticks per second. For
        // example, 3 seconds gives 60 ticks.
        int countdownTicks = (int) (countdownSeconds * 20);

        effectTask = new BukkitRunnable() {
            int countdown = countdownTicks;

            @Override
            public void run() {
                // The position is tracked before the countdown test so the explosion falls where
                // the snowball last was if it never landed.
                if (!entity.isDead()) {
                    lastLocation = entity.getLocation();
                }

                // With 60 ticks the task spawns smoke on runs 1 to 60 and explodes on run 61, 60
                // ticks after the throw, because it starts with no delay.
                if (countdown <= 0) {
                    Location explosionLocation = landLocation != null ? landLocation : lastLocation;
                    explode(explosionLocation);

                    if (!entity.isDead()) {
                        entity.remove();
                    }

                    // Inside the anonymous runnable, cancel() resolves to BukkitRunnable.cancel
                    // and stops only this timer, not Grenade.cancel.
                    cancel();
                } else {
                    Location particleLocation = landLocation != null ? landLocation : lastLocation;
                    particleLocation.getWorld().spawnParticle(Particle.SMOKE,
                            particleLocation, 10, 0.2, 0.2, 0.2, 0.01);
                    countdown--;
                }
            }
        };

        effectTask.runTaskTimer(JalneNia.getInstance(), 0, 1);
    }

    /**
     * Shared by the fuse timer and the T13 landing branch. It plays the sound, schedules the
     * visual rings, then applies damage at once.
     */
    private void explode(Location location) {
        location.getWorld().playSound(location,
                grenadeType.getExplosionSound(), 2.0f, 1.0f);

        createExplosionParticles(location);
        damageEntitiesInRadius(location);
    }

    private void createExplosionParticles(Location location) {
        if (grenadeType == GrenadeType.T13) {
            createT13ExplosionEffect(location);
        } else {
            // Each layer i is a flat ring of radius 2, 4 or 6 with 20, 40 or 60 particles, raised
            // 0, 0.5 or 1 block. Layers appear 0, 5 and 10 ticks apart, so the blast looks like it
            // expands.
            for (int i = 0; i < 3; i++) {
                final int layer = i;
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        double radius = (layer + 1) * 2.0;
                        int particleCount = (int) (radius * 10);

                        for (int j = 0; j < particleCount; j++) {
                            double angle = 2 * Math.PI * j / particleCount;
                            double x = Math.cos(angle) * radius;
                            double z = Math.sin(angle) * radius;

                            Location particleLoc = location.clone().add(x, layer * 0.5, z);
                            location.getWorld().spawnParticle(Particle.EXPLOSION,
                                    particleLoc, 1, 0.0, 0.0, 0.0, 0.0);
                        }
                    }
                }.runTaskLater(JalneNia.getInstance(), layer * 5L);
            }
        }
    }

    private void createT13ExplosionEffect(Location location) {
        // Five smaller rings of radius 0.6 up to 3.0, each with about 15 particles per block of
        // radius, rising 0.3 blocks per layer. Each point gets lava, flame and smoke, and layers
        // appear 3 ticks apart.
        for (int i = 0; i < 5; i++) {
            final int layer = i;
            new BukkitRunnable() {
                @Override
                public void run() {
                    double radius = (layer + 1) * 0.6;
                    int particleCount = (int) (radius * 15);

                    for (int j = 0; j < particleCount; j++) {
                        double angle = 2 * Math.PI * j / particleCount;
                        double x = Math.cos(angle) * radius;
                        double z = Math.sin(angle) * radius;

                        Location particleLoc = location.clone().add(x, layer * 0.3, z);
                        location.getWorld().spawnParticle(Particle.LAVA, particleLoc,
                                1, 0.1, 0.1, 0.1, 0.01);
                        location.getWorld().spawnParticle(Particle.FLAME, particleLoc,
                                1, 0.1, 0.1, 0.1, 0.01);
                        location.getWorld().spawnParticle(Particle.SMOKE, particleLoc,
                                1, 0.1, 0.1, 0.1, 0.01);
                    }
                }
            }.runTaskLater(JalneNia.getInstance(), layer * 3L);
        }
    }

    private void damageEntitiesInRadius(Location center) {
        double radius = grenadeType.getRadius();
        double maxDamage = grenadeType.getDamage();
        double minDamage = grenadeType.getMinDamage();

        // The query returns a cube of half-size radius, and the distance check below trims it to a
        // sphere. Any living entity inside counts, the thrower included.
        Collection<Entity> nearbyEntities = center.getWorld().getNearbyEntities(center, radius, radius, radius);

        for (Entity entity : nearbyEntities) {
            if (entity instanceof LivingEntity target) {
                double distance = center.distance(target.getLocation());

                if (distance <= radius) {
                    // Damage falls off linearly with distance. For example, radius 5, max 20, min
                    // 4 and distance 2.5 give ratio 0.5 and damage 4 + 16 × 0.5 = 12. At the edge
                    // it is exactly minDamage.
                    double damageRatio = 1.0 - (distance / radius);
                    double damage = minDamage + (maxDamage - minDamage) * damageRatio;

                    // 更新被炸中的实体的lastHitGrenade记录
                    JalneNia plugin = JalneNia.getInstance();
                    if (plugin != null && plugin.getGunListener() != null) {
                        // The hit record is set before damage is applied.
                        plugin.getGunListener().updateEntityLastHitGrenade(target, this);
                    }

                    // 设置手榴弹伤害
                    target.damage(damage, thrower);

                    // Knockback points from the blast centre to the target at half strength, and
                    // the vertical part is always set to 0.3 whatever the height difference.
                    Vector knockback = target.getLocation().toVector()
                            .subtract(center.toVector()).normalize();
                    knockback.multiply(0.5).setY(0.3);
                    target.setVelocity(knockback);
                }
            }
        }
    }

    private void createFireEffect(Location location) {
        location.getWorld().playSound(location, grenadeType.getExplosionSound(), 1.0f, 1.0f);

        effectTask = new BukkitRunnable() {
            // The countdown is in ticks. The fire locations are built lazily on the first run, not
            // when onLand schedules the task.
            int duration = (int) (grenadeType.getDuration() * 20);
            List<Location> fireLocations = new ArrayList<>();

            @Override
            public void run() {
                // On the final run the fire ends with one larger smoke puff at each spot, and no
                // damage is applied on that run.
                if (duration <= 0) {
                    for (Location fireLoc : fireLocations) {
                        fireLoc.getWorld().spawnParticle(Particle.SMOKE, fireLoc, 10, 0.5, 0.1, 0.5, 0.01);
                    }
                    cancel();
                    return;
                }

                // Sampling repeats on every tick for as long as no usable spot has been found.
                if (fireLocations.isEmpty()) {
                    generateFireLocations(location, fireLocations);
                }

                for (Location fireLoc : fireLocations) {
                    fireLoc.getWorld().spawnParticle(Particle.FLAME, fireLoc, 3, 0.1, 0.1, 0.1, 0.01);
                    fireLoc.getWorld().spawnParticle(Particle.SMOKE, fireLoc, 2, 0.1, 0.1, 0.1, 0.01);
                }

                // The crackle sound plays about once a second, when the remaining tick count is a
                // multiple of 20.
                if (duration % 20 == 0) {
                    for (Location fireLoc : fireLocations) {
                        fireLoc.getWorld().playSound(fireLoc, Sound.BLOCK_FIRE_AMBIENT, 0.3f, 1.0f);
                    }
                }

                damagePlayersInFire(fireLocations);

                duration--;
            }
        };

        effectTask.runTaskTimer(JalneNia.getInstance(), 0, 1);
    }

    private void generateFireLocations(Location center, List<Location> fireLocations) {
        double radius = grenadeType.getRadius();
        // The number of samples grows with the area. For example, radius 3 gives 27 tries, and any
        // try without a surface is dropped.
        int fireCount = (int) (radius * radius * 3);

        for (int i = 0; i < fireCount; i++) {
            double angle = Math.random() * 2 * Math.PI;
            // The distance is uniform along the radius rather than over the area, so spots cluster
            // toward the centre.
            double distance = Math.random() * radius;
            double x = Math.cos(angle) * distance;
            double z = Math.sin(angle) * distance;

            Location fireLoc = center.clone().add(x, 0, z);
            fireLoc = findFireLocation(fireLoc);

            if (fireLoc != null) {
                fireLocations.add(fireLoc);
            }
        }
    }

    private boolean isWaterOrWaterlogged(Block block) {
        Material material = block.getType();

        // These plant blocks always sit in water and are matched by type. Any other block counts
        // as water only if its data is Waterlogged with the flag set.
        if (material == Material.WATER ||
                material == Material.SEAGRASS ||
                material == Material.TALL_SEAGRASS ||
                material == Material.KELP ||
                material == Material.KELP_PLANT) {
            return true;
        }

        // Any exception from reading block data is treated as not water.
        try {
            BlockData blockData = block.getBlockData();
            if (!(blockData instanceof Waterlogged)) {
                return false;
            }
            Waterlogged waterlogged = (Waterlogged) blockData;
            return waterlogged.isWaterlogged();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isPlant(Material material) {
        if (material.isAir()) {
            return false;
        }

        // Solid blocks are excluded before the name test, so a name such as GRASS_BLOCK never
        // counts as a plant.
        if (material.isSolid()) {
            return false;
        }

        // Plants are matched by substrings of the lower-cased material name, so any non-solid
        // material whose name contains one of these words qualifies.
        String materialName = material.name().toLowerCase();
        return materialName.contains("grass") ||
                materialName.contains("leaves") ||
                materialName.contains("flower") ||
                materialName.contains("tulip") ||
                materialName.contains("daisy") ||
                materialName.contains("vine") ||
                materialName.contains("mushroom") ||
                materialName.contains("sapling") ||
                materialName.contains("bush") ||
                materialName.contains("rose") ||
                materialName.contains("roots") ||
                materialName.contains("sprouts") ||
                materialName.contains("kelp") ||
                materialName.contains("seagrass") ||
                materialName.contains("lichen") ||
                materialName.contains("moss") ||
                materialName.contains("spore") ||
                materialName.contains("dripleaf") ||
                materialName.contains("pitcher") ||
                materialName.contains("torchflower") ||
                materialName.contains("petals") ||
                materialName.contains("azalea") ||
                materialName.contains("orchid") ||
                materialName.contains("allium") ||
                materialName.contains("cornflower") ||
                materialName.contains("lily") ||
                materialName.contains("sunflower") ||
                materialName.contains("lilac") ||
                materialName.contains("peony");
    }

    private Location findFireLocation(Location startLocation) {
        Location currentLoc = startLocation.clone();

        // Scans at most 20 blocks downward from the sample point, one block per step, and returns
        // the first surface that fire can sit on, or null.
        for (int y = 0; y < 20; y++) {
            Location checkLoc = currentLoc.clone().subtract(0, y, 0);
            Material checkMaterial = checkLoc.getBlock().getType();

            // When the current cell is air, the block below decides the result: water skips to the
            // next step, a plant triggers a deeper search, and any other non-air block is the
            // surface.
            if (checkMaterial.isAir()) {
                Location belowLoc = checkLoc.clone().subtract(0, 1, 0);
                Block belowBlock = belowLoc.getBlock();
                Material belowMaterial = belowBlock.getType();

                if (isWaterOrWaterlogged(belowBlock)) {
                    continue;
                }

                if (isPlant(belowMaterial)) {
                    // Starting at the plant itself, this walks down past plant blocks. A water
                    // block or an air gap ends the inner search, and the first block that is
                    // neither plant nor air gives the surface, so fire sits on the ground under
                    // grass rather than on top of it.
                    for (int plantY = y + 1; plantY <= 20; plantY++) {
                        Location plantBelowLoc = currentLoc.clone().subtract(0, plantY, 0);
                        Block plantBelowBlock = plantBelowLoc.getBlock();
                        Material plantBelowMaterial = plantBelowBlock.getType();

                        if (isWaterOrWaterlogged(plantBelowBlock)) {
                            break;
                        }

                        if (isPlant(plantBelowMaterial) || plantBelowMaterial.isAir()) {
                            if (isPlant(plantBelowMaterial) || !plantBelowMaterial.isAir()) {
                                continue;
                            }
                            break;
                        }

                        return getBlockSurfaceLocation(plantBelowLoc);
                    }
                    continue;
                }

                if (!belowMaterial.isAir()) {
                    return getBlockSurfaceLocation(belowLoc);
                }
            } else {
                // A start point inside a non-water block returns that block's own surface.
                Block checkBlock = checkLoc.getBlock();
                if (isWaterOrWaterlogged(checkBlock)) {
                    continue;
                }

                return getBlockSurfaceLocation(checkLoc);
            }
        }

        return null;
    }

    private Location getBlockSurfaceLocation(Location blockLocation) {
        Block block = blockLocation.getBlock();
        BoundingBox boundingBox = block.getBoundingBox();

        // Blocks with no collision shape, such as air, fall back to the top of the full block
        // cell.
        if (boundingBox == null || boundingBox.getVolume() == 0) {
            return block.getLocation().add(0.5, 1.0, 0.5);
        }

        double maxY = boundingBox.getMaxY();
        // The block's bounding box is in world coordinates, so its top minus the block Y is the
        // height inside the cell. For a lower slab at y 64, maxY 64.5 gives an offset of 0.5.
        double yOffset = maxY - blockLocation.getBlockY();

        return block.getLocation().add(0.5, yOffset, 0.5);
    }

    private void damagePlayersInFire(List<Location> fireLocations) {
        for (Location fireLoc : fireLocations) {
            // Each spot hits only entities within half a block of it, and this runs every tick
            // while the fire lasts.
            Collection<Entity> nearbyEntities = fireLoc.getWorld().getNearbyEntities(fireLoc, 0.5, 0.5, 0.5);

            for (Entity entity : nearbyEntities) {
                if (entity instanceof Player) {
                    Player player = (Player) entity;

                    // Players are kept burning for at least one more second without shortening a
                    // longer burn. Other living entities are only recorded as hit and are not set
                    // alight here.
                    player.setFireTicks(Math.max(player.getFireTicks(), 20));

                    // 更新被燃烧的玩家的lastHitGrenade记录
                    JalneNia plugin = JalneNia.getInstance();
                    if (plugin != null && plugin.getGunListener() != null) {
                        plugin.getGunListener().updateEntityLastHitGrenade(player, this);
                    }
                } else if (entity instanceof LivingEntity) {
                    // 更新被燃烧的实体的lastHitGrenade记录
                    JalneNia plugin = JalneNia.getInstance();
                    if (plugin != null && plugin.getGunListener() != null) {
                        plugin.getGunListener().updateEntityLastHitGrenade((LivingEntity) entity, this);
                    }
                }
            }
        }
    }

    private void createSmokeEffect(Location location) {
        // 播放初始音效
        location.getWorld().playSound(location, Sound.BLOCK_SMOKER_SMOKE, 1.0f, 1.0f);

        // 存储所有烟雾方块显示实体
        List<ItemDisplay> smokeDisplays = new ArrayList<>();

        // 获取手榴弹类型的参数
        double radius = grenadeType.getRadius();
        double height = 3.0; // 烟雾高度

        // 烟雾材料（使用雪块作为基础材料）
        Material[] smokeMaterials = {Material.SNOW_BLOCK};

        // 创建精细的密集烟雾填充
        // 使用0.5格的间隔进行密集填充
        int resolution = 2; // 0.5格间隔
        // A resolution of 2 puts a candidate point every 0.5 blocks on each axis.
        double offset = 1.0 / resolution; // 0.5格的偏移量

        // 生成所有需要放置烟雾的位置
        int gridSize = (int)(radius * 2 * resolution);
        int heightLayers = (int)(radius * 2 * resolution); // 圆形范围内的层数，类似球形体积计算

        // 创建所有有效位置的列表
        List<Location> smokeLocations = new ArrayList<>();

        for (int x = 0; x < gridSize; x++) {
            for (int z = 0; z < gridSize; z++) {
                for (int y = 0; y < heightLayers; y++) { // 使用圆形范围的层数
                    double gridX = (x - gridSize/2.0) * offset;
                    double gridZ = (z - gridSize/2.0) * offset;
                    double gridY = (y - heightLayers/2.0) * offset;

                    // 计算到中心的距离
                    double distance = Math.sqrt(gridX*gridX + gridZ*gridZ + gridY*gridY);

                    // 只在圆形范围内放置烟雾
                    if (distance <= radius) {
                        // 计算最终位置
                        double finalX = gridX + offset / 2;
                        double finalZ = gridZ + offset / 2;
                        double finalY = gridY + offset / 2;

                        // 创建烟雾位置
                        Location smokeLoc = location.clone().add(finalX, finalY, finalZ);

                        // 检查该位置是否有空间放置烟雾（是空气方块，且不与已有烟雾重叠）
                        if (smokeLoc.getBlock().getType().isAir() &&
                            !isOverlappingWithExistingSmoke(smokeLoc)) {
                            smokeLocations.add(smokeLoc);
                        }
                    }
                }
            }
        }

        // 按照距离中心点的远近排序，距离越近越早出现
        smokeLocations.sort((loc1, loc2) -> {
            double dist1 = location.distance(loc1);
            double dist2 = location.distance(loc2);
            return Double.compare(dist1, dist2); // 距离小的排在前面
        });

        // 分批次同时生成烟雾，距离中心越近出现得越早
        startSmokeSpreadAnimation(smokeLocations, smokeDisplays, smokeMaterials);

        // 启动烟雾消失动画
        effectTask = new BukkitRunnable() {
            // The countdown runs in ticks and has 10 extra ticks. With a 10-second duration it
            // starts at 210 and fadeStartTime is 190, so the fade begins on run 21 and final
            // removal happens on run 211.
            int duration = (int) (grenadeType.getDuration() * 20) + 10;
            int fadeStartTime = (int) (grenadeType.getDuration() * 20 * 0.9) + 10; // 最后10%的时间开始渐隐
            boolean isFading = false;
            int fadeProgress = 0;

            @Override
            public void run() {
                if (duration <= 0) {
                    // 移除所有烟雾方块显示实体
                    for (ItemDisplay smokeDisplay : smokeDisplays) {
                        if (smokeDisplay != null && !smokeDisplay.isDead()) {
                            smokeDisplay.remove();
                        }
                    }
                    smokeDisplays.clear(); // 清空列表
                    cancel();
                    return;
                }

                // 检查是否进入渐隐阶段
                if (duration <= fadeStartTime && !isFading) {
                    isFading = true;
                    // 开始分批次消失动画 - 距离中心越近消失得越早
                    startSmokeFadeAnimation(smokeDisplays, location);
                }

                duration--;
            }
        };

        // 延迟800刻后开始计时，之后每刻执行一次
        effectTask.runTaskTimer(JalneNia.getInstance(), 800L, 1L);
    }

    private void startSmokeSpreadAnimation(List<Location> smokeLocations, List<ItemDisplay> smokeDisplays, Material[] smokeMaterials) {
        // 分批次同时生成烟雾，距离中心越近出现得越早
        // 按照距离将位置分组，每组同时生成
        final int totalLocations = smokeLocations.size();
        // batchSize is the ceiling of total / 10, so ten batches, one per tick from tick 0 to 9,
        // cover every location. For example, 95 locations give batches of 10 with the last holding
        // 5. With none, every batch is empty.
        int batchSize = Math.max(1, (totalLocations + 9) / 10); // 将动画分成最多10个批次，每批同时出现
        int delayBetweenBatches = 1; // 每批次之间的延迟时间（刻为单位），非常快

        for (int batch = 0; batch < 10; batch++) {
            final int currentBatch = batch;

            new BukkitRunnable() {
                @Override
                public void run() {
                    int startIndex = currentBatch * batchSize;
                    int endIndex = Math.min(startIndex + batchSize, totalLocations);

                    // 同时生成当前批次的所有烟雾
                    for (int i = startIndex; i < endIndex; i++) {
                        Location smokeLoc = smokeLocations.get(i);

                        // 生成烟雾方块显示实体
                        ItemDisplay smokeDisplay = smokeLoc.getWorld().spawn(smokeLoc, ItemDisplay.class);

                        // 随机选择烟雾材料
                        Material randomMaterial = smokeMaterials[(int) (Math.random() * smokeMaterials.length)];
                        ItemStack smokeItem = new ItemStack(randomMaterial);
                        smokeDisplay.setItemStack(smokeItem);

                        // 设置显示属性
                        smokeDisplay.setBillboard(Display.Billboard.FIXED); // 固定方向显示

                        // 设置显示变换（不使用自定义尺寸）
                        smokeDisplay.setItemDisplayTransform(ItemDisplay.ItemDisplayTransform.NONE);

                        // 存储显示实体以便后续移除
                        smokeDisplays.add(smokeDisplay);
                    }
                }
            }.runTaskLater(JalneNia.getInstance(), currentBatch * delayBetweenBatches);
        }
    }

    private void startSmokeFadeAnimation(List<ItemDisplay> smokeDisplays, Location centerLocation) {
        // 按照距离中心的远近排序，距离越近消失得越早
        List<ItemDisplay> sortedDisplays = new ArrayList<>(smokeDisplays);
        sortedDisplays.sort((display1, display2) -> {
            double dist1 = centerLocation.distance(display1.getLocation());
            double dist2 = centerLocation.distance(display2.getLocation());
            return Double.compare(dist1, dist2); // 距离近的排在前面，先消失
        });

        // 分批次渐隐，每次同时消失一批烟雾
        final int totalDisplays = sortedDisplays.size();
        // For example, 100 displays give 50 batches of 2, and 30 displays give 20 batches of 1. In
        // the second case the last 10 are left to the cleanup task below.
        int fadeBatches = Math.max(20, totalDisplays / 2); // 将渐隐过程分成至少20个批次
        int batchSize = Math.max(1, totalDisplays / fadeBatches); // 每批同时消失的数量
        int delayBetweenBatches = 1; // 每批次之间的延迟时间（刻为单位）

        // 启动分批次渐隐
        for (int batch = 0; batch < fadeBatches; batch++) {
            final int currentBatch = batch;

            new BukkitRunnable() {
                @Override
                public void run() {
                    // Batches run one tick apart and go nearest-first, so the cloud empties from
                    // the centre outward.
                    int startIndex = currentBatch * batchSize;
                    int endIndex = Math.min(startIndex + batchSize, totalDisplays);

                    // 同时移除当前批次的所有烟雾
                    for (int i = startIndex; i < endIndex; i++) {
                        if (i < sortedDisplays.size()) {
                            ItemDisplay smokeDisplay = sortedDisplays.get(i); // 使用距离排序后的列表
                            if (smokeDisplay != null && !smokeDisplay.isDead()) {
                                smokeDisplay.remove();
                            }
                        }
                    }
                }
            }.runTaskLater(JalneNia.getInstance(), currentBatch * delayBetweenBatches);
        }

        // 确保所有烟雾在动画结束后都被清理
        new BukkitRunnable() {
            @Override
            public void run() {
                // 确保所有烟雾都已被移除
                for (ItemDisplay smokeDisplay : smokeDisplays) {
                    if (smokeDisplay != null && !smokeDisplay.isDead()) {
                        smokeDisplay.remove();
                    }
                }
            }
        }.runTaskLater(JalneNia.getInstance(), (fadeBatches * delayBetweenBatches) + 5); // 等待渐隐动画结束后再清理
    }

    /**
     * Safe to call more than once and before any timer exists, because both null and an
     * already-cancelled task are skipped.
     */
    public void cancel() {
        if (effectTask != null && !effectTask.isCancelled()) {
            effectTask.cancel();
        }
    }

    public int getBounceCount() {
        return bounceCount;
    }

    public Vector getCurrentVelocity() {
        // Returns a copy, or a zero vector before any velocity is set, so callers cannot change
        // the stored state.
        return currentVelocity != null ? currentVelocity.clone() : new Vector(0, 0, 0);
    }

    public void setCurrentVelocity(Vector v) {
        this.currentVelocity = v.clone();
    }

    public void setLastLocation(Location loc) {
        this.lastLocation = loc.clone();
    }

    /**
     * Moves tracking to a new snowball and resets lastLocation to its position. Later isDead
     * checks and removals then apply to the new entity.
     */
    public void replaceEntity(Snowball newEntity) {
        this.entity = newEntity;
        this.lastLocation = newEntity.getLocation();
    }

    public boolean applyBounce(Vector normal) {
        // The counter goes up before any check, so the fourth call returns false even for a fast
        // grenade. A call that fails on speed still counts as a bounce.
        bounceCount++;
        if (bounceCount > MAX_BOUNCES) {
            return false;
        }

        Vector v = this.currentVelocity.clone();
        double dot = v.dot(normal);
        // Reflects v about the surface as v − 2(v·n)n, which assumes normal has unit length. For
        // example, v = (1, −1, 0) and n = (0, 1, 0) give (1, 1, 0).
        Vector reflected = v.subtract(normal.clone().multiply(2 * dot));

        // Each bounce keeps 60% of the speed. The example above becomes (0.6, 0.6, 0), length
        // about 0.85, which is above 0.5, so the bounce succeeds.
        reflected.multiply(BOUNCE_MULTIPLIER);

        // When the result is too slow, false is returned and currentVelocity keeps its value from
        // before the bounce.
        if (reflected.length() < VELOCITY_THRESHOLD) {
            return false;
        }

        this.currentVelocity = reflected;
        return true;
    }

    public GrenadeType getGrenadeType() {
        return grenadeType;
    }

    public Player getThrower() {
        return thrower;
    }

    public Snowball getEntity() {
        return entity;
    }

    public boolean isHighThrow() {
        return isHighThrow;
    }

    // 检查指定位置是否与现有烟雾重叠
    private boolean isOverlappingWithExistingSmoke(Location location) {
        // 检查世界中已有的烟雾显示实体
        for (Entity entity : location.getWorld().getEntities()) {
            if (entity instanceof ItemDisplay) {
                ItemDisplay display = (ItemDisplay) entity;
                // Only item displays showing a snow block count, so other item displays never
                // block smoke placement.
                if (display.getItemStack() != null && display.getItemStack().getType() == Material.SNOW_BLOCK) {
                    // 粗略检查距离 - 如果两个烟雾实体太接近，则认为重叠
                    double distance = location.distance(display.getLocation());
                    if (distance < 0.1) { // 一个合适的阈值
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
