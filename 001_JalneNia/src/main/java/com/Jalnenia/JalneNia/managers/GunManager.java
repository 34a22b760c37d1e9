/*
 * Runs the gun mechanics for players: firing, reloading, bullet flight, spread from movement, fire
 * and reload sounds, and the walk-speed and slowness effects of holding a gun, scoping and acting
 * with it. Per-player state lives in UUID-keyed maps. The public entry points share these maps
 * with three repeating tasks started in the constructor: a per-tick bullet updater, a per-tick
 * right-click watcher and a once-a-second gun-holding check. A shot goes from shoot or
 * shootSemiAutoFromItemClick into fireSingleShot, which spends a round, adds Bullet objects to
 * activeBullets and applies recoil; automatic fire repeats that from a scheduled task until the
 * clicks stop. Reloads are delayed tasks that check their conditions again when they run, and walk
 * speed is recomputed from a stored baseline speed, not from the player's current speed.
 */
package com.Jalnenia.JalneNia.managers;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.config.GunSoundStep;
import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.enums.GunBehavior;
import com.Jalnenia.JalneNia.guns.GunItemResolver;
import com.Jalnenia.JalneNia.guns.GunResolveResult;
import com.Jalnenia.JalneNia.models.AmmoData;
import com.Jalnenia.JalneNia.models.Bullet;
import com.Jalnenia.JalneNia.models.GunModification;
import com.Jalnenia.JalneNia.util.GunItemSemiAutoCooldown;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Keeps all per-player gun state in plain HashMaps keyed by player UUID, which the Bukkit tasks
 * created below read and write; removePlayer drops one player's entries and cleanup empties the
 * firing and reload state.
 */
public class GunManager {

    /** 连发时右键静默超过此值即判定松手停火（毫秒）。 */
    private static final long RIGHT_CLICK_SILENCE_FOR_RELEASE_MS = 200;
    /** 连点器防护：同一物品连续两次交互至少间隔约 12ms 才触发一枪 */
    private static final long SEMI_AUTO_DEDUPE_NANOS = 12_000_000L;
    /** 半自动排查日志：恢复时改为 true，并搜索 [SemiAutoFire] */
    private static final boolean SEMI_AUTO_FIRE_TRACE = false;

    private final JalneNia plugin;
    private final AmmoData ammoData;
    private final ConfigManager configManager;
    private final AmmoManager ammoManager;

    /**
     * Wall-clock milliseconds of each player's last fired shot, written only in fireSingleShot;
     * canShoot, the semi-auto trace, calculateSpread (through the previous value) and
     * getLastShotTime read it.
     */
    private final Map<UUID, Long> lastShotTime;
    /**
     * A key here means "reloading". The value is the start time in ms for a magazine reload and a
     * System.nanoTime stamp for a shell-by-shell reload, which that reload's scheduled steps
     * compare against.
     */
    private final Map<UUID, Long> reloadingPlayers;
    /**
     * At most one repeating fire task per player; while an entry exists, startHoldFire and
     * startAutoFire return without starting another.
     */
    private final Map<UUID, BukkitRunnable> autoFireTasks;
    /**
     * Only magazine reloads register a task here. Shell reload steps are not stored, so they are
     * stopped by removing the reloadingPlayers entry instead of by cancelling.
     */
    private final Map<UUID, BukkitRunnable> reloadTasks;
    /**
     * The player's position at the previous shot, used by calculateSpread to measure movement
     * between shots.
     */
    private final Map<UUID, Location> lastPlayerLocations;
    /**
     * True while the player counts as holding right click; stopHoldFire, the detection task and
     * removePlayer remove the entry.
     */
    private final Map<UUID, Boolean> rightClickHolding;
    /**
     * Time in ms of the latest right click, refreshed through updateRightClickTime and by the
     * firing entry points; automatic fire stops once it is more than 200 ms old.
     */
    private final Map<UUID, Long> lastRightClickTime;
    // 枪械持有状态跟踪
    private final Map<UUID, Boolean> gunHoldingPlayers;
    // 开镜状态跟踪
    private final Map<UUID, Boolean> scopedPlayers;
    /** 射击/换弹瞬时减速（移速倍率 + 药水），与持枪规速乘法叠加 */
    private final Map<UUID, Boolean> actionSlowPlayers;
    /** 进枪前玩家原始移速，用于每次应用枪械减速时乘上配置倍率 */
    private final Map<UUID, Float> walkSpeedBaseline;
    /**
     * Multiplies the hold multiplier while an action slowdown is on. Example: baseline 0.2 and
     * hold multiplier 0.9 give 0.18; with the slowdown, 0.18 × 0.88 = 0.1584.
     */
    private static final float ACTION_SLOW_WALK_FACTOR = 0.88f;

    /**
     * 半自动射击去重：存储上次交互触发射击的 {@link System#nanoTime()}。
     */
    private final Map<UUID, Long> semiAutoLastInteractNanos;

    // 子弹系统
    private final List<Bullet> activeBullets;

    /**
     * Builds every map empty before starting the three repeating tasks, which read these maps from
     * their first run.
     */
    public GunManager(JalneNia plugin) {
        this.plugin = plugin;
        // The ConfigManager built here is the one getConfigManager returns and the one the
        // modification helpers read debug mode from; gun definitions and the walk-speed debug flag
        // are read through plugin.getConfigManager() instead.
        this.ammoData = new AmmoData(plugin);
        this.configManager = new ConfigManager(plugin);
        this.ammoManager = new AmmoManager();

        this.lastShotTime = new HashMap<>();
        this.reloadingPlayers = new HashMap<>();
        this.autoFireTasks = new HashMap<>();
        this.reloadTasks = new HashMap<>();
        this.lastPlayerLocations = new HashMap<>();
        this.rightClickHolding = new HashMap<>();
        this.lastRightClickTime = new HashMap<>();
        this.gunHoldingPlayers = new HashMap<>();
        this.scopedPlayers = new HashMap<>();
        this.actionSlowPlayers = new HashMap<>();
        this.walkSpeedBaseline = new HashMap<>();
        this.semiAutoLastInteractNanos = new HashMap<>();
        this.activeBullets = new ArrayList<>();

        // 启动子弹更新任务
        startBulletUpdateTask();
        // 启动右键检测任务
        startRightClickDetectionTask();
        // 启动枪械持有状态检测任务（每秒一次）
        startGunHoldingDetectionTask();
    }

