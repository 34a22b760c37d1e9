/*
 * Launches grenades as snowball projectiles, tracks each one in flight by its snowball's UUID, and
 * on impact either bounces or detonates it. throwGrenade checks a per-player cooldown, spawns a
 * snowball at the player's eyes, wraps it in a Grenade and records the throw time. onProjectileHit
 * finds the grenade by the snowball's id; on a bounce it spawns a fresh snowball and re-keys
 * activeGrenades, so the map entry follows the current carrier. createGrenadeItem builds the
 * localized, tagged item that resolveGrenadeType later reads back, and cleanup cancels tracked
 * grenades, empties both maps and removes smoke displays in every world.
 */
package com.Jalnenia.JalneNia.managers;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.enums.GrenadeType;
import com.Jalnenia.JalneNia.models.Grenade;
import com.Jalnenia.JalneNia.util.CatalogTags;
import com.Jalnenia.JalneNia.util.GunKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.Snowball;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * 手雷管理器
 * 处理手雷的投掷、弹跳和清理
 */
public class GrenadeManager implements Listener {
    
    private final JalneNia plugin;
    
    // 当前活跃的手雷（使用雪球作为载体）
    private final Map<UUID, Grenade> activeGrenades;
    
    // 玩家最后投掷时间（用于冷却）
    private final Map<UUID, Long> lastThrowTime;
    
    // 投掷冷却时间（毫秒）
    private static final long THROW_COOLDOWN = 1500L; // 1.5秒
    
    public GrenadeManager(JalneNia plugin) {
        this.plugin = plugin;
        this.activeGrenades = new HashMap<>();
        // Both maps start empty; a player with no entry in lastThrowTime has no cooldown.
        this.lastThrowTime = new HashMap<>();
    }
    
    /**
     * 玩家投掷手雷
     * 
     * @param player 玩家
     * @param grenadeType 手雷类型
     * @param isHighThrow 是否是高抛，false为低投
     * @return 是否成功投掷
     */
    public boolean throwGrenade(Player player, GrenadeType grenadeType, boolean isHighThrow) {
        // 检查冷却
        if (!canThrow(player)) {
            // Returning before spawning means no entity is created and the cooldown time is not
            // refreshed.
            return false;
        }
        
        // 创建雪球作为投掷物
        Snowball grenadeEntity = player.getWorld().spawn(player.getEyeLocation(), Snowball.class);
        // Setting the shooter ties the snowball to the throwing player for projectile events.
        grenadeEntity.setShooter(player);
        
        // 创建手雷对象（传递是否高投）
        Grenade grenade = new Grenade(grenadeType, player, grenadeEntity, isHighThrow);
        // Keyed by the snowball's UUID, the same id onProjectileHit uses to find the grenade
        // again.
        activeGrenades.put(grenadeEntity.getUniqueId(), grenade);
        
        // 记录投掷时间
        lastThrowTime.put(player.getUniqueId(), System.currentTimeMillis());
        
        // 播放投掷音效
        player.getWorld().playSound(player.getLocation(), grenadeType.getThrowSound(), 1.0f, 1.0f);
        
        return true;
    }
    
    /**
     * 处理投射物击中事件（支持弹跳）
     */
    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        // Only snowballs are considered; snowballs that are not in activeGrenades are dropped at
        // the lookup below.
        if (!(event.getEntity() instanceof Snowball)) {
            return;
        }
        
        Snowball snowball = (Snowball) event.getEntity();
        UUID entityId = snowball.getUniqueId();
        
        // 检查是否是手雷
        Grenade grenade = activeGrenades.get(entityId);
        if (grenade == null) {
            return;
        }
        
        // T13不弹跳，命中即触发
        if (grenade.getGrenadeType() == GrenadeType.T13) {
            // T13 detonates on any hit, block or entity, without a bounce attempt.
            grenade.onLand();
            // Removing the entry after landing keeps a later event for the same id from triggering
            // the grenade again.
            activeGrenades.remove(entityId);
            return;
        }
        
        // 对于其他手雷类型，检查击中方块
        if (event.getHitBlockFace() == null) {
            // 未击中方块，直接触发
            grenade.onLand();
            // No hit face means the snowball struck something other than a block face, such as an
            // entity, so the grenade lands at once.
            activeGrenades.remove(entityId);
            return;
        }
        
        // 更新手雷当前速度
        grenade.setCurrentVelocity(snowball.getVelocity());
        
        // 获取碰撞面
        BlockFace face = event.getHitBlockFace();
        // The normal comes from the face's offsets: UP gives (0, 1, 0), and a diagonal face like
        // NORTH_EAST gives (1, 0, -1) normalized to about (0.707, 0, -0.707).
        Vector surfaceNormal = new Vector(face.getModX(), face.getModY(), face.getModZ()).normalize();
        
