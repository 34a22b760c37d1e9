/*
 * Moves one projectile through the world step by step and resolves what it hits. The constructor
 * turns a per-second speed into a per-tick velocity. Each call to update() does five things in
 * order: ages the bullet, applies drop, traces living entities up to the first block that would
 * stop it, walks the blocks along the step for penetration, and then moves the bullet. update()
 * returns true once the bullet is finished. penetratedBlocks and blocksPenetrated persist across
 * calls, and reachBeforeBlock() replays the block rules on copies of them so the entity trace and
 * the block loop agree. Rockets call explode(), which damages every living entity within five
 * blocks with linear falloff.
 */
package com.Jalnenia.JalneNia.models;

import com.Jalnenia.JalneNia.JalneNia;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import java.util.HashSet;
import java.util.Set;

public class Bullet {
    /**
     * Replaced by a new Location at the end of each update() that does not return early.
     */
    private Location location;
    /**
     * Blocks per tick; update() lowers its Y component in place every tick.
     */
    private Vector velocity;
    private final double damage;
    private final double bulletDrop;
    private final Player shooter;
    /**
     * Number of non-penetrable blocks the bullet may pass before one stops it.
     */
    private final int penetrationPower;
    private final boolean isRocket;
    private int ticksAlive;
    private int blocksPenetrated;
    /**
     * The bullet is discarded on the 200th update() call without moving that tick.
     */
    private static final int MAX_TICKS = 200;
    /**
     * Set together with lastHitWasHeadshot before damage is applied, and only for non-rocket
     * entity hits.
     */
    private LivingEntity lastHitEntity = null;
    private boolean lastHitWasHeadshot = false;
    // Blocks already passed or counted, so a block seen again on a later tick is not counted again.
    private final Set<Block> penetratedBlocks = new HashSet<>();

    /**
     * The start location is cloned so moving the bullet never changes the caller's Location.
     * Velocity is direction times speed/20. For example, a unit direction with speed 60 gives 3
     * blocks per tick; a non-unit direction scales the speed by its length.
     */
    public Bullet(Location startLocation, Vector direction, double speed, double damage, double bulletDrop, Player shooter, int penetrationPower, boolean isRocket) {
        this.location = startLocation.clone();
        this.velocity = direction.clone().multiply(speed / 20.0);
        this.damage = damage;
        this.bulletDrop = bulletDrop;
        this.shooter = shooter;
        this.penetrationPower = penetrationPower;
        this.isRocket = isRocket;
        this.ticksAlive = 0;
        this.blocksPenetrated = 0;
    }