    public AmmoData getAmmoData() {
        return ammoData;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    /** 主手物品解析为当前持枪视图。 */
    public GunResolveResult resolveHeldGun(Player player) {
        // Callers treat a null result as "no gun in the main hand", and the in-hand gun checks in
        // this class all go through this method.
        return GunItemResolver.resolve(plugin, player.getInventory().getItemInMainHand());
    }

    /** 按 Material 是否属于任一枪械定义 */
    public boolean isGun(Material material) {
        // Looks only at the material through the plugin's ConfigManager, not at any data stored on
        // the item.
        return plugin.getConfigManager().getGunDefinitionByMaterial(material) != null;
    }

    /**
     * Refuses while reloading; otherwise it compares the ms since the last shot with the interval
     * in seconds × 1000. Example: interval 0.1 s and last shot at 5000 ms give false at 5080 and
     * true at 5100. A player with no recorded shot gets the default 0 and passes.
     */
    public boolean canShoot(Player player, GunResolveResult r) {
        UUID playerId = player.getUniqueId();
        long currentTime = System.currentTimeMillis();
        long lastShot = lastShotTime.getOrDefault(playerId, 0L);

        // 检查是否在换弹中
        if (isReloading(player)) {
            return false;
        }

        double fireRateInterval = r.getFireRateInterval();
        return currentTime - lastShot >= fireRateInterval * 1000.0;
    }

    /**
     * 检查玩家是否在换弹中
     */
    public boolean isReloading(Player player) {
        // Only whether a key exists matters; the stored time or stamp is ignored here.
        UUID playerId = player.getUniqueId();
        if (!reloadingPlayers.containsKey(playerId)) {
            return false;
        }

        return true;
    }

    /**
     * Automatic guns go to hold fire, which does nothing while a fire task already runs. Semi-auto
     * guns take the item-click path with the trace label "internal".
     */
    public void shoot(Player player, GunResolveResult r) {
        if (r.isAutomatic()) {
            startHoldFire(player, r);
            return;
        }
        shootSemiAutoFromItemClick(player, r, "internal");
    }

    /**
     * 半自动枪械单次射击入口：纳秒级去重、物品 PDC 子弹间隔校验，无弹药时触发换弹。
     */
    public void shootSemiAutoFromItemClick(Player player, GunResolveResult r, String itemClickHand) {
        // Runs its checks in order: the 12 ms dedupe, reloading, the item's shot cooldown, then
        // ammo. A shot is fired only when all of them pass. itemClickHand only labels the trace
        // messages.
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // Converts seconds to ms with a floor of 1, e.g. 0.25 s → 250 and 0.0004 s → 0 → 1; the
        // value appears in the trace messages.
        long minInterval = Math.max(1L, Math.round(r.getFireRateInterval() * 1000.0));
        long sinceLastMs = now - lastShotTime.getOrDefault(uuid, 0L);
        long nsNow = System.nanoTime();

        Long lastNs = semiAutoLastInteractNanos.get(uuid);
        // A player with no stored timestamp passes straight through.
        if (lastNs != null && nsNow - lastNs < SEMI_AUTO_DEDUPE_NANOS) {
            logSemiAutoFireTrace(
                    player,
                    r.getCatalogId(),
                    itemClickHand,
                    "丢弃 去重间隔过短 | nanoDelta="
                            + ((nsNow - lastNs) / 1_000_000) + "ms < 12ms");
            return;
        }
        // Stored before the reload, cooldown and ammo checks, so every interaction that passes the
        // dedupe starts a new 12 ms window, even if a later check then drops it.
        semiAutoLastInteractNanos.put(uuid, nsNow);

        ItemStack handForPdc = player.getInventory().getItemInMainHand();
        // The semi-auto fire rate comes from GunItemSemiAutoCooldown on the main-hand stack, which
        // is read here and written again after the shot; lastShotTime is not checked on this path.
        boolean semiBulletCdOk = GunItemSemiAutoCooldown.canFire(plugin, handForPdc, r);
        logSemiAutoFireTrace(
                player,
                r.getCatalogId(),
                itemClickHand,
                "进入 | sinceLastShotMs=" + sinceLastMs
                        + " | fireIntervalMs=" + minInterval
                        + " | itemBulletCdOk=" + semiBulletCdOk
                        + " | reload=" + isReloading(player));

        if (isReloading(player)) {
            logSemiAutoFireTrace(player, r.getCatalogId(), itemClickHand, "丢弃 换弹中");
            return;
        }
        if (!semiBulletCdOk) {
            logSemiAutoFireTrace(
                    player,
                    r.getCatalogId(),
                    itemClickHand,
                    "丢弃 物品子弹间隔未到（PDC）| need>=" + minInterval + "ms");
            return;
        }

        // An empty magazine turns the click into a reload attempt instead of a shot.
        if (!ammoData.hasAmmo(player, r)) {
            logSemiAutoFireTrace(player, r.getCatalogId(), itemClickHand, "触发换弹（无弹药）");
            reload(player, r);
            return;
        }

        // Sets the same holding flag and click time as hold fire, so the detection task keeps the
        // entry for up to 200 ms after this click.
        rightClickHolding.put(uuid, true);
        lastRightClickTime.put(uuid, System.currentTimeMillis());
        logSemiAutoFireTrace(
                player,
                r.getCatalogId(),
                itemClickHand,
                ">>> 执行 fireSingleShot | lastRightClickTime已刷新为当前ms");
        fireSingleShot(player, r);
        // The main-hand stack is fetched again instead of reusing handForPdc, so the cooldown goes
        // onto whatever stack is in hand once fireSingleShot has finished.
        ItemStack afterShot = player.getInventory().getItemInMainHand();
        GunItemSemiAutoCooldown.markShot(plugin, afterShot);
        logSemiAutoFireTrace(player, r.getCatalogId(), itemClickHand, "<<< 已发射并写入物品子弹CD");
    }

    private void logSemiAutoFireTrace(Player player, String catalogId, String handLabel, String message) {
        if (!SEMI_AUTO_FIRE_TRACE) {
            return;
        }
        plugin.getLogger().info("[SemiAutoFire] player=" + player.getName()
                + " | gun=" + catalogId
                + " | hand=" + handLabel
                + " | " + message);
    }

    /** 半自动射击排查日志是否开启。 */
    public static boolean isSemiAutoFireTraceEnabled() {
        return SEMI_AUTO_FIRE_TRACE;
    }

    /**
     * Does not check ammo or reload state itself; callers do. Steps: spend ammo, record the shot
     * time, slow the player, play sounds, compute spread, spawn bullets, show particles, apply
     * recoil, refresh the action bar, then schedule removal of the slowdown.
     */
    private void fireSingleShot(Player player, GunResolveResult r) {
        ammoData.consumeAmmo(player, r);
        // put returns the previous time: null on the first shot, which calculateSpread treats as a
        // gap of one tick.
        Long previousShotTime = lastShotTime.put(player.getUniqueId(), System.currentTimeMillis());
        addActionSlowEffect(player);
        playShootSounds(player, r);

        // 先计算基础散布，获取移动带来的散布
        double spread = calculateSpread(player, previousShotTime);

        // 霰弹枪多弹丸射击
        if (r.isShotgun()) {
            // Five pellets, each with the gun's full damage, plus a fixed extra spread of 0.1.
            // Example: spread 0.05 gives a total of 0.15, so each axis is offset by up to ±0.075
            // before normalizing.
            for (int i = 0; i < 5; i++) {
                // The direction comes from the body location's look direction, while bullets start
                // at the eye location.
                Vector direction = player.getLocation().getDirection().clone();
                double totalSpread = 0.1 + spread;
                direction.add(
                        new Vector(
                                (Math.random() - 0.5) * totalSpread,
                                (Math.random() - 0.5) * totalSpread,
                                (Math.random() - 0.5) * totalSpread));
                // Brings the vector back to unit length after the random offset.
                direction.normalize();

                double damage = r.getDamage();

                Bullet bullet =
                        new Bullet(
                                player.getEyeLocation(),
                                direction,
                                r.getBulletSpeed(),
                                damage,
                                r.getBulletDrop(),
                                player,
                                r.getPenetrationPower(),
                                r.isRpgHeld());
                activeBullets.add(bullet);
            }
        } else {
            // 普通枪械单发射击
            Vector direction = player.getLocation().getDirection().clone();

            // 应用随机散布
            if (spread > 0) {
                direction.add(
                        new Vector(
                                (Math.random() - 0.5) * spread,
                                (Math.random() - 0.5) * spread,
                                (Math.random() - 0.5) * spread));
                direction.normalize();
            }

            double damage = r.getDamage();

            Bullet bullet =
                    new Bullet(
                            player.getEyeLocation(),
                            direction,
                            r.getBulletSpeed(),
                            damage,
                            r.getBulletDrop(),
                            player,
                            r.getPenetrationPower(),
                            r.isRpgHeld());
            activeBullets.add(bullet);
        }

        // 显示射击粒子效果
        showShootParticles(player, r);

        // Recoil is checked for a reset before it is applied, and the current scope state is
        // passed in.
        plugin.getRecoilManager().checkAndResetRecoilIfNeeded(player);
        plugin.getRecoilManager().applyRecoil(player, r, isScoped(player));

        updateActionBar(player, r);

        // 0.5 秒后移除射击瞬时减速
        new BukkitRunnable() {
            @Override
            public void run() {
                removeActionSlowEffect(player);
            }
        }.runTaskLater(plugin, 10L);
    }

    /**
     * An existing task makes this return without refreshing lastRightClickTime, so ongoing clicks
     * have to reach updateRightClickTime to keep fire going.
     */
    public void startHoldFire(Player player, GunResolveResult r) {
        UUID playerId = player.getUniqueId();
        if (autoFireTasks.containsKey(playerId)) {
            return;
        }

        // The flag and click time are set before startAutoFire because its first cycle checks
        // both.
        rightClickHolding.put(playerId, true);
        lastRightClickTime.put(playerId, System.currentTimeMillis());
        startAutoFire(player, r);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("gun", r.getDisplayNameForUi());
        sendActionBar(
                player, plugin.getLanguageManager().getMessage("gun.fire_start", placeholders));
    }

    /**
     * Clears the holding flag; the stop message is sent only if a fire task existed, while the
     * recoil is reset in every case.
     */
    public void stopHoldFire(Player player) {
        UUID playerId = player.getUniqueId();
        rightClickHolding.remove(playerId);
        if (autoFireTasks.containsKey(playerId)) {
            stopAutoFire(player);
            sendActionBar(
                    player, plugin.getLanguageManager().getMessage("gun.fire_stop"));
        }
        // 松手时立即重置后坐力
        plugin.getRecoilManager().resetRecoil(player);
    }

    /**
     * The first cycle runs at once; if it fails, no task is created. Otherwise a repeating task
     * runs one cycle every period, starting one period later.
     */
    private void startAutoFire(Player player, GunResolveResult snap) {
        UUID playerId = player.getUniqueId();
        if (autoFireTasks.containsKey(playerId)) {
            return;
        }

        // 射击间隔（秒）转换为 tick 周期
        double fireRateInterval = snap.getFireRateInterval();
        // Example: 0.1 s → 2 ticks, 0.125 s → 2.5 → rounded to 3, 0.02 s → 0.4 → 0 → floor of 1,
        // so at most 20 shots a second.
        long periodTicks = Math.max(1L, Math.round(fireRateInterval * 20.0));
        // 首发立即执行
        if (!runAutomaticFireCycle(player, snap)) {
            return;
        }

        // The snapshot only supplies the catalog id to compare against; each cycle resolves the
        // held gun again and fires with those current stats.
        BukkitRunnable autoFireTask = new BukkitRunnable() {
            @Override
            public void run() {
                runAutomaticFireCycle(player, snap);
            }
        };
        autoFireTask.runTaskTimer(plugin, periodTicks, periodTicks);
        autoFireTasks.put(playerId, autoFireTask);
    }

    /** @return true 表示单发已处理（可继续保持自动任务）；false 表示应停火 */
    private boolean runAutomaticFireCycle(Player player, GunResolveResult snap) {
        UUID playerId = player.getUniqueId();
        if (!player.isOnline()) {
            stopAutoFire(player);
            return false;
        }
        if (!rightClickHolding.getOrDefault(playerId, false)) {
            stopAutoFire(player);
            return false;
        }
        Long lastClickTime = lastRightClickTime.get(playerId);
        // With no recorded click time, the silence check is skipped.
        if (lastClickTime != null) {
            long timeSinceLastClick = System.currentTimeMillis() - lastClickTime;
            if (timeSinceLastClick > RIGHT_CLICK_SILENCE_FOR_RELEASE_MS) {
                stopAutoFire(player);
                return false;
            }
        }
        GunResolveResult r = resolveHeldGun(player);
        if (r == null || !r.getCatalogId().equals(snap.getCatalogId())) {
            stopAutoFire(player);
            return false;
        }
        if (!ammoData.hasAmmo(player, r)) {
            stopAutoFire(player);
            reload(player, r);
            return false;
        }
        if (isReloading(player)) {
            stopAutoFire(player);
            return false;
        }
        fireSingleShot(player, r);
        return true;
    }

    /**
     * Safe to call with no task running. It also removes the action slowdown, so a shot's slowdown
     * ends when fire stops.
     */
    public void stopAutoFire(Player player) {
        UUID playerId = player.getUniqueId();
        BukkitRunnable task = autoFireTasks.remove(playerId);
        if (task != null) {
            task.cancel();
        }
        removeActionSlowEffect(player);
    }

    /** 玩家是否处于右键按住状态。 */
    public boolean isHoldingRightClick(Player player) {
        return rightClickHolding.getOrDefault(player.getUniqueId(), false);
    }

    /**
     * Each right click has to come through here to keep automatic fire and the holding flag alive
     * past the 200 ms silence limit.
     */
    public void updateRightClickTime(Player player) {
        lastRightClickTime.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Cancels the pending reload task and clears the reloading flag. The interrupted message is
     * sent, and the reload's action slowdown removed, only if a reload was really in progress.
     */
    public void stopReload(Player player) {
        UUID playerId = player.getUniqueId();

        // 清理换弹任务
        BukkitRunnable reloadTask = reloadTasks.remove(playerId);
        if (reloadTask != null) {
            reloadTask.cancel();
        }

        // 移除换弹状态
        if (reloadingPlayers.remove(playerId) != null) {
            removeActionSlowEffect(player);
            sendActionBar(
                    player, plugin.getLanguageManager().getMessage("gun.reload_interrupted"));
        }
    }

    /**
     * Does nothing while already reloading. It stops automatic fire, then asks AmmoManager how
     * much can be loaded; if the answer is zero or less, it shows a message and sets no reload
     * state. Shell-reload guns branch off only after that check.
     */
    public void reload(Player player, GunResolveResult r) {
        UUID playerId = player.getUniqueId();
        if (isReloading(player)) {
            return;
        }

        stopAutoFire(player);

        // 计算可装填数量
        int currentAmmo = ammoData.getAmmo(player, r);

        ItemStack gunItem = player.getInventory().getItemInMainHand();
        // Includes the modification bonus, e.g. base 30 with bonus 0.2 → 36.
        int modifiedMagazineSize = getModifiedMagazineSize(gunItem, r.getMagazineSize());

        int maxReloadAmount = ammoManager.getMaxReloadAmount(player, r.getAmmoType(), currentAmmo, modifiedMagazineSize);
        if (maxReloadAmount <= 0) {
            Map<String, String> noAmmoReloadPlaceholders = new HashMap<>();
            noAmmoReloadPlaceholders.put("ammo", r.getAmmoType().getLocalizedDisplayName());
            sendActionBar(
                    player,
                    plugin.getLanguageManager().getMessage("gun.no_ammo_type", noAmmoReloadPlaceholders));
            return;
        }

        if (r.isShellReload()) {
            reloadShotgun(player, r);
            return;
        }

        // The flag is set before the task is scheduled, and the task checks it when it runs, so
        // stopReload can end the reload even though the task is already queued.
        reloadingPlayers.put(playerId, System.currentTimeMillis());
        playReloadSounds(player, r);
        Map<String, String> reloadPlaceholders = new HashMap<>();
        reloadPlaceholders.put("gun", r.getDisplayNameForUi());
        sendActionBar(
                player,
                plugin.getLanguageManager().getMessage("gun.reloading_with_name", reloadPlaceholders));

        // 换弹期间施加瞬时减速
        addActionSlowEffect(player);

        // At completion, the amount is computed again from the current reserve and magazine,
        // because either may have changed during the wait.
        BukkitRunnable reloadTask =
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // 检查玩家是否还在线
                        if (!player.isOnline()) {
                            // A player who went offline gets the reload state cleared without any
                            // ammo being loaded.
                            reloadingPlayers.remove(playerId);
                            reloadTasks.remove(playerId);
                            return;
                        }

                        // 检查玩家是否仍在换弹状态
                        if (!reloadingPlayers.containsKey(playerId)) {
                            return; // 任务已被取消
                        }

                        // 检查玩家是否还手持当前枪械
                        GunResolveResult held = resolveHeldGun(player);
                        // A gun swap during the reload cancels it without loading ammo, and lifts
                        // the action slowdown.
                        if (held == null || !held.getCatalogId().equals(r.getCatalogId())) {
                            // 枪械已更换，取消换弹
                            reloadingPlayers.remove(playerId);
                            reloadTasks.remove(playerId);
                            removeActionSlowEffect(player);
                            return;
                        }

                        // 完成换弹
                        int currentAmmo = ammoData.getAmmo(player, held);
                        ItemStack gunItem = player.getInventory().getItemInMainHand();
                        int modifiedMagazineSize =
                                getModifiedMagazineSize(gunItem, held.getMagazineSize());
                        int maxReloadAmount =
                                ammoManager.getMaxReloadAmount(
                                        player, held.getAmmoType(), currentAmmo, modifiedMagazineSize);

                        if (maxReloadAmount > 0) {
                            int consumedAmmo =
                                    ammoManager.consumeAmmo(player, held.getAmmoType(), maxReloadAmount);
                            ammoData.addAmmo(player, held, consumedAmmo);
                            // 先清除换弹状态，确保后续逻辑正常执行
                            reloadingPlayers.remove(playerId);
                            reloadTasks.remove(playerId);
                            // 发送换弹完成提示
                            Map<String, String> completePlaceholders = new HashMap<>();
                            completePlaceholders.put("gun", held.getDisplayNameForUi());
                            completePlaceholders.put("amount", String.valueOf(consumedAmmo));
                            sendActionBar(
                                    player,
                                    plugin.getLanguageManager().getMessage(
                                            "gun.reload_complete", completePlaceholders));
                        } else {
                            // 先清除换弹状态
                            reloadingPlayers.remove(playerId);
                            reloadTasks.remove(playerId);
                            Map<String, String> ammoPlaceholders = new HashMap<>();
                            ammoPlaceholders.put("ammo", held.getAmmoType().getLocalizedDisplayName());
                            sendActionBar(
                                    player,
                                    plugin.getLanguageManager().getMessage(
                                            "gun.not_enough_ammo", ammoPlaceholders));
                        }

                        // Reached on both branches, so the reload slowdown ends whether or not
                        // ammo was loaded.
                        removeActionSlowEffect(player);

                        // 延迟更新ActionBar，避免被其他消息覆盖
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                GunResolveResult u = resolveHeldGun(player);
                                if (u != null) {
                                    updateActionBar(player, u);
                                }
                            }
                        }.runTaskLater(plugin, 20L);
                    }
                };

        // Stored before scheduling so that stopReload and removePlayer can find and cancel it.
        reloadTasks.put(playerId, reloadTask);
        
        // 应用改装带来的换弹时间加成
        double modifiedReloadTime = getModifiedReloadTime(gunItem, r.getReloadTime());
        // Seconds × 20, truncated by the cast. Example: 2.5 s with bonus 0.2 → 2.0 s → 40 ticks,
        // while 0.03 s → 0.6 → 0 ticks.
        reloadTask.runTaskLater(plugin, (long) (modifiedReloadTime * 20));
    }

    /**
     * Player-triggered reload. It reports "in progress" or "magazine full" instead of silently
     * doing nothing. The start message is sent only if reload really started one, so the notice of
     * an empty reserve stays.
     */
    public void manualReload(Player player, GunResolveResult r) {
        if (isReloading(player)) {
            Map<String, String> inProgressPlaceholders = new HashMap<>();
            inProgressPlaceholders.put("gun", r.getDisplayNameForUi());
            sendActionBar(
                    player,
                    plugin.getLanguageManager().getMessage(
                            "gun.reload_in_progress", inProgressPlaceholders));
            return;
        }

        int currentAmmo = ammoData.getAmmo(player, r);
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        int modifiedMagazineSize = getModifiedMagazineSize(gunItem, r.getMagazineSize());
        // Compares against the modified size, so 36 rounds in a 30-round gun with a 20% bonus
        // counts as full.
        if (currentAmmo >= modifiedMagazineSize) {
            Map<String, String> fullPlaceholders = new HashMap<>();
            fullPlaceholders.put("gun", r.getDisplayNameForUi());
            sendActionBar(
                    player,
                    plugin.getLanguageManager().getMessage("gun.magazine_full", fullPlaceholders));
            return;
        }

        reload(player, r);
        if (!isReloading(player)) {
            return;
        }
        Map<String, String> manualPlaceholders = new HashMap<>();
        manualPlaceholders.put("gun", r.getDisplayNameForUi());
        sendActionBar(
                player,
                plugin.getLanguageManager().getMessage(
                        "gun.manual_reload_start", manualPlaceholders));
    }

    /**
     * Particles spawn half a block ahead of the eyes along the look direction. The sniper check
     * comes first, so a gun that is both sniper-style and an RPG shows the stone burst.
     */
    private void showShootParticles(Player player, GunResolveResult r) {
        Location eyeLoc = player.getEyeLocation();
        Vector direction = player.getLocation().getDirection();
        Location muzzleLoc = eyeLoc.clone().add(direction.multiply(0.5));

        // 根据枪械类型调整粒子效果
        if (r.isSniperStyle()) {
            // 狙击枪 - 大量石头颗粒（24颗）
            BlockData blockData = Material.STONE.createBlockData();
            player.getWorld()
                    .spawnParticle(
                            Particle.BLOCK, muzzleLoc, 24, 0.1, 0.1, 0.1, 0.1, blockData);
        } else if (r.isRpgHeld()) {
            // RPG - 大面积火焰+烟雾
            player.getWorld().spawnParticle(Particle.FLAME, muzzleLoc, 20, 0.2, 0.2, 0.2, 0.1);
            player.getWorld().spawnParticle(Particle.SMOKE, muzzleLoc, 15, 0.3, 0.3, 0.3, 0.05);
        } else {
            // 普通枪械 - 愤怒村民粒子
            player.getWorld()
                    .spawnParticle(Particle.ANGRY_VILLAGER, muzzleLoc, 10, 0.1, 0.1, 0.1, 0.1);
        }
    }

    /**
     * Runs every tick. Finished bullets are collected and removed after the loop, because removing
     * from the list during a for-each would throw ConcurrentModificationException.
     */
    private void startBulletUpdateTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                List<Bullet> toRemove = new ArrayList<>();
                for (Bullet bullet : activeBullets) {
                    if (bullet.update()) {
                        toRemove.add(bullet);
                    }
                }
                activeBullets.removeAll(toRemove);
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Runs every tick over a copy of the keys, so entries can be removed during the loop. The flag
     * is dropped for offline players, an empty hand or a non-gun item, and also when no fire task
     * runs and the last click is missing or more than 200 ms old.
     */
    private void startRightClickDetectionTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                // 检查所有正在举起枪的玩家
                for (UUID playerId : new ArrayList<>(rightClickHolding.keySet())) {
                    Player player = plugin.getServer().getPlayer(playerId);
                    if (player == null || !player.isOnline()) {
                        rightClickHolding.remove(playerId);
                        continue;
                    }

                    // 检查玩家是否仍然手持枪
                    ItemStack item = player.getInventory().getItemInMainHand();
                    // An empty hand also stops any automatic fire, not just the holding flag.
                    if (item == null || item.getType() == Material.AIR) {
                        rightClickHolding.remove(playerId);
                        stopAutoFire(player);
                        continue;
                    }

                    if (resolveHeldGun(player) == null) {
                        rightClickHolding.remove(playerId);
                        stopAutoFire(player);
                        continue;
                    }

                    // 没有自动射击任务时，只有在超过一定时间未响应时才移除 rightClickHolding
                    if (!autoFireTasks.containsKey(playerId)) {
                        Long lastClickTime = lastRightClickTime.get(playerId);
                        if (lastClickTime != null) {
                            long timeSinceLastClick = System.currentTimeMillis() - lastClickTime;
                            // 如果超过200ms没有响应，且没有自动射击任务，则移除
                            if (timeSinceLastClick > RIGHT_CLICK_SILENCE_FOR_RELEASE_MS) {
                                rightClickHolding.remove(playerId);
                            }
                        } else {
                            rightClickHolding.remove(playerId);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Cancels every fire and reload task, clears the firing, reload and movement maps, and clears
     * AmmoData. Walk-speed, scope, holding and action-slow maps keep their entries here;
     * removePlayer is the per-player path that also restores walk speed.
     */
    public void cleanup() {
        activeBullets.clear();
        lastShotTime.clear();
        reloadingPlayers.clear();
        lastPlayerLocations.clear();
        rightClickHolding.clear();
        lastRightClickTime.clear();
        semiAutoLastInteractNanos.clear();

        for (BukkitRunnable task : autoFireTasks.values()) {
            task.cancel();
        }
        autoFireTasks.clear();

        for (BukkitRunnable task : reloadTasks.values()) {
            task.cancel();
        }
        reloadTasks.clear();

        ammoData.clearAll();
    }

    /**
     * Cancels both of the player's tasks, drops every map entry and AmmoData for the player,
     * removes slowness and restores the baseline walk speed if one was stored.
     */
    public void removePlayer(Player player) {
        UUID playerId = player.getUniqueId();

        // 清理任务
        BukkitRunnable autoFireTask = autoFireTasks.remove(playerId);
        if (autoFireTask != null) {
            autoFireTask.cancel();
        }

        BukkitRunnable reloadTask = reloadTasks.remove(playerId);
        if (reloadTask != null) {
            reloadTask.cancel();
        }

        // 清理数据
        ammoData.removePlayer(player);

        lastShotTime.remove(playerId);
        reloadingPlayers.remove(playerId);
        lastPlayerLocations.remove(playerId);
        rightClickHolding.remove(playerId);
        lastRightClickTime.remove(playerId);
        gunHoldingPlayers.remove(playerId);
        scopedPlayers.remove(playerId);
        actionSlowPlayers.remove(playerId);
        // removePotionEffect takes off the slowness effect whatever added it, as the other effect
        // helpers here do.
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        Float baseline = walkSpeedBaseline.remove(playerId);
        if (baseline != null) {
            player.setWalkSpeed(baseline);
        }
        semiAutoLastInteractNanos.remove(playerId);
    }

    /**
     * Estimates movement from the distance travelled since the previous shot, taken at the shot
     * time previousShotTime, per tick between the shots. The first shot and a world change only
     * record the position and return 0.
     */
    private double calculateSpread(Player player, Long previousShotTime) {
        UUID playerId = player.getUniqueId();
        Location currentLocation = player.getLocation();

        // 获取上次玩家位置
        if (!lastPlayerLocations.containsKey(playerId)) {
            // 第一次跟踪这个玩家，记录位置
            lastPlayerLocations.put(playerId, currentLocation.clone());
            return 0.0;
        }

        Location lastLocation = lastPlayerLocations.get(playerId);

        // 计算移动距离
        if (lastLocation.getWorld() == null
                || currentLocation.getWorld() == null
                || !lastLocation.getWorld().equals(currentLocation.getWorld())) {
            // 世界改变了，重置位置
            lastPlayerLocations.put(playerId, currentLocation.clone());
            return 0.0;
        }

        // The distance between shots is divided by the ticks between them (at least one), so the
        // ×20 below gives blocks per second and the 2.0 threshold means under 0.1 blocks a tick.
        double ticksSinceLastShot = previousShotTime == null
                ? 1.0 : Math.max(1.0, (System.currentTimeMillis() - previousShotTime) / 50.0);
        // Example: previous shot 500 ms ago → 10 ticks; 3 blocks moved → 0.3 per tick → speed 6,
        // above the 2.0 cut. Shots 20 ms apart give 0.4 ticks, clamped to 1.
        double distance = currentLocation.distance(lastLocation) / ticksSinceLastShot;
        // distance 表示两次射击之间平均每 tick 的移动距离

        // 更新位置
        lastPlayerLocations.put(playerId, currentLocation.clone());

        // 计算移动速度（每秒移动的方块数）
        // 假设每 tick 的移动距离，转换为每秒的移动速度
        // 20 ticks = 1 秒，所以每秒移动距离 = 每 tick 移动距离 × 20
        double speed = distance * 20.0;

        // 如果速度很慢（几乎静止），返回0
        if (speed < 2.0) {
            return 0.0;
        }

        // 检查玩家手持的枪械，应用散布减少效果
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        // movementSpread stays at 0.1 unless a gun resolves from the main hand.
        double movementSpeed = 1.0;

        // 从枪械配置获取移动带来的散布值
        double movementSpread = 0.1;
        if (gunItem != null && gunItem.getType() != Material.AIR) {
            GunResolveResult gr = resolveHeldGun(player);
            if (gr != null) {
                movementSpread = gr.getMovementSpread();
            }
        }
        
        // 应用散布减少效果
        double spreadReduction = getSpreadReduction(gunItem);
        // Past the speed cut, spread falls into bands by per-tick distance: below 0.5 it is
        // movementSpread × distance × 3, otherwise movementSpread × distance × 8, capped at
        // movementSpread × 2. Example with movementSpread 0.1 and no mods: distance 0.3 → 0.09;
        // distance 0.8 → 0.64, capped to 0.2.
        double spreadMultiplier = 1.0 - spreadReduction;

        // 根据移动距离计算散布
        // 条件1：距离很小 → 基础散布的一半
        if (distance < 0.1) {
            return movementSpread * 0.5 * spreadMultiplier;
        }

        // 条件2：低速移动（距离较小）→ 低散布
        if (distance < 0.5) {
            // 低速移动时散布：基于移动距离，但较小
            return movementSpread * distance * 3.0 * spreadMultiplier;
        }

        // 条件3：高速移动（距离较大）→ 高散布
        // 计算高散布：基于移动距离，移动距离越大，散布越大
        // 但限制最大值，避免散布过大影响精度
        return Math.min(movementSpread * distance * 8.0 * spreadMultiplier, movementSpread * 2.0);
    }

    /**
     * Uses legacy § colour codes. While reloading it shows only the gun name and a reloading
     * label; otherwise it shows loaded rounds over the definition's magazine size and the reserve
     * count from AmmoManager.
     */
    private void updateActionBar(Player player, GunResolveResult r) {
        int ammo = ammoData.getAmmo(player, r);
        int ammoCount = ammoManager.getAmmoCount(player, r.getAmmoType());
        String actionBarText;
        if (isReloading(player)) {
            actionBarText =
                    "§e"
                            + r.getDisplayNameForUi()
                            + " §7"
                            + plugin.getLanguageManager().getMessage("gun.reloading");
        } else {
            actionBarText =
                    "§6"
                            + r.getDisplayNameForUi()
                            + " §7"
                            + ammo
                            + "§8/§7"
                            + r.getMagazineSize()
                            + " §8| §7"
                            + ammoCount
                            + " §8"
                            + r.getAmmoType().getLocalizedDisplayName();
        }
        sendActionBar(player, actionBarText);
    }

    /**
     * Configured reload steps take priority; otherwise the sounds are chosen by behavior, and any
     * behavior not listed plays the rifle set.
     */
    private void playReloadSounds(Player player, GunResolveResult r) {
        GunDefinition def = r.getCatalogDef();
        Location loc = player.getLocation();
        if (def != null && def.hasReloadSounds()) {
            playGunSoundSteps(player, def.getReloadSounds(), 1f);
            return;
        }
        // 根据枪械击发类型播放不同的换弹音效
        switch (r.getBehavior()) {
            case PISTOL:
                scheduleReloadPistol(loc, player);
                break;
            case SHOTGUN:
                scheduleReloadShotgun(loc, player);
                break;
            case SNIPER:
                scheduleReloadSniper(loc, player);
                break;
            default:
                scheduleReloadRifle(loc, player);
                break;
        }
    }

    // 手枪换弹音效
    private void scheduleReloadPistol(Location loc, Player player) {
        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_WOLF_ARMOR_REPAIR, 1.0f, 1.0f);
            }
        }.runTaskLater(plugin, 4L);
        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_ARMOR_EQUIP_GENERIC, 1.0f, 1.0f);
            }
        }.runTaskLater(plugin, 20L);

        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_ARMOR_EQUIP_WOLF, 1.0f, 0.8f);
            }
        }.runTaskLater(plugin, 36L);
    }

    // 步枪等换弹音效
    private void scheduleReloadRifle(Location loc, Player player) {
        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_WOLF_ARMOR_REPAIR, 1.0f, 1.0f);
            }
        }.runTaskLater(plugin, 4L);
        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_ARMOR_EQUIP_NETHERITE, 1.0f, 1.0f);
            }
        }.runTaskLater(plugin, 25L);

        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_ARMOR_EQUIP_WOLF, 1.0f, 0.8f);
            }
        }.runTaskLater(plugin, 40L);
    }

    // 霰弹枪换弹音效
    private void scheduleReloadShotgun(Location loc, Player player) {
        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.BLOCK_PISTON_EXTEND, 1.0f, 1.0f);
            }
        }.runTaskLater(plugin, 0L);
        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ENTITY_SKELETON_STEP, 1.0f, 0.0f);
            }
        }.runTaskLater(plugin, 10L);
        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.BLOCK_PISTON_CONTRACT, 1.0f, 1.0f);
            }
        }.runTaskLater(plugin, 35L);
    }

    // 狙击枪换弹音效
    private void scheduleReloadSniper(Location loc, Player player) {
        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_WOLF_ARMOR_REPAIR, 1.0f, 1.0f);
            }
        }.runTaskLater(plugin, 4L);
        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_ARMOR_EQUIP_NETHERITE, 1.0f, 1.0f);
            }
        }.runTaskLater(plugin, 35L);

        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_ARMOR_EQUIP_TURTLE, 1.0f, 2f);
            }
        }.runTaskLater(plugin, 38L);

        new BukkitRunnable() {
            @Override
            public void run() {
                player.getWorld().playSound(loc, Sound.ITEM_ARMOR_EQUIP_WOLF, 1.0f, 0.8f);
            }
        }.runTaskLater(plugin, 64L);
    }

    /**
     * Tries Player.sendActionBar(String) by reflection. If that fails, it builds an Adventure
     * Component from the text with the legacy ampersand serializer. If that also fails, the text
     * is shown as a title subtitle for 20 ticks with no fades.
     */
    private void sendActionBar(Player player, String message) {
        try {
            Method sendActionBarMethod = Player.class.getMethod("sendActionBar", String.class);
            sendActionBarMethod.invoke(player, message);
        } catch (Exception e) {
            try {
                Class<?> adventureClass = Class.forName("net.kyori.adventure.text.Component");
                Class<?> serializerClass =
                        Class.forName(
                                "net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
                // legacyAmpersand reads &-style codes, which is why each § is replaced with &
                // before deserializing.
                Object serializer = serializerClass.getMethod("legacyAmpersand").invoke(null);
                Object component =
                        serializerClass
                                .getMethod("deserialize", String.class)
                                .invoke(serializer, message.replace("§", "&"));

                Method sendActionBarMethod =
                        Player.class.getMethod("sendActionBar", adventureClass);
                sendActionBarMethod.invoke(player, component);
            } catch (Exception e2) {
                player.sendTitle("", message, 0, 20, 0);
            }
        }
    }

    /**
     * Returns the id of the definition that matches the material, or null if none does.
     */
    private String getGunKeyByMaterial(Material material) {
        GunDefinition d = plugin.getConfigManager().getGunDefinitionByMaterial(material);
        return d != null ? d.getId() : null;
    }

    /**
     * 按配置的音效步骤逐条延迟播放，音量乘以 volumeScale。
     */
    private void playGunSoundSteps(Player player, List<GunSoundStep> steps, float volumeScale) {
        for (GunSoundStep step : steps) {
            final long delay = step.getDelayTicks();
            final Sound snd = step.getSound();
            final float vol = step.getVolume() * volumeScale;
            final float pit = step.getPitch();
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!player.isOnline()) {
                        return;
                    }
                    player.getWorld().playSound(player.getLocation(), snd, vol, pit);
                }
            }.runTaskLater(plugin, Math.max(0L, delay));
        }
    }

    /**
     * 步枪开火基础音量为 12.5f；其它类别按比例缩放。
     */
    private float getCategoryBaseVolume(GunBehavior behavior) {
        float pistolVolume = 12.5f * 0.25f;
        float rifleVolume = 12.5f;
        float smgVolume = 12.5f * 0.75f;
        float shotgunVolume = 12.5f * 0.5f;
        float sniperVolume = 12.5f * 2.5f;
        float rpgVolume = 12.5f * 0.5f;
        switch (behavior) {
            case PISTOL:
                return pistolVolume;
            case SHOTGUN:
                return shotgunVolume;
            case SNIPER:
                return sniperVolume;
            case RPG:
                return rpgVolume;
            case SMG:
                return smgVolume;
            case RIFLE:
            case DMR:
            case LMG:
            default:
                return rifleVolume;
        }
    }

    /**
     * There are three paths: configured fire steps at the category volume reduced by the silencer,
     * followed by any bolt steps; a single silenced sound when there is a sound reduction but no
     * configured fire steps; or built-in sounds by behavior, followed by any configured bolt
     * steps.
     */
    private void playShootSounds(Player player, GunResolveResult r) {
        GunDefinition def = r.getCatalogDef();
        GunBehavior behavior = r.getBehavior();
        Location loc = player.getLocation();
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        double soundReduction = getSoundReduction(gunItem);

        // With no definition, bolt sounds count as enabled.
        boolean boltOn = def == null || def.isBoltSoundEnabled();
        boolean playBoltAfterShot = shouldPlayBoltAfterShot(def, r);
        boolean yamlFire = def != null && def.hasFireSounds();

        if (yamlFire) {
            float base = getCategoryBaseVolume(behavior);
            // Example: sniper base 31.25 with reduction 0.4 gives 18.75, which then multiplies
            // each step's own volume.
            float volScale = soundReduction > 0 ? (float) (base * (1.0 - soundReduction)) : base;
            playGunSoundSteps(player, def.getFireSounds(), volScale);
            if (boltOn && playBoltAfterShot && def.hasBoltSounds()) {
                playGunSoundSteps(player, def.getBoltSounds(), volScale);
            }
            return;
        }

        // 装有消音改装时统一播放消音枪声
        if (soundReduction > 0) {
            float volume = getCategoryBaseVolume(behavior);
            player.getWorld().playSound(loc, Sound.ITEM_WOLF_ARMOR_DAMAGE, volume, 2.0f);
            return;
        }

        float pistolVolume = 12.5f * 0.25f;
        float rifleVolume = 12.5f;
        float smgVolume = 12.5f * 0.75f;
        float shotgunVolume = 12.5f * 0.5f;
        float sniperVolume = 12.5f * 2.5f;
        float rpgVolume = 12.5f * 0.5f;

        switch (behavior) {
            case PISTOL:
                player.getWorld().playSound(loc, Sound.ITEM_TRIDENT_THROW, pistolVolume, 1.3f);
                player.getWorld().playSound(loc, Sound.BLOCK_COMPARATOR_CLICK, pistolVolume, 1.3f);
                break;
            case SHOTGUN:
                player.getWorld().playSound(loc, Sound.BLOCK_LEVER_CLICK, shotgunVolume, 2.0f);
                player.getWorld()
                        .playSound(
                                loc,
                                Sound.ENTITY_ZOMBIE_ATTACK_WOODEN_DOOR,
                                shotgunVolume,
                                2.0f);
                break;
            case SNIPER:
                player.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, sniperVolume, 2.0f);
                player.getWorld().playSound(loc, Sound.ENTITY_WARDEN_SONIC_BOOM, sniperVolume, 2.0f);
                // The built-in sniper bolt plays only when no bolt steps are configured, so it
                // never plays together with the configured bolt steps below.
                if (boltOn && playBoltAfterShot && (def == null || !def.hasBoltSounds())) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.getWorld()
                                    .playSound(loc, Sound.ITEM_ARMOR_UNEQUIP_WOLF, sniperVolume, 0.8f);
                        }
                    }.runTaskLater(plugin, 14L);

                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.getWorld()
                                    .playSound(loc, Sound.ITEM_ARMOR_EQUIP_NETHERITE, sniperVolume, 0.8f);
                        }
                    }.runTaskLater(plugin, 20L);

                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            player.getWorld()
                                    .playSound(loc, Sound.ITEM_ARMOR_EQUIP_CHAIN, sniperVolume, 0.8f);
                        }
                    }.runTaskLater(plugin, 34L);
                }
                break;
            case RIFLE:
            case LMG:
                player.getWorld()
                        .playSound(loc, Sound.ENTITY_ZOMBIE_BREAK_WOODEN_DOOR, rifleVolume, 2.0f);
                player.getWorld().playSound(loc, Sound.BLOCK_COMPARATOR_CLICK, rifleVolume, 2.0f);
                break;
            case DMR:
                player.getWorld().playSound(loc, Sound.ENTITY_GENERIC_BIG_FALL, rifleVolume, 1.8f);
                player.getWorld().playSound(loc, Sound.BLOCK_COMPARATOR_CLICK, rifleVolume, 1.8f);
                player.getWorld()
                        .playSound(loc, Sound.ENTITY_GENERIC_SMALL_FALL, rifleVolume, 1.8f);
                player.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EAT, rifleVolume, 1.8f);
                player.getWorld()
                        .playSound(loc, Sound.BLOCK_END_PORTAL_FRAME_FILL, rifleVolume, 1.8f);
                break;
            case SMG:
                player.getWorld()
                        .playSound(loc, Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, smgVolume, 2.0f);
                player.getWorld().playSound(loc, Sound.BLOCK_COMPARATOR_CLICK, smgVolume, 2.0f);
                player.getWorld().playSound(loc, Sound.ITEM_TRIDENT_THROW, smgVolume, 2.0f);
                break;
            case RPG:
                player.getWorld().playSound(loc, Sound.ITEM_FIRECHARGE_USE, rpgVolume, 1.0f);
                break;
        }

        // Guns with configured bolt steps get them after the built-in fire sound, at the category
        // volume with no silencer scaling.
        if (boltOn && playBoltAfterShot && def != null && def.hasBoltSounds()) {
            float boltVol = getCategoryBaseVolume(behavior);
            playGunSoundSteps(player, def.getBoltSounds(), boltVol);
        }
    }

    /**
     * An explicit boltAfterShot setting decides first; otherwise configured bolt sounds mean yes;
     * otherwise only sniper-style guns play a bolt.
     */
    private boolean shouldPlayBoltAfterShot(GunDefinition def, GunResolveResult r) {
        if (def != null && def.getBoltAfterShot() != null) {
            return Boolean.TRUE.equals(def.getBoltAfterShot());
        }
        if (def != null && def.hasBoltSounds()) {
            return true;
        }
        return r.isSniperStyle();
    }

    /**
     * Loads one shell per step, scheduled ahead of time. Each step checks again that the player is
     * online, still in this same reload and holding the same catalog gun, and that the reserve is
     * not empty.
     */
    private void reloadShotgun(Player player, GunResolveResult r) {
        UUID playerId = player.getUniqueId();

        // The stamp tells this reload's steps from those of an earlier, interrupted one.
        final Long reloadStamp = System.nanoTime();
        reloadingPlayers.put(playerId, reloadStamp);
        Map<String, String> shotgunReloadPlaceholders = new HashMap<>();
        shotgunReloadPlaceholders.put("gun", r.getDisplayNameForUi());
        sendActionBar(
                player,
                plugin.getLanguageManager().getMessage(
                        "gun.reloading_with_name", shotgunReloadPlaceholders));

        addActionSlowEffect(player);

        int currentAmmo = ammoData.getAmmo(player, r);
        int modifiedMagazineSize =
                getModifiedMagazineSize(player.getInventory().getItemInMainHand(), r.getMagazineSize());
        // Example: size 8 with 3 loaded → 5 steps, each loading one shell.
        int bulletsToReload = modifiedMagazineSize - currentAmmo;

        // With a full magazine the flag is cleared and no steps are scheduled.
        if (bulletsToReload <= 0) {
            reloadingPlayers.remove(playerId);
            Map<String, String> fullShotgunPlaceholders = new HashMap<>();
            fullShotgunPlaceholders.put("gun", r.getDisplayNameForUi());
            sendActionBar(
                    player,
                    plugin.getLanguageManager().getMessage("gun.magazine_full", fullShotgunPlaceholders));
            return;
        }

        // 以目录 catalogId 校验换弹期间是否仍手持同一把枪
        String snapCatalogId = r.getCatalogId();

        ItemStack shellGunItem = player.getInventory().getItemInMainHand();
        double perShellSeconds = getModifiedReloadTime(shellGunItem, r.getReloadTime());
        // A non-positive time, such as one produced by a reload-speed bonus of 1 or more, is
        // replaced with 1 s per shell.
        if (perShellSeconds <= 0) {
            perShellSeconds = 1.0;
        }
        // Example: 0.5 s → 10 ticks, so step i runs at i × 10 ticks and the first shell loads on
        // the next tick.
        long ticksPerShell = Math.max(1L, Math.round(perShellSeconds * 20.0));

        for (int i = 0; i < bulletsToReload; i++) {
            final int bulletIndex = i;
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!player.isOnline()) {
                        // The two-argument remove clears the flag only if it still holds this
                        // reload's stamp, so a newer reload stays untouched.
                        reloadingPlayers.remove(playerId, reloadStamp);
                        return;
                    }

                    // If one step ends the reload, for example on a swap or an empty reserve,
                    // every later step sees the missing flag and does nothing. So does every
                    // step of an interrupted reload once a new reload has its own stamp.
                    if (!reloadStamp.equals(reloadingPlayers.get(playerId))) {
                        return;
                    }

                    GunResolveResult held = resolveHeldGun(player);
                    if (held == null || !held.getCatalogId().equals(snapCatalogId)) {
                        reloadingPlayers.remove(playerId);
                        removeActionSlowEffect(player);
                        return;
                    }

                    // 按当前手持枪的弹药类型读取库存
                    AmmoType ammoType = held.getAmmoType();
                    int availableAmmo = ammoManager.getAmmoCount(player, ammoType);
                    // 库存耗尽时结束换弹并提示
                    if (availableAmmo <= 0) {
                        reloadingPlayers.remove(playerId);
                        Map<String, String> noAmmoShotgunPlaceholders = new HashMap<>();
                        noAmmoShotgunPlaceholders.put("ammo", ammoType.getLocalizedDisplayName());
                        sendActionBar(
                                player,
                                plugin.getLanguageManager().getMessage(
                                        "gun.no_ammo_type", noAmmoShotgunPlaceholders));
                        removeActionSlowEffect(player);
                        return;
                    }

                    // One shell leaves the reserve and one goes into the gun; the completion
                    // message reports the planned count, bulletsToReload.
                    ammoManager.consumeAmmo(player, ammoType, 1);
                    int currentAmmo = ammoData.getAmmo(player, held);
                    ammoData.setAmmo(player, held, currentAmmo + 1);

                    // 播放换弹音效（使用Location确保音效正确播放）
                    Location loc = player.getLocation();
                    player.getWorld().playSound(loc, Sound.BLOCK_PISTON_EXTEND, 0.5f, 1.2f);
                    updateActionBar(player, held);

                    // Only the last scheduled step ends the reload normally; a step that stops
                    // early has already removed the flag.
                    if (bulletIndex == bulletsToReload - 1) {
                        reloadingPlayers.remove(playerId);
                        Map<String, String> completeShotgunPlaceholders = new HashMap<>();
                        completeShotgunPlaceholders.put("gun", held.getDisplayNameForUi());
                        completeShotgunPlaceholders.put("amount", String.valueOf(bulletsToReload));
                        sendActionBar(
                                player,
                                plugin.getLanguageManager().getMessage(
                                        "gun.reload_complete", completeShotgunPlaceholders));

                        removeActionSlowEffect(player);

                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                GunResolveResult u = resolveHeldGun(player);
                                if (u != null) {
                                    updateActionBar(player, u);
                                }
                            }
                        }.runTaskLater(plugin, 20L);
                    }
                }
            }.runTaskLater(plugin, i * ticksPerShell);
        }
    }

    /**
     * Only acts for players marked as holding a gun. The baseline falls back to 0.2 (the game's
     * default walk speed), the multiplier comes from the gun or falls back to 0.88, and it is
     * multiplied by 0.88 more during an action slowdown. The result is clamped to the −1..1 range
     * setWalkSpeed accepts. Example: 0.2 × 0.9 × 0.88 = 0.1584.
     */
    private void applyWalkSpeedForGunState(Player player) {
        UUID playerId = player.getUniqueId();
        if (!gunHoldingPlayers.getOrDefault(playerId, false)) {
            return;
        }
        Float baseline = walkSpeedBaseline.get(playerId);
        if (baseline == null) {
            baseline = 0.2f;
            walkSpeedBaseline.put(playerId, baseline);
        }
        GunResolveResult gr = resolveHeldGun(player);
        double mult = gr != null ? gr.getHoldMoveSpeed() : 0.88;
        if (actionSlowPlayers.getOrDefault(playerId, false)) {
            mult *= ACTION_SLOW_WALK_FACTOR;
        }
        float speed = (float) (baseline * mult);
        if (speed > 1.0F) {
            speed = 1.0F;
        } else if (speed < -1.0F) {
            speed = -1.0F;
        }
        player.setWalkSpeed(speed);
        if (plugin.getConfigManager().isDebugMode()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("speed", String.valueOf(speed));
            placeholders.put("level", String.format("%.3f", mult));
            plugin.getLogger()
                    .info(plugin.getLanguageManager().getMessage("debug.gun_holding_effect", placeholders));
        }
    }

    /**
     * Handles three cases: starting to hold a gun adds the effect, stopping removes it, and still
     * holding reapplies the speed, so a swap to another gun gets its multiplier within a second.
     */
    public void updateGunHoldingStatus(Player player) {
        UUID playerId = player.getUniqueId();
        ItemStack item = player.getInventory().getItemInMainHand();
        boolean isHoldingGun = false;

        if (item != null && item.getType() != Material.AIR) {
            isHoldingGun = resolveHeldGun(player) != null;
        }

        boolean wasHoldingGun = gunHoldingPlayers.getOrDefault(playerId, false);

        if (isHoldingGun && !wasHoldingGun) {
            addGunHoldingEffect(player);
        } else if (!isHoldingGun && wasHoldingGun) {
            removeGunHoldingEffect(player);
        } else if (isHoldingGun && wasHoldingGun) {
            // 仍在持枪时重新应用移速
            applyWalkSpeedForGunState(player);
        }
    }

    /**
     * The baseline is taken only if none is stored. With an empty main hand, the player is marked
     * as holding but the speed is left alone.
     */
    public void addGunHoldingEffect(Player player) {
        UUID playerId = player.getUniqueId();
        if (!walkSpeedBaseline.containsKey(playerId)) {
            walkSpeedBaseline.put(playerId, player.getWalkSpeed());
        }
        gunHoldingPlayers.put(playerId, true);

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        applyWalkSpeedForGunState(player);
    }

    /**
     * Removes the slowness effect every time it is called; the force variant below first returns
     * if the player is not marked as holding.
     */
    public void removeGunHoldingEffect(Player player) {
        UUID playerId = player.getUniqueId();
        gunHoldingPlayers.remove(playerId);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        Float baseline = walkSpeedBaseline.remove(playerId);
        if (baseline != null) {
            player.setWalkSpeed(baseline);
        }
    }

    public void updateGunHoldingEffect(Player player) {
        if (gunHoldingPlayers.getOrDefault(player.getUniqueId(), false)) {
            applyWalkSpeedForGunState(player);
        }
    }

    public boolean isHoldingGun(Player player) {
        return gunHoldingPlayers.getOrDefault(player.getUniqueId(), false);
    }

    public void forceRemoveGunHoldingEffect(Player player) {
        UUID playerId = player.getUniqueId();
        if (!gunHoldingPlayers.containsKey(playerId)) {
            return;
        }
        gunHoldingPlayers.remove(playerId);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        Float baseline = walkSpeedBaseline.remove(playerId);
        if (baseline != null) {
            player.setWalkSpeed(baseline);
        }
    }

    /**
     * Infinite duration, with the two flags set to false for ambient and particles; the second
     * argument asks to replace an existing effect.
     */
    private void applyScopeZoomPotion(Player player) {
        // 开镜时施加 6 级缓慢药水以缩放视野
        player.addPotionEffect(
                new PotionEffect(
                        PotionEffectType.SLOWNESS,
                        Integer.MAX_VALUE,
                        5,
                        false,
                        false),
                true);
    }

    /**
     * Runs once a second (20 ticks), and only for players who have the jalnenia.use permission.
     */
    private void startGunHoldingDetectionTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (player.hasPermission("jalnenia.use")) {
                        updateGunHoldingStatus(player);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * Chooses between the two based only on scopedPlayers.
     */
    public void toggleScope(Player player) {
        UUID playerId = player.getUniqueId();
        boolean isScoped = scopedPlayers.getOrDefault(playerId, false);

        if (isScoped) {
            removeScope(player);
        } else {
            addScope(player);
        }
    }

    /**
     * The reapply waits one tick and checks the flag first, so toggling the scope off within that
     * tick skips it. The slowness effect is removed before the speed and zoom effect are applied
     * again.
     */
    public void addScope(Player player) {
        UUID playerId = player.getUniqueId();
        scopedPlayers.put(playerId, true);

        // 延迟一 tick 重新应用开镜的移速与缓慢效果
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!scopedPlayers.getOrDefault(playerId, false)) {
                    return;
                }

                player.removePotionEffect(PotionEffectType.SLOWNESS);
                applyWalkSpeedForGunState(player);
                applyScopeZoomPotion(player);
            }
        }.runTaskLater(plugin, 1L);

        sendActionBar(player, plugin.getLanguageManager().getMessage("gun.scope_mode_on"));
    }

    /**
     * Takes off every slowness effect, including an action slowdown's potion. A player still
     * holding a gun gets the walk speed recomputed, and that speed still includes the action
     * factor while actionSlowPlayers has an entry.
     */
    public void removeScope(Player player) {
        UUID playerId = player.getUniqueId();
        scopedPlayers.remove(playerId);
        // 清除所有速度相关药水
        player.removePotionEffect(PotionEffectType.SLOWNESS);

        // 如果还在持枪，重新应用持枪效果
        if (gunHoldingPlayers.getOrDefault(playerId, false)) {
            applyWalkSpeedForGunState(player);
        }

        sendActionBar(player, plugin.getLanguageManager().getMessage("gun.scope_mode_off"));
    }

    public boolean isScoped(Player player) {
        return scopedPlayers.getOrDefault(player.getUniqueId(), false);
    }

    public void forceRemoveScope(Player player) {
        UUID playerId = player.getUniqueId();
        if (scopedPlayers.containsKey(playerId)) {
            scopedPlayers.remove(playerId);
            // 清除所有速度相关药水
            player.removePotionEffect(PotionEffectType.SLOWNESS);

            // 如果还在持枪，重新应用持枪效果
            if (gunHoldingPlayers.getOrDefault(playerId, false)) {
                applyWalkSpeedForGunState(player);
            }
        }
    }

    /**
     * Sets the flag before recomputing the speed so that the 0.88 factor is included. Then adds an
     * infinite slowness at amplifier 1, which stays until one of the remove methods takes it off.
     */
    public void addActionSlowEffect(Player player) {
        UUID playerId = player.getUniqueId();
        actionSlowPlayers.put(playerId, true);
        applyWalkSpeedForGunState(player);
        player.addPotionEffect(
                new PotionEffect(
                        PotionEffectType.SLOWNESS,
                        Integer.MAX_VALUE,
                        1,
                        false,
                        false),
                true);
    }

    /**
     * Removing slowness also takes off the scope zoom effect, so for a player who is holding a gun
     * and scoped, the zoom is applied again after the speed is recomputed.
     */
    public void removeActionSlowEffect(Player player) {
        UUID playerId = player.getUniqueId();
        actionSlowPlayers.remove(playerId);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        if (!gunHoldingPlayers.getOrDefault(playerId, false)) {
            return;
        }
        applyWalkSpeedForGunState(player);
        if (scopedPlayers.getOrDefault(playerId, false)) {
            applyScopeZoomPotion(player);
        }
    }

    public boolean isActionSlow(Player player) {
        return actionSlowPlayers.getOrDefault(player.getUniqueId(), false);
    }

    /**
     * Acts only when the action flag is set; otherwise it does the same as removeActionSlowEffect.
     */
    public void forceRemoveActionSlowEffect(Player player) {
        UUID playerId = player.getUniqueId();
        if (!actionSlowPlayers.containsKey(playerId)) {
            return;
        }
        actionSlowPlayers.remove(playerId);
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        if (!gunHoldingPlayers.getOrDefault(playerId, false)) {
            return;
        }
        applyWalkSpeedForGunState(player);
        if (scopedPlayers.getOrDefault(playerId, false)) {
            applyScopeZoomPotion(player);
        }
    }

    /**
     * The window is inclusive and a missing click gives false. Example: window 300 and a click 250
     * ms ago → true.
     */
    public boolean hasRecentRightClick(Player player, long timeWindow) {
        UUID playerId = player.getUniqueId();
        Long lastClickTime = lastRightClickTime.get(playerId);
        if (lastClickTime == null) {
            return false;
        }
        long timeSinceLastClick = System.currentTimeMillis() - lastClickTime;
        return timeSinceLastClick <= timeWindow;
    }
    
    /**
     * 获取改装后的弹匣容量
     */
    private int getModifiedMagazineSize(ItemStack gunItem, int baseMagazineSize) {
        GunModification modification = plugin.getModificationManager().getGunModification(gunItem);
        if (modification != null) {
            double bonus = modification.getTotalMagazineBonus();
            int modifiedSize = (int) (baseMagazineSize * (1 + bonus));
            if (configManager.isDebugMode()) {
                plugin.getLogger().info("[GunManager] getModifiedMagazineSize - 基础: " + baseMagazineSize + ", 加成: " + (bonus * 100) + "%, 最终: " + modifiedSize);
            }
            return modifiedSize;
        }
        if (configManager.isDebugMode()) {
            plugin.getLogger().info("[GunManager] getModifiedMagazineSize - 无改装数据，使用基础值: " + baseMagazineSize);
        }
        return baseMagazineSize;
    }
    
    /**
     * 获取改装后的换弹时间（换弹速度加成影响换弹时间）
     */
    private double getModifiedReloadTime(ItemStack gunItem, double baseReloadTime) {
        GunModification modification = plugin.getModificationManager().getGunModification(gunItem);
        if (modification != null) {
            double bonus = modification.getTotalReloadSpeedBonus();
            // 换弹速度加成越高，换弹时间越短
            double modifiedTime = baseReloadTime * (1 - bonus);
            if (configManager.isDebugMode()) {
                plugin.getLogger().info("[GunManager] getModifiedReloadTime - 基础: " + baseReloadTime + ", 加成: " + (bonus * 100) + "%, 最终: " + modifiedTime);
            }
            return modifiedTime;
        }
        if (configManager.isDebugMode()) {
            plugin.getLogger().info("[GunManager] getModifiedReloadTime - 无改装数据，使用基础值: " + baseReloadTime);
        }
        return baseReloadTime;
    }
    
    /**
     * 获取散布减少加成
     */
    private double getSpreadReduction(ItemStack gunItem) {
        GunModification modification = plugin.getModificationManager().getGunModification(gunItem);
        if (modification != null) {
            return modification.getTotalSpreadReduction();
        }
        return 0.0;
    }
    
    /**
     * 获取后坐力减少加成（公开方法，供其他类调用）
     */
    public double getRecoilReduction(ItemStack gunItem) {
        GunModification modification = plugin.getModificationManager().getGunModification(gunItem);
        if (modification != null) {
            double reduction = modification.getTotalRecoilReduction();
            plugin.getLogger().info("[GunManager] getRecoilReduction - 减少: " + (reduction * 100) + "%");
            return reduction;
        }
        return 0.0;
    }
    
    /**
     * 获取消音降低加成
     */
    public double getSoundReduction(ItemStack gunItem) {
        GunModification modification = plugin.getModificationManager().getGunModification(gunItem);
        if (modification != null) {
            return modification.getTotalSoundReduction();
        }
        return 0.0;
    }
    
    /**
     * 更新实体最后击中的子弹
     */
    public void updateEntityLastHitBullet(LivingEntity entity, Bullet bullet) {
        if (plugin.getGunListener() != null) {
            plugin.getGunListener().updateEntityLastHitBullet(entity, bullet);
        }
    }

    /** 玩家上次成功射击的时间。 */
    public Long getLastShotTime(Player player) {
        return lastShotTime.get(player.getUniqueId());
    }
}