        // 应用弹跳
        if (grenade.applyBounce(surfaceNormal)) {
            // 弹跳成功，在碰撞面外侧生成新的雪球
            Location newLocation = snowball.getLocation().clone().add(surfaceNormal.clone().multiply(0.15));
            // The new snowball starts 0.15 blocks out along the normal, off the surface just hit,
            // so it does not begin inside that block.
            Snowball newSnowball = snowball.getWorld().spawn(newLocation, Snowball.class);
            newSnowball.setShooter(grenade.getThrower());
            // Carries the velocity that applyBounce computed from the stored velocity and the
            // normal.
            newSnowball.setVelocity(grenade.getCurrentVelocity());
            
            // 更新追踪
            activeGrenades.remove(entityId);
            // The old id is dropped and the new one added so the next hit event finds this same
            // Grenade.
            activeGrenades.put(newSnowball.getUniqueId(), grenade);
            // The Grenade is pointed at the new snowball so its own logic follows the current
            // carrier.
            grenade.replaceEntity(newSnowball);
            
            // 播放弹跳音效
            newLocation.getWorld().playSound(newLocation, Sound.BLOCK_STONE_HIT, 0.8f, 1.2f);
        } else {
            // 弹跳失败，引爆手雷
            grenade.onLand();
            // applyBounce returning false means no more bounces, so the grenade detonates where it
            // hit.
            activeGrenades.remove(entityId);
        }
    }
    
    /**
     * 创建手雷物品
     * 
     * @param grenadeType 手雷类型
     * @param amount 数量
     * @return 手雷物品堆
     */
    public ItemStack createGrenadeItem(GrenadeType grenadeType, int amount) {
        // Display name and lore use § color codes (§6 gold, §7 gray) in front of localized text.
        ItemStack item = new ItemStack(grenadeType.getMaterial(), amount);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            // 设置显示名称（使用语言文件）
            meta.setDisplayName("§6" + grenadeType.getLocalizedDisplayName());
            
            // 设置描述
            List<String> lore = new ArrayList<>();
            lore.add("§7" + grenadeType.getLocalizedDescription());
            // Empty lore lines act as visual spacers between the description, controls and stats.
            lore.add("");
            lore.add(plugin.getLanguageManager().getMessage("grenade.lore.left_click"));
            lore.add(plugin.getLanguageManager().getMessage("grenade.lore.right_click"));
            lore.add("");
            
            // 语言文件中使用的占位符
            Map<String, String> placeholders = new HashMap<>();
            // All four placeholders are filled for every type; each type's message keys use only
            // the ones they need.
            placeholders.put("radius", String.valueOf(grenadeType.getRadius()));
            placeholders.put("damage", String.valueOf(grenadeType.getDamage()));
            placeholders.put("min_damage", String.valueOf(grenadeType.getMinDamage()));
            placeholders.put("duration", String.valueOf(grenadeType.getDuration()));
            
            // Types outside these four cases get the description and controls but no stat lines.
            switch (grenadeType) {
                case HIGH_EXPLOSIVE:
                    lore.add(plugin.getLanguageManager().getMessage("grenade.high_explosive.lore.radius", placeholders));
                    lore.add(plugin.getLanguageManager().getMessage("grenade.high_explosive.lore.center_damage", placeholders));
                    lore.add(plugin.getLanguageManager().getMessage("grenade.high_explosive.lore.edge_damage", placeholders));
                    lore.add(plugin.getLanguageManager().getMessage("grenade.high_explosive.lore.delay", placeholders));
                    break;
                case MOLOTOV:
                    lore.add(plugin.getLanguageManager().getMessage("grenade.molotov.lore.radius", placeholders));
                    lore.add(plugin.getLanguageManager().getMessage("grenade.molotov.lore.damage", placeholders));
                    lore.add(plugin.getLanguageManager().getMessage("grenade.molotov.lore.duration", placeholders));
                    break;
                case SMOKE:
                    lore.add(plugin.getLanguageManager().getMessage("grenade.smoke.lore.radius", placeholders));
                    lore.add(plugin.getLanguageManager().getMessage("grenade.smoke.lore.height", placeholders));
                    lore.add(plugin.getLanguageManager().getMessage("grenade.smoke.lore.duration", placeholders));
                    break;
                case T13:
                    lore.add(plugin.getLanguageManager().getMessage("grenade.t13.lore.radius", placeholders));
                    lore.add(plugin.getLanguageManager().getMessage("grenade.t13.lore.center_damage", placeholders));
                    lore.add(plugin.getLanguageManager().getMessage("grenade.t13.lore.instant", placeholders));
                    break;
                default:
                    break;
            }
            
            meta.setLore(lore);
            
            // Tags go into meta before setItemMeta so the stored item carries them;
            // resolveGrenadeType depends on them.
            CatalogTags.applyGrenade(meta, plugin, grenadeType);
            
            item.setItemMeta(meta);
        }
        
        return item;
    }

    /**
     * 由 NBT 标签 + 材质解析手雷类型，避免仅按材质误判
     */
    public GrenadeType resolveGrenadeType(ItemStack item) {
        // Stricter than resolving ammo: an item without the grenade kind tag or type tag is not a
        // grenade, whatever its material.
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String kind = meta.getPersistentDataContainer().get(GunKeys.pluginItemKind(plugin), PersistentDataType.STRING);
        // Calling equals on the constant lets a missing (null) kind tag simply fail the check.
        if (!CatalogTags.ITEM_KIND_GRENADE.equals(kind)) {
            return null;
        }
        String id = meta.getPersistentDataContainer().get(GunKeys.grenadeTypeId(plugin), PersistentDataType.STRING);
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            GrenadeType tagged = GrenadeType.valueOf(id.toUpperCase(Locale.ROOT));
            // A tag whose type has a different material is rejected, so a tagged item whose
            // material changed resolves to null.
            if (tagged.getMaterial() != item.getType()) {
                return null;
            }
            return tagged;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    /**
     * 检查材质是否是手雷
     */
    public boolean isGrenade(Material material) {
        return GrenadeType.isGrenade(material);
    }
    
    /**
     * 根据材质获取手雷类型
     */
    public GrenadeType getGrenadeTypeByMaterial(Material material) {
        return GrenadeType.getByMaterial(material);
    }
    
    /**
     * 获取投掷距离
     */
    public double getThrowDistance(boolean isHighThrow) {
        // Fixed values: 50.0 for a high throw, 10.0 for a low one.
        return isHighThrow ? 50.0 : 10.0;
    }
    
    /**
     * 检查玩家是否可以投掷（冷却检查）
     */
    public boolean canThrow(Player player) {
        UUID playerUUID = player.getUniqueId();
        
        if (!lastThrowTime.containsKey(playerUUID)) {
            return true;
        }
        
        long lastThrow = lastThrowTime.get(playerUUID);
        long currentTime = System.currentTimeMillis();
        
        // Example: a throw at 1000 ms blocks another until 2500 ms; at 2499 the difference is 1499
        // and the check fails.
        return (currentTime - lastThrow) >= THROW_COOLDOWN;
    }
    
    /**
     * 获取剩余冷却时间（毫秒）
     */
    public long getRemainingCooldown(Player player) {
        UUID playerUUID = player.getUniqueId();
        
        if (!lastThrowTime.containsKey(playerUUID)) {
            return 0;
        }
        
        long lastThrow = lastThrowTime.get(playerUUID);
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - lastThrow;
        
        // Clamped at zero once the cooldown has passed; 400 ms after a throw it gives 1100.
        return Math.max(0, THROW_COOLDOWN - elapsed);
    }
    
    /**
     * 清理所有手雷
     */
    public void cleanup() {
        // 取消所有活跃手雷的任务
        for (Grenade grenade : activeGrenades.values()) {
            // Each grenade is cancelled before the map is cleared, since afterwards it can no
            // longer be reached from here.
            grenade.cancel();
        }
        activeGrenades.clear();
        // Clearing the throw times resets every player's cooldown.
        lastThrowTime.clear();
        
        // 清理所有场景中的持续效果实体（如烟雾）
        cleanupSmokeEntities();
    }
    
    /**
     * 清理场景中的烟雾实体
     */
    private void cleanupSmokeEntities() {
        // Scans every entity in every loaded world, so its cost grows with the entity count.
        for (World world : plugin.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                // Matching is by appearance alone: any ItemDisplay showing a snow block with a
                // FIXED billboard is removed, whoever created it.
                if (entity instanceof ItemDisplay) {
                    ItemDisplay display = (ItemDisplay) entity;
                    ItemStack item = display.getItemStack();
                    
                    // 检查是否是烟雾（使用SNOW_BLOCK且FIXED billboard的ItemDisplay）
                    if (item != null && item.getType() == Material.SNOW_BLOCK && 
                        display.getBillboard() == Display.Billboard.FIXED) {
                        // 这很可能是烟雾，移除它
                        display.remove();
                    }
                }
            }
        }
    }
    
    /**
     * 获取当前活跃的手雷数量
     */
    public int getActiveGrenadeCount() {
        return activeGrenades.size();
    }
}
