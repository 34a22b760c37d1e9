/*
 * Turns player input into gun and grenade actions, and keeps the last bullet or grenade to hit
 * each living entity so that deaths can be credited to kill statistics. Each input handler reads
 * the main-hand item. It tries the item as a grenade through the grenade manager, then as a gun
 * through GunItemResolver. Clicks become throws, hold fire, semi-automatic shots or scope toggles,
 * and the swap-hands key becomes a reload, all delegated to the gun manager. Slot changes, drops,
 * arm swings and quits stop fire or clear the player's state. The two last-hit maps are written
 * only through the two public update methods and are read and cleared in onEntityDeath. An ammo
 * action bar is redrawn one tick after each slot change and every 40 ticks once
 * startActionBarUpdate has been called.
 */
package com.Jalnenia.JalneNia.listeners;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.enums.GrenadeType;
import com.Jalnenia.JalneNia.guns.GunItemResolver;
import com.Jalnenia.JalneNia.guns.GunResolveResult;
import com.Jalnenia.JalneNia.managers.GrenadeManager;
import com.Jalnenia.JalneNia.managers.GunManager;
import com.Jalnenia.JalneNia.managers.UpdateChecker;
import com.Jalnenia.JalneNia.models.Bullet;
import com.Jalnenia.JalneNia.models.Grenade;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class GunListener implements Listener {
    
    private final JalneNia plugin;
    /**
     * Both managers are fetched once, at construction, so the plugin must already have created
     * them when this listener is built.
     */
    private final GunManager gunManager;
    private final GrenadeManager grenadeManager;
    
    // 记录每个实体（玩家/生物）最后命中的子弹
    // key: 被命中的实体, value: 最后命中的子弹
    private final Map<LivingEntity, Bullet> entityLastHitBullet;
    // 记录每个实体最后命中的手榴弹
    private final Map<LivingEntity, Grenade> entityLastHitGrenade;
    
    public GunListener(JalneNia plugin) {
        this.plugin = plugin;
        this.gunManager = plugin.getGunManager();
        this.grenadeManager = plugin.getGrenadeManager();
        // Plain HashMaps keyed by entity. An entry goes away when its entity dies, or when a later
        // update finds the entity no longer valid.
        this.entityLastHitBullet = new HashMap<>();
        this.entityLastHitGrenade = new HashMap<>();
    }
    
    /**
     * 更新实体最后命中的子弹
     */
    public void updateEntityLastHitBullet(LivingEntity entity, Bullet bullet) {
        // 移除已不在世界中的实体（消失、区块卸载、玩家下线）的记录
        entityLastHitBullet.keySet().removeIf(e -> !e.isValid());
        // The pruning pass scans the whole map on every hit, and the put comes after it. A repeat
        // hit on the same entity replaces its earlier bullet.
        entityLastHitBullet.put(entity, bullet);
    }
    
    /**
     * 更新实体最后命中的手榴弹
     */
    public void updateEntityLastHitGrenade(LivingEntity entity, Grenade grenade) {
        // Uses the same rule as the bullet map: invalid entities are dropped first, then the
        // grenade is recorded.
        entityLastHitGrenade.keySet().removeIf(e -> !e.isValid());
        entityLastHitGrenade.put(entity, grenade);
    }
    
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        
        // Players without jalnenia.use keep vanilla behaviour, and nothing is cancelled for them.
        if (!player.hasPermission("jalnenia.use")) {
            return;
        }
        
        // 始终使用主手检测 - 直接从主手获取物品
        ItemStack item = player.getInventory().getItemInMainHand();
        
        // 检查主手物品是否为空
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        
        // 首先尝试解析为手雷
        GrenadeType grenadeType = grenadeManager.resolveGrenadeType(item);
        // Grenade resolution comes before gun resolution, so a grenade item is never treated as a
        // gun on a click. A PHYSICAL action still cancels the event but falls through to the gun
        // checks below.
        if (grenadeType != null) {
            // 这是一枚手雷
            event.setCancelled(true); // 取消默认行为
            
            // The third throwGrenade argument is false for left click and true for right click.
            // What it changes is decided inside the grenade manager.
            if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
                // 左键 - 普通扔出
                boolean success = grenadeManager.throwGrenade(player, grenadeType, false);
                // A grenade is consumed only if the throw succeeded. A stack of 3 drops to 2,
                // while the last grenade clears the main hand instead of leaving an amount of 0.
                if (success) {
                    // 消耗物品
                    if (item.getAmount() > 1) {
                        item.setAmount(item.getAmount() - 1);
                    } else {
                        player.getInventory().setItemInMainHand(null);
                    }
                }
                return;
            } else if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // 右键扔出
                boolean success = grenadeManager.throwGrenade(player, grenadeType, true);
                // Same consumption rule as the left-click branch; only the throw flag differs.
                if (success) {
                    // 消耗物品
                    if (item.getAmount() > 1) {
                        item.setAmount(item.getAmount() - 1);
                    } else {
                        player.getInventory().setItemInMainHand(null);
                    }
                }
                return;
            }
        }
        
        // 尝试解析为枪械（包含隐藏标签的替代枪械）
        GunResolveResult gr = GunItemResolver.resolve(plugin, item);
        // A non-null result means the item is a gun. Left and right clicks are cancelled so
        // vanilla use and attacks don't happen. Any other action returns here without cancelling.
        if (gr != null) {
            // 这是一把枪
            if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                event.setCancelled(true); // 取消默认右键行为
                // On both branches the right-click time is refreshed before firing starts, so the
                // manager sees a current timestamp when it acts.
                if (gr.isAutomatic()) {
                    // 自动枪使用按住射击
                    gunManager.updateRightClickTime(player); // 更新右键时间，实现无缝续射
                    gunManager.startHoldFire(player, gr);
                } else {
                    // 半自动枪 - 每次单击立即发射
                    gunManager.updateRightClickTime(player); // 仍然更新时间用于瞄准系统
                    // A static switch on GunManager. When it is on, each semi-auto click logs its
                    // source event, the action and the item type.
                    if (GunManager.isSemiAutoFireTraceEnabled()) {
                        plugin.getLogger().info("[SemiAutoTrace] " + player.getName() + " | src=PlayerInteractEvent | action=" + event.getAction() + " | hand=" + item.getType());
                    }
                    // The source string tags which event triggered the shot.
                    // onPlayerInteractEntity passes its own event name here.
                    gunManager.shootSemiAutoFromItemClick(player, gr, "PlayerInteractEvent");
                }
            } else if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
                // 左键开镜
                event.setCancelled(true); // 取消默认左键行为
                // With a gun, left click opens or closes the scope instead of attacking.
                gunManager.toggleScope(player);
            }
            return;
        }
        
        // 如果玩家持有枪但禁用了右键交互，则取消所有右键点击（包括空气和方块）
        if (gunManager.isHoldingGun(player) && 
            gunManager.getConfigManager().isDisableRightClickInteraction() &&
            (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            // Reached only when the main-hand item is not a gun and no grenade click was handled.
            // The holding check relies on the gun manager's own state, not on the item resolved
            // above.
            event.setCancelled(true);
        }
    }
    
    // Handle item drop event (Stop auto-fire when dropping weapon)
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        // No permission check here, so dropping any item stops auto fire for every player.
        Player player = event.getPlayer();
        
        // If dropping any item (not just weapons), stop auto-fire
        gunManager.stopAutoFire(player);
    }

    // Stop hold fire when swinging arm (left click or hitting block)
    @EventHandler
    public void onPlayerAnimation(PlayerAnimationEvent event) {
        Player player = event.getPlayer();
        if (!player.hasPermission("jalnenia.use")) {
            return;
        }

        // Any arm swing, such as a left click or a hit on a block, ends an active hold fire.
        if (gunManager.isHoldingRightClick(player)) {
            gunManager.stopHoldFire(player);
        }
    }
    
    @EventHandler
    public void onPlayerSwapHandItems(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        
        // 检查权限
        if (!player.hasPermission("jalnenia.use")) {
            return;
        }
        
        // 检查是否手持枪械
        ItemStack mainHandItem = player.getInventory().getItemInMainHand();
        if (mainHandItem == null || mainHandItem.getType() == Material.AIR) {
            return;
        }
        
        GunResolveResult gr = GunItemResolver.resolve(plugin, mainHandItem);
        // With a gun in the main hand, the swap-hands key becomes a manual reload. Cancelling
        // keeps the gun from moving to the off hand.
        if (gr != null) {
            event.setCancelled(true); // 取消副手交换
            gunManager.manualReload(player, gr);
        }
    }
    
    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        // A slot change stops auto fire and any running reload, refreshes the holding status, and
        // removes the scope and aim slowdown, so no gun state carries over to the newly selected
        // item.
        Player player = event.getPlayer();
        
        if (!player.hasPermission("jalnenia.use")) {
            return;
        }
        
        // 当玩家切换物品时，停止当前的自动射击
        gunManager.stopAutoFire(player);
        
        // 如果正在装填，停止装填
        if (gunManager.isReloading(player)) {
            gunManager.stopReload(player);
        }
        
        // 更新玩家枪械持有状态
        gunManager.updateGunHoldingStatus(player);
        
        // 强制移除开镜效果
        gunManager.forceRemoveScope(player);
        
        // 移除瞄准减速效果
        gunManager.forceRemoveActionSlowEffect(player);
        
        // 更新动作栏
        new BukkitRunnable() {
            @Override
            public void run() {
                // PlayerItemHeldEvent fires before the selected slot changes, so reading the main
                // hand right away would still show the old item. The one-tick delay lets
                // updateActionBar see the new one.
                updateActionBar(player);
            }
        }.runTaskLater(plugin, 1L); // 延迟1tick确保物品切换完成
    }
    
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        Player player = event.getPlayer();
        
        if (!player.hasPermission("jalnenia.use")) {
            return;
        }
        
        // 始终使用主手检测 - 直接从主手获取物品
        ItemStack item = player.getInventory().getItemInMainHand();
        
        // 检查主手物品是否为空
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        
        // 尝试解析为枪械（包含隐藏标签的替代枪械）
        GunResolveResult gr = GunItemResolver.resolve(plugin, item);
        // Mirrors the right-click branch of onPlayerInteract, so shooting still works while the
        // crosshair rests on an entity.
        if (gr != null) {
            event.setCancelled(true); // 取消默认行为
            if (gr.isAutomatic()) {
                // 自动枪使用按住射击
                gunManager.updateRightClickTime(player); // 更新右键时间，实现无缝续射
                gunManager.startHoldFire(player, gr);
            } else {
                // 半自动枪 - 每次单击立即发射
                gunManager.updateRightClickTime(player); // 仍然更新时间用于瞄准系统
                if (GunManager.isSemiAutoFireTraceEnabled()) {
                    plugin.getLogger().info("[SemiAutoTrace] " + player.getName() + " | src=PlayerInteractEntityEvent | entity=" + event.getRightClicked().getType() + " | hand=" + item.getType());
                }
                gunManager.shootSemiAutoFromItemClick(player, gr, "PlayerInteractEntityEvent");
            }
        } else {
            // Without a resolvable gun, the interaction is still cancelled while the manager
            // reports the player as holding a gun and either the right-click or the left-click
            // config switch is on.
            if (gunManager.isHoldingGun(player) && gunManager.getConfigManager().isDisableRightClickInteraction()) {
                event.setCancelled(true);
            }
            // Also cancel in gun-holding state if left click is disabled in config
            if (gunManager.isHoldingGun(player) && gunManager.getConfigManager().isDisableLeftClick()) {
                event.setCancelled(true);
            }
        }
    }
    
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only damage whose direct damager is a player is considered. Projectiles and other
        // damagers return at once.
        if (!(event.getDamager() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getDamager();
        
        if (!player.hasPermission("jalnenia.use")) {
            return;
        }
        
        // 始终使用主手检测 - 直接从主手获取物品
        ItemStack item = player.getInventory().getItemInMainHand();
        
        // 检查主手物品是否为空
        if (item == null || item.getType() == Material.AIR) {
            return;
        }
        
        // 尝试解析为枪械（包含隐藏标签的替代枪械）
        GunResolveResult gr = GunItemResolver.resolve(plugin, item);
        if (gr != null) {
            // Only disable left click if enabled in config
            if (gunManager.getConfigManager().isDisableLeftClick()) {
                // 检查是否在射击后短时间内（500ms）
                long currentTime = System.currentTimeMillis();
                // A recorded shot under 500 ms ago lets the hit through. For example, a shot at
                // 10,000 ms and a hit at 10,300 ms gives 300 < 500, so the damage stands, while a
                // hit at 10,600 ms is cancelled. A null time means no shot was recorded, so an
                // ENTITY_ATTACK hit is cancelled.
                Long lastShotTime = gunManager.getLastShotTime(player);
                
                // If within 500ms of last shot, do not cancel
                if (lastShotTime != null && (currentTime - lastShotTime) < 500) {
                    return;
                }

                // 如果是枪械且配置启用，取消实体攻击的默认行为
                if (event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
                    // 如果不在射击后500ms冷却期内，才取消攻击
                    event.setCancelled(true);
                }
            }
        }
    }

    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Every join migrates the player's legacy ammo and modification data and saves both stores
        // right away, so each join causes two saves.
        plugin.getGunManager().getAmmoData().migrateLegacyAmmoForPlayer(player);
        plugin.getGunManager().getAmmoData().saveAmmoData();
        plugin.getModificationManager().migrateLegacyModificationsForPlayer(player);
        plugin.getModificationManager().saveModifications();

        
        // Check if player has admin permission
        if (player.hasPermission("jalnenia.admin")) {
            // Delay 1 second (20 ticks) to ensure player successfully joins the server
            new BukkitRunnable() {
                @Override
                public void run() {
                    UpdateChecker updateChecker = plugin.getUpdateChecker();
                    // The update checker may be absent. The message is shown only when a checker
                    // exists, reports an update and gives non-null text.
                    if (updateChecker != null && updateChecker.hasUpdate()) {
                        String updateMessage = updateChecker.getUpdateMessage();
                        if (updateMessage != null) {
                            player.sendMessage("§6================================================");
                            player.sendMessage("§e" + updateMessage);
                            player.sendMessage("§6================================================");
                        }
                    }
                }
            }.runTaskLater(plugin, 20L); // Delay 1 second (20 ticks)
        }
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the gun manager's state is cleared here. Last-hit map entries for this player are
        // pruned later, once an update finds the entity no longer valid.
        gunManager.removePlayer(event.getPlayer());
    }
    
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        
        // 检查是否有记录此实体的最后命中子弹
        Bullet lastBullet = entityLastHitBullet.get(entity);
        // The last recorded bullet's shooter gets the kill. If the game reports no killer, the
        // shooter is assumed; a different reported killer means no gun kill is counted. The record
        // is removed whether or not a kill was credited.
        if (lastBullet != null && lastBullet.getShooter() != null) {
            Player shooter = lastBullet.getShooter();
            boolean wasHeadshot = lastBullet.wasLastHitHeadshot();
            
            // 确保击杀者是射击玩家
            Player killer = entity.getKiller() != null ? entity.getKiller() : shooter;
            // At the moment of death the shooter must still hold an item that resolves as a gun. A
            // bullet kill made after switching to another item is not counted.
            if (killer != null && killer.equals(shooter)) {
                // 验证玩家确实在使用枪械
                ItemStack item = killer.getInventory().getItemInMainHand();
                if (item != null && item.getType() != Material.AIR) {
                    GunResolveResult gr = GunItemResolver.resolve(plugin, item);
                    if (gr != null) {
                        // 记录玩家统计数据
                        if (plugin.getStatisticsManager() != null) {
                            if (entity instanceof Player) {
                                plugin.getStatisticsManager().recordPlayerKill(shooter, (Player) entity);
                                // 如果是爆头击杀，额外记录
                                if (wasHeadshot) {
                                    // A headshot kill is recorded on top of the plain kill, so one
                                    // headshot kill updates two statistics.
                                    plugin.getStatisticsManager().recordPlayerHeadshotKill(shooter, (Player) entity, true);
                                }
                            } else {
                                plugin.getStatisticsManager().recordEntityKill(shooter, entity);
                                // 如果是爆头击杀，额外记录
                                if (wasHeadshot) {
                                    plugin.getStatisticsManager().recordEntityHeadshotKill(shooter, entity, true);
                                }
                            }
                        }
                    }
                }
            }
            
            // 清理记录
            entityLastHitBullet.remove(entity);
        }
        
        // 检查手榴弹击杀
        Grenade lastGrenade = entityLastHitGrenade.get(entity);
        // Grenade kills are checked apart from bullets and need no killer match or held gun. An
        // entity with both records credits a bullet kill and a grenade kill.
        if (lastGrenade != null && lastGrenade.getThrower() != null) {
            Player thrower = lastGrenade.getThrower();
            
            // 记录手榴弹击杀统计
            if (plugin.getStatisticsManager() != null) {
                if (entity instanceof Player) {
                    plugin.getStatisticsManager().recordGrenadePlayerKill(thrower, (Player) entity);
                } else {
                    plugin.getStatisticsManager().recordGrenadeEntityKill(thrower, entity);
                }
            }
            
            // 清理记录
            entityLastHitGrenade.remove(entity);
        }
    }
    
    /**
     * 更新动作栏显示
     */
    private void updateActionBar(Player player) {
        // 始终使用主手检测 - 直接从主手获取物品
        ItemStack item = player.getInventory().getItemInMainHand();
        
        if (item != null && item.getType() != Material.AIR) {
            GunResolveResult gr = GunItemResolver.resolve(plugin, item);
            
            if (gr != null) {
                // Nothing is sent unless the main hand resolves as a gun. While reloading, a
                // reload label replaces the ammo count.
                int ammo = gunManager.getAmmoData().getAmmo(player, gr);
                String actionBarText;
                
                // Check if player is reloading
                if (gunManager.isReloading(player)) {
                    actionBarText = "§e" + gr.getDisplayNameForUi() + " §7" + plugin.getLanguageManager().getMessage("gun.reloading");
                } else {
                    // Capacity is the base magazine size adjusted through the item's
                    // modifications. With 12 rounds left of a modified 30, the bar reads the gun
                    // name followed by 12/30 and the remaining-ammo label.
                    int modifiedMagazineSize = plugin.getGunManager().getAmmoData().getModifiedMagazineSize(item, gr.getMagazineSize());
                    actionBarText = "§6" + gr.getDisplayNameForUi() + " §7" + ammo + "§8/§7" + modifiedMagazineSize + " §8(" + plugin.getLanguageManager().getMessage("gun.remaining_ammo") + ")";
                }
                
                // 发送动作栏消息（兼容不同版本）
                sendActionBar(player, actionBarText);
            }
        }
    }
    
    /**
     * 发送动作栏消息（兼容不同版本的Bukkit）
     */
    private void sendActionBar(Player player, String message) {
        // 首先尝试使用原生的sendActionBar(String)
        try {
            // First choice is a sendActionBar(String) method found by reflection, so the call
            // compiles without it on Player. Any lookup or invocation failure falls through to the
            // next try.
            Method sendActionBarMethod = Player.class.getMethod("sendActionBar", String.class);
            sendActionBarMethod.invoke(player, message);
            return;
        } catch (Exception e) {
            // 不可用，尝试下一种方法
        }
        
        // 尝试使用Adventure API
        try {
            Class<?> adventureClass = Class.forName("net.kyori.adventure.text.Component");
            Class<?> serializerClass = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
            
            Object serializer = serializerClass.getMethod("legacyAmpersand").invoke(null);
            // The second try uses the Adventure Component API, also through reflection. Section
            // signs become ampersands because the ampersand legacy serializer parses the colour
            // codes.
            Object component = serializerClass.getMethod("deserialize", String.class).invoke(serializer, message.replace("§", "&"));
            
            Method sendActionBarMethod = Player.class.getMethod("sendActionBar", adventureClass);
            sendActionBarMethod.invoke(player, component);
        } catch (Exception adventureException) {
            // Adventure API也不可用，降级为sendTitle
            player.sendTitle("", message, 0, 20, 0);
        }
    }
    
    /**
     * 启动动作栏更新定时器
     */
    public void startActionBarUpdate() {
        // Each call schedules another repeating task that starts at once and runs every 40 ticks.
        // The task is not kept, so calling this twice doubles the redraws.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (player.hasPermission("jalnenia.use")) {
                        updateActionBar(player);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 40L); // 每2秒更新一次（40tick）
    }
    
}