    /**
     * Matching is by substring of the enum name, so any material whose name contains one of these
     * words also passes through, except the solid grass block.
     */
    private boolean canPenetrateBlock(Material material) {
        // 檢查是否可以穿透的方塊
        // 所有草類方塊和花都可以穿透
        String materialName = material.name();

        // 草類方塊 - 直接穿透
        if ((materialName.contains("GRASS") && material != Material.GRASS_BLOCK) ||
            materialName.contains("FERN") ||
            materialName.contains("TALL_GRASS") ||
            materialName.contains("LARGE_FERN")) {
            return true;
        }

        // 花朵 - 直接穿透
        if (materialName.contains("DANDELION") ||
            materialName.contains("POPPY") ||
            materialName.contains("ORCHID") ||
            materialName.contains("ALLIUM") ||
            materialName.contains("AZURE_BLUET") ||
            materialName.contains("TULIP") ||
            materialName.contains("DAISY") ||
            materialName.contains("CORNFLOWER") ||
            materialName.contains("LILY") ||
            materialName.contains("SUNFLOWER") ||
            materialName.contains("LILAC") ||
            materialName.contains("ROSE_BUSH") ||
            materialName.contains("PEONY")) {
            return true;
        }

        // 玻璃、空氣和液體
        if (materialName.contains("GLASS")) {
            // Any name containing GLASS passes, so panes and stained variants count too.
            return true;
        }

        // Air variants and both liquids never stop the bullet.
        switch (material) {
            case AIR:
            case CAVE_AIR:
            case VOID_AIR:
            case WATER:
            case LAVA:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns true when the bullet should be removed (expired, hit an entity, stopped by a block
     * or exploded) and false when it flew on.
     */
    public boolean update() {
        ticksAlive++;
        
        if (ticksAlive >= MAX_TICKS) {
            return true;
        }

        // Drop is added before the step is computed, so even the first tick curves. With
        // bulletDrop 2, Y velocity falls by 0.1 blocks per tick each tick.
        velocity.add(new Vector(0, -bulletDrop / 20.0, 0));

        // 先計算下一個位置（在移動前）
        Location newLocation = location.clone().add(velocity);
        
        // 計算移動距離（從當前位置到新位置）
        double moveDistance = velocity.length();
        // Traces ahead twice the step length, and at least one block. A step of 3 traces 6 blocks
        // and a step of 0.2 traces 1.0. A fast bullet therefore cannot skip over a thin entity
        // between ticks, but it may register a hit up to one extra step early. Entities are traced
        // only up to the block that would stop the bullet.
        double detectionDistance = Math.max(moveDistance * 2, 1.0); // 增加檢測距離，確保不會穿過實體
        
        // 使用 rayTraceEntities 來檢測子彈移動路徑上的實體碰撞
        // 這是判定子彈碰到怪物的核心邏輯
        RayTraceResult result = location.getWorld().rayTraceEntities(
            location,                    // 起始位置（當前位置）
            velocity,                    // 方向向量
            reachBeforeBlock(detectionDistance), // 最大追蹤距離（移動距離的2倍，防止穿過），止於擋住子彈的方塊
            0.1,                         // 射線厚度
            entity -> entity != shooter && entity instanceof LivingEntity // 過濾條件：只檢測非射手的活著實體
        );

        // Entities are checked before blocks; a target behind a block that stops the bullet is out
        // of the entity trace's reach.
        if (result != null && result.getHitEntity() != null) {
            Entity hitEntity = result.getHitEntity();
            // The trace filter already admits only LivingEntity, so this always holds when
            // reached.
            if (hitEntity instanceof LivingEntity) {
                // 子彈碰到怪物時，應瞬間引爆
                if (isRocket) {
                    // The rocket explodes at the bullet's current location, not at the traced hit
                    // point.
                    explode();
                    return true;                    
                } else {
                    LivingEntity livingEntity = (LivingEntity) hitEntity;
                    
                    // 判斷是否為頭部擊中（爆頭）
                    boolean isHeadshot = isHeadshot(livingEntity, result);
                    
                    // 計算最終傷害（爆頭雙倍傷害）
                    double finalDamage = isHeadshot ? damage * 2.0 : damage;
                    
                    // 記錄最後一次命中的實體和是否為爆頭（在傷害應用之前）
                    lastHitEntity = livingEntity;
                    lastHitWasHeadshot = isHeadshot;
                    
                    // 記錄統計資訊（在傷害應用之前記錄）；無敵或創造/旁觀者模式的玩家不受傷害，不算命中
                    if (shooter != null && !livingEntity.isInvulnerable() && !(livingEntity instanceof Player target
                            && (target.getGameMode() == GameMode.CREATIVE || target.getGameMode() == GameMode.SPECTATOR))) {
                        // A headshot records both a headshot hit and an ordinary hit, so headshot
                        // counts are a subset of hit counts.
                        JalneNia plugin = JalneNia.getInstance();
                        if (plugin != null && plugin.getStatisticsManager() != null) {
                            // 記錄爆頭命中（如果是爆頭）
                            if (isHeadshot) {
                                if (livingEntity instanceof Player) {
                                    plugin.getStatisticsManager().recordPlayerHeadshotHit(shooter, (Player) livingEntity);
                                } else {
                                    plugin.getStatisticsManager().recordEntityHeadshotHit(shooter, livingEntity);
                                }
                            }
                            
                            // 記錄命中
                            if (livingEntity instanceof Player) {
                                plugin.getStatisticsManager().recordPlayerHit(shooter, (Player) livingEntity);
                            } else {
                                plugin.getStatisticsManager().recordEntityHit(shooter, livingEntity);
                            }
                        }
                    }
                    
                    // 將本發子彈登錄到生物的最後命中資訊（在傷害應用之前）
                    JalneNia plugin = JalneNia.getInstance();
                    // Receives this bullet with lastHitEntity and lastHitWasHeadshot already set.
                    if (plugin != null && plugin.getGunManager() != null) {
                        plugin.getGunManager().updateEntityLastHitBullet(livingEntity, this);
                    }
                    
                    // 獲取擊中位置（用於特效）
                    Location hitLocation = isHeadshot 
                        ? livingEntity.getEyeLocation()
                        : livingEntity.getLocation().add(0, livingEntity.getHeight() / 2.0, 0);
                    
                    // 應用傷害（忽略無敵幀）
                    applyGunDamageIgnoreInvulnFrames(livingEntity, finalDamage);
                    
                    // 播放擊中特效
                    if (isHeadshot) {
                        hitLocation.getWorld().playSound(hitLocation, Sound.ENTITY_ARROW_HIT_PLAYER, 1.2f, 1.5f);
                        // 爆頭特效：更多粒子和紅色爆炸效果
                        BlockData blockData = Material.REDSTONE_BLOCK.createBlockData();
                        hitLocation.getWorld().spawnParticle(Particle.BLOCK, 
                            hitLocation, 20, 0.2, 0.2, 0.2, 0.1, blockData);
                        hitLocation.getWorld().spawnParticle(Particle.CRIT, 
                            hitLocation, 15, 0.3, 0.3, 0.3, 0.1);
                        // 額外的爆頭效果
                        try {
                            // If this particle constant is unusable on the running server, the
                            // exception is swallowed and the other effects still play.
                            hitLocation.getWorld().spawnParticle(Particle.ENCHANT, 
                                hitLocation, 10, 0.2, 0.2, 0.2, 0.05);
                        } catch (Exception e) {
                            // 忽略不存在的粒子類型
                        }
                    } else {
                        hitLocation.getWorld().playSound(hitLocation, Sound.ENTITY_ARROW_HIT_PLAYER, 1.0f, 1.0f);
                        BlockData blockData = Material.STONE.createBlockData();
                        hitLocation.getWorld().spawnParticle(Particle.BLOCK, 
                            hitLocation, 10, 0.1, 0.1, 0.1, 0.1, blockData);
                    }
                }
            }
            // The bullet is consumed even when no damage was dealt, for example against an
            // invulnerable target or one in creative mode.
            return true; // 命中實體，子彈消失
        }

        // Block hits never stop the move here. The location still advances to newLocation unless a
        // return happened. The trace goes on behind each block passed, so a wall behind grass or
        // glass is seen, and a block passed on an earlier tick is neither counted nor shown again.
        RayTraceResult blockResult = location.getWorld().rayTraceBlocks(location, velocity, detectionDistance);
        for (; blockResult != null && blockResult.getHitBlock() != null; blockResult = traceBeyond(blockResult, detectionDistance)) {
            // add() returns false for a block already in the set, so the block is skipped without
            // counting or effects.
            if (!penetratedBlocks.add(blockResult.getHitBlock())) continue;
            Material blockMaterial = blockResult.getHitBlock().getType();
            
            // 檢查是否可以穿透
            if (canPenetrateBlock(blockMaterial)) {
                // 可以穿透的方塊：增加方塊計數，繼續飛行（不受穿透次數限制）
                blocksPenetrated++;
                // 播放穿透音效
                location.getWorld().playSound(location, Sound.ENTITY_ARROW_HIT, 0.3f, 1.5f);
                BlockData blockData = blockMaterial.createBlockData();
                location.getWorld().spawnParticle(Particle.BLOCK, location, 5, 0.1, 0.1, 0.1, 0.1, blockData);
            } else {
                // 無法穿透的方塊：根據穿透種類決定行為
                if (blocksPenetrated >= penetrationPower) {
                    // 穿透數用完，撞到無法穿透的方塊後爆炸
                    if (isRocket) {
                        // 火箭炮：撞到牆引爆
                        explode();
                        return true;
                    } else {
                        // 實彈：撞到方塊消失
                        location.getWorld().playSound(location, Sound.ENTITY_ARROW_HIT, 1.0f, 1.0f);
                        BlockData blockData = blockMaterial.createBlockData();
                        location.getWorld().spawnParticle(Particle.BLOCK, location, 10, 0.1, 0.1, 0.1, 0.1, blockData);
                        // Returns without updating location, so the bullet is removed where it
                        // stood this tick.
                        return true;
                    }
                } else {
                    // 還有穿透次數，繼續飛行
                    blocksPenetrated++;
                    location.getWorld().playSound(location, Sound.ENTITY_ARROW_HIT, 0.5f, 1.2f);
                    BlockData blockData = blockMaterial.createBlockData();
                    location.getWorld().spawnParticle(Particle.BLOCK, location, 8, 0.1, 0.1, 0.1, 0.1, blockData);
                }
            }
        }

        // Any entity or stopping block within the traced distance has already returned, so
        // reaching here means a free step.
        location = newLocation;
        location.getWorld().spawnParticle(Particle.CRIT, location, 1, 0, 0, 0, 0);

        return false;
    }

    /**
     * How far along this tick's trace the bullet gets before a block stops it, counting the
     * blocks it would pass the way update() does.
     */
    private double reachBeforeBlock(double maxDistance) {
        // Works on copies so that estimating entity reach does not alter the real counter or set
        // before update()'s block loop runs. It must apply the same rule as that loop or the two
        // traces would disagree.
        int penetrated = blocksPenetrated;
        Set<Block> passed = new HashSet<>(penetratedBlocks);
        for (RayTraceResult hit = location.getWorld().rayTraceBlocks(location, velocity, maxDistance);
             hit != null && hit.getHitBlock() != null; hit = traceBeyond(hit, maxDistance)) {
            if (!passed.add(hit.getHitBlock())) continue;
            if (!canPenetrateBlock(hit.getHitBlock().getType()) && penetrated >= penetrationPower) {
                // Distance from the bullet to the stopping block's face. For example, a wall
                // struck 2.5 blocks ahead with maxDistance 6 limits the entity trace to 2.5.
                return hit.getHitPosition().distance(location.toVector());
            }
            penetrated++;
        }
        return maxDistance;
    }

    /** Traces on from where the ray leaves the block it hit, up to maxDistance from the bullet. */
    private RayTraceResult traceBeyond(RayTraceResult hit, double maxDistance) {
        // Tracing continues along the direction of this tick's velocity, at unit length.
        Vector dir = velocity.clone().normalize();
        Block block = hit.getHitBlock();
        // The block is treated as a full unit cube whatever its shape. The ray starts 0.001 past
        // the hit face. A length of 2.0 exceeds the cube diagonal of about 1.73, so the far face
        // is always within reach.
        RayTraceResult exit = new BoundingBox(block.getX(), block.getY(), block.getZ(), block.getX() + 1, block.getY() + 1, block.getZ() + 1)
            .rayTrace(hit.getHitPosition().add(dir.clone().multiply(1e-3)), dir, 2.0);
        if (exit == null) return null;
        // Stepping 0.001 beyond the exit face keeps the next trace from finding the same block
        // again.
        Vector from = exit.getHitPosition().add(dir.clone().multiply(1e-3));
        // The remaining budget is measured from the bullet itself, so the chained traces together
        // never reach past maxDistance; a budget of zero or less ends the chain with null.
        double left = maxDistance - from.distance(location.toVector());
        return left > 0 ? location.getWorld().rayTraceBlocks(from.toLocation(location.getWorld()), dir, left) : null;
    }

    public Location getLocation() {
        // Returns the live Location rather than a copy, so changing it moves the bullet.
        return location;
    }

    public Vector getVelocity() {
        // Also live: changing this vector changes the bullet's next step.
        return velocity;
    }

    public Player getShooter() {
        return shooter;
    }

    // 獲取最後一次命中的實體（如果有的話）
    public LivingEntity getLastHitEntity() {
        return lastHitEntity;
    }
    
    // 獲取最後一次命中是否為爆頭
    public boolean wasLastHitHeadshot() {
        return lastHitWasHeadshot;
    }

    /**
     * 判定是否為頭部擊中（爆頭）
     */
    private boolean isHeadshot(LivingEntity entity, RayTraceResult rayTraceResult) {
        // The head is the top 30% of the bounding box. For a box 2.0 high starting at Y 64, hits
        // from Y 65.4 to 66.0 count.
        if (entity == null) return false;
        
        // 獲取實體邊界
        Location entityLocation = entity.getLocation();
        BoundingBox entityBox = entity.getBoundingBox();
        
        // 獲取命中點的Y座標
        double hitY;
        try {
            // 嘗試從 RayTraceResult 獲取命中位置
            Vector hitPosition = rayTraceResult.getHitPosition();
            if (hitPosition != null) {
                hitY = hitPosition.getY();
            } else {
                // 如果無法獲取，使用當前位置的Y座標
                hitY = location.getY();
            }
        } catch (Exception e) {
            // 如果獲取失敗，使用當前位置的Y座標
            hitY = location.getY();
        }
        
        // 計算實體頭部區域（使用實體高度的70%-100%區間作為頭部）
        double entityHeight = entityBox.getHeight();
        double entityBaseY = entityBox.getMinY();
        double relativeY = hitY - entityBaseY;
        double headMinHeight = entityHeight * 0.7; // 頭部最小高度（實體高度的70%）
        double headMaxHeight = entityHeight * 1.0; // 頭部最大高度（實體高度的100%）
        
        // 判斷是否在頭部區域
        return relativeY >= headMinHeight && relativeY <= headMaxHeight;
    }

    // 設置傷害，忽略無敵幀 - Gun 子彈傷害不受無敵幀影響
    private void applyGunDamageIgnoreInvulnFrames(LivingEntity victim, double amount) {
        // Health is set directly instead of through a damage call, so armor does not reduce it.
        // Zero or negative amounts from the edge of an explosion do nothing.
        if (amount <= 0 || victim.isDead()) return;
        if (victim.isInvulnerable()) return; // 無敵時本次射擊視為未命中
        
        // 檢查是否為玩家，如果是則跳過創造/旁觀者模式
        if (victim instanceof Player p) {
            var gm = p.getGameMode();
            if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return;
            
            // 直接應用傷害（跳過無敵幀）
            double remaining = amount;
            double absorption = p.getAbsorptionAmount();
            // Absorption is spent first. With absorption 4 and amount 10, absorption drops to 0
            // and health to 6 less than before.
            if (absorption > 0) {
                double takeAbs = Math.min(absorption, remaining);
                p.setAbsorptionAmount(Math.max(0, absorption - takeAbs));
                remaining -= takeAbs;
            }
            if (remaining > 0) {
                double hp = p.getHealth();
                // Clamped at 0, so overkill never passes a negative value to setHealth.
                p.setHealth(Math.max(0, hp - remaining));
            }
            // 玩家受傷音效
            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.5f, 1.0f);
        } else {
            // 非玩家實體（如怪物）：直接從生命值扣除傷害
            // 跳過原版無敵幀机制
            double hp = victim.getHealth();
            victim.setHealth(Math.max(0, hp - amount));
            // 怪物受傷效果
            victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_GENERIC_HURT, 1.0f, 1.0f);
        }
    }

