/*
 * Builds one recoil object per gun-catalog id from the gun definitions that the config manager
 * supplies, and caches it under the lowercased id. When a player fires, it hands the matching
 * object, scaled by the held gun's recoil reduction, to PlayerRecoilUtil. The constructor fills
 * the cache at once, rebuildFromConfig replaces its contents, and applyRecoil builds missing
 * entries lazily. Per-player state such as shot counts and cooldowns lives in PlayerRecoilUtil,
 * and the per-player methods here pass straight through to it. cleanup empties both the per-player
 * data and the cache.
 */
package com.Jalnenia.JalneNia.managers;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.guns.GunResolveResult;
import com.Jalnenia.JalneNia.recoil.ConfigurableNormalRecoil;
import com.Jalnenia.JalneNia.recoil.ListPatternRecoil;
import com.Jalnenia.JalneNia.recoil.RecoilBase;
import com.Jalnenia.JalneNia.recoil.preset.RecoilNone;
import com.Jalnenia.JalneNia.utils.PlayerRecoilUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * 后坐力管理器类
 * 处理后坐力的加载、缓存与应用；按“军火目录”ID构建后坐力实例
 */
public class RecoilManager {

    private final JalneNia plugin;
    private final PlayerRecoilUtil playerRecoilUtil;

    // 缓存: catalogId(军火ID) -> RecoilBase 实例
    private final Map<String, RecoilBase> catalogRecoilCache;

    /**
     * 构造函数
     * 
     * @param plugin 插件主类实例
     */
    public RecoilManager(JalneNia plugin) {
        this.plugin = plugin;
        this.playerRecoilUtil = new PlayerRecoilUtil(plugin);
        this.catalogRecoilCache = new HashMap<>();
        // 初始化：遍历军火目录，构建后坐力缓存
        rebuildFromConfig();
    }

    /**
     * 从 GunDefinition 构建 RecoilBase（普通/固定模式/无后坐力）
     */
    private RecoilBase buildRecoil(String label, GunDefinition def) {
        // A missing definition yields a no-recoil object rather than null, so the cache and
        // applyRecoil always receive a usable instance.
        if (def == null)
            return new RecoilNone();
        // Normal recoil wins when a definition has both normal recoil and a pattern; the pattern
        // branch is reached only without normal recoil.
        if (def.hasNormalRecoil()) {
            return new ConfigurableNormalRecoil(label, def.getNormalRecoil());
        }
        if (def.hasRecoilPattern()) {
            List<Vector> pts = Arrays.asList(def.getRecoilPoints());
            // Unset pattern multipliers fall back to 0.5 horizontal and 1.0 vertical, so a pattern
            // with no multipliers keeps full vertical kick and halves horizontal kick.
            double hMult = def.getPatternHorizontalMultiplier() != null ? def.getPatternHorizontalMultiplier()
                    : 0.5;
            double vMult = def.getPatternVerticalMultiplier() != null ? def.getPatternVerticalMultiplier() : 1.0;
            return new ListPatternRecoil(label, pts, 1.0, 1.0, 0.3, hMult, vMult, def.getRecoilScale(),
                    def.isRecoilRandomize());
        }
        return new RecoilNone();
    }

    /** 依据军火目录重新加载所有后坐力配置 */
    public void rebuildFromConfig() {
        // Clearing first means ids removed from the catalog, and entries injected through
        // setRecoil, do not survive a reload.
        catalogRecoilCache.clear();
        for (String id : plugin.getConfigManager().listGunDefinitionIds()) {
            GunDefinition def = plugin.getConfigManager().getGunDefinition(id);
            // Null definitions get no entry at all. The key is lowercased but the label keeps the
            // id's original case.
            if (def != null)
                catalogRecoilCache.put(id.toLowerCase(), buildRecoil(id, def));
        }
        if (plugin.getConfigManager().isDebugMode()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("count", String.valueOf(catalogRecoilCache.size()));
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.initialized_default_recoils", placeholders));
        }
    }

    /**
     * 应用玩家后坐力
     * 
     * @param player   目标玩家
     * @param resolve  当前解析到的枪械结果
     * @param isScoped 是否正在瞄准
     */
    public void applyRecoil(Player player, GunResolveResult resolve, boolean isScoped) {
        // The key here is the catalog id exactly as the resolve result returns it, not lowercased.
        // An id absent from the cache is built from the resolve's own definition and stored for
        // later shots.
        RecoilBase recoil = catalogRecoilCache.computeIfAbsent(resolve.getCatalogId(),
                id -> buildRecoil(id, resolve.getCatalogDef()));
        if (recoil == null) {
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().warning("未找到枪械的后坐力预设: " + resolve.getCatalogId());
            }
            return;
        }
        
        // 获取武器的降后坐力加成
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        double recoilMultiplier = 1.0;
        // The reduction only applies when the main-hand item's material matches the resolved gun
        // material. For example, a reduction of 0.25 gives a multiplier of 0.75, and otherwise the
        // multiplier stays 1.0.
        if (gunItem != null && gunItem.getType() == resolve.getEffectiveMaterial()) {
            double recoilReduction = plugin.getGunManager().getRecoilReduction(gunItem);
            recoilMultiplier = 1.0 - recoilReduction; // 应用降后坐力加成
        }
        
        playerRecoilUtil.applyRecoilWithMultiplier(player, recoil, isScoped, recoilMultiplier);
    }

    /** 重置玩家后坐力状态 */
    public void resetRecoil(Player player) {
        playerRecoilUtil.resetRecoil(player);
    }

    /** 获取玩家当前连续射击次数 */
    public int getShotCount(Player player) {
        return playerRecoilUtil.getShotCount(player);
    }

    public boolean isInRecoilCooldown(Player player, long cooldownTime) {
        return playerRecoilUtil.isInRecoilCooldown(player, cooldownTime);
    }

    /** 获取指定后坐力实例（按军火ID） */
    public RecoilBase getRecoil(String catalogId) {
        // Lookups lowercase the id, so "AK47" and "ak47" reach the same entry that
        // rebuildFromConfig stored.
        if (catalogId == null)
            return null;
        return catalogRecoilCache.get(catalogId.toLowerCase());
    }

    /** 设置指定后坐力实例（按军火ID） */
    public void setRecoil(String catalogId, RecoilBase recoil) {
        // Null arguments are ignored, and an existing entry for the same lowercased id is
        // replaced.
        if (catalogId == null || recoil == null)
            return;
        catalogRecoilCache.put(catalogId.toLowerCase(), recoil);
    }

    /**
     * 获取玩家后坐力工具
     * 
     * @return PlayerRecoilUtil实例
     */
    public PlayerRecoilUtil getPlayerRecoilUtil() {
        return playerRecoilUtil;
    }

    /**
     * 清理玩家数据
     * 
     * @param player 要清理的玩家
     */
    public void cleanupPlayer(Player player) {
        playerRecoilUtil.cleanupPlayer(player);
    }

    /**
     * 检查并重置玩家的后坐力数据（如果需要）
     * 
     * @param player 目标玩家
     */
    public void checkAndResetRecoilIfNeeded(Player player) {
        playerRecoilUtil.checkAndResetRecoilIfNeeded(player);
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // Per-player data is released before the recoil cache is emptied. After this, getRecoil
        // returns null until rebuildFromConfig runs again.
        playerRecoilUtil.cleanupAll();
        catalogRecoilCache.clear();
    }
}