    private void explode() {
        location.getWorld().playSound(location, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 2.0f, 1.0f);
        location.getWorld().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 1.0f);
        
        // 兼容處理爆炸粒子（部分版本可能沒有 EXPLOSION_LARGE/EXPLOSION_EMITTER）
        try {
            // The particle is looked up by name because the constant may not exist in the server's
            // API; an unknown name throws IllegalArgumentException and the fallback plays instead.
            location.getWorld().spawnParticle(Particle.valueOf("EXPLOSION_LARGE"), location, 1, 0, 0, 0, 0);
        } catch (IllegalArgumentException ignored) {
            location.getWorld().spawnParticle(Particle.EXPLOSION, location, 10, 0, 0, 0, 0);
        }
        try {
            location.getWorld().spawnParticle(Particle.valueOf("EXPLOSION_EMITTER"), location, 1, 0, 0, 0, 0);
        } catch (IllegalArgumentException ignored) {
            location.getWorld().spawnParticle(Particle.EXPLOSION, location, 5, 0, 0, 0, 0);
        }
        location.getWorld().spawnParticle(Particle.EXPLOSION, location, 30, 0.5, 0.5, 0.5, 0.1);
        location.getWorld().spawnParticle(Particle.FLAME, location, 50, 1, 1, 1, 0.05);
        location.getWorld().spawnParticle(Particle.SMOKE, location, 80, 1, 1, 1, 0.1);

        // Maximum damage is 40 at the centre, falling to 0 at 5 blocks.
        damageEntitiesInRadius(location, 40, 5);
    }

    private void damageEntitiesInRadius(Location center, double maxDamage, double radius) {
        // The nearby search is a box, and the distance check below trims it to a sphere measured
        // to each entity's feet. The shooter is not excluded.
        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (entity instanceof LivingEntity) {
                LivingEntity target = (LivingEntity) entity;
                double distance = center.distance(target.getLocation());
                if (distance <= radius) {
                    // Linear falloff: at distance 2, the ratio is 0.6 and the damage is 24.
                    double damageRatio = 1 - (distance / radius);
                    double finalDamage = maxDamage * damageRatio;

                    // 使用忽略無敵時間的傷害應用方法
                    applyGunDamageIgnoreInvulnFrames(target, finalDamage);

                    Vector knockback = target.getLocation().toVector().subtract(center.toVector()).normalize();
                    knockback.multiply(0.8);
                    // The vertical component is overwritten after scaling, so every target gets
                    // the same upward push of 0.4 and a horizontal push of at most 0.8.
                    knockback.setY(0.4);

                    target.setVelocity(knockback);
                }
            }
        }
    }
}
