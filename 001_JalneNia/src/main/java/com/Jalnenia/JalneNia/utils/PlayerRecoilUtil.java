/*
 * Keeps per-player recoil state keyed by UUID and turns each shot into a camera kick. A shot first
 * raises the player's shot count and fires a cancellable GunRecoilEvent. It then asks the preset
 * for a vector for that count and scope state, and fires a cancellable GunApplyRecoilEvent
 * carrying the vector. Finally it turns the camera through CameraController by whatever vector the
 * second event holds. The time and vector of the last applied kick feed the cooldown check and the
 * one-second reset of the shot count. Entries stay until cleanupPlayer or cleanupAll removes them.
 */
package com.Jalnenia.JalneNia.utils;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.events.GunApplyRecoilEvent;
import com.Jalnenia.JalneNia.events.GunRecoilEvent;
import com.Jalnenia.JalneNia.recoil.RecoilBase;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * 玩家后座力工具类
 * 负责管理玩家的后座力状态和应用后座力效果
 */
public class PlayerRecoilUtil {
    
    private final JalneNia plugin;
    /**
     * An entry is created lazily on a player's first shot; resetRecoil only zeroes the count and
     * keeps the entry.
     */
    private final Map<UUID, PlayerRecoilData> playerRecoilData;
    
    public PlayerRecoilUtil(JalneNia plugin) {
        this.plugin = plugin;
        this.playerRecoilData = new HashMap<>();
    }
    
    /**
     * 为玩家应用后座力
     * @param player 玩家
     * @param recoil 后座力预设
     * @param isScoped 是否在瞄准状态
     */
    public void applyRecoil(Player player, RecoilBase recoil, boolean isScoped) {
        UUID playerId = player.getUniqueId();
        
        // 获取或创建玩家后座力数据
        PlayerRecoilData data = playerRecoilData.computeIfAbsent(playerId, k -> new PlayerRecoilData());
        // The count rises before either event fires, so a shot whose events are cancelled still
        // advances the pattern for the next shot.
        data.incrementShotCount();
        
        // 调试信息
        if (plugin.getConfigManager().isDebugMode()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", player.getName());
            placeholders.put("recoil", recoil.getName());
            placeholders.put("shots", String.valueOf(data.getShotCount()));
            placeholders.put("scoped", String.valueOf(isScoped));
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.apply_recoil", placeholders));
        }
        
        // 触发枪械后座力事件
        GunRecoilEvent recoilEvent = new GunRecoilEvent(player, recoil, data.getShotCount(), isScoped);
        // Listeners see the count after it has been raised; cancelling here stops before the
        // preset is asked for a vector.
        Bukkit.getPluginManager().callEvent(recoilEvent);
        
        // 如果事件被取消，则不应用后座力
        if (recoilEvent.isCancelled()) {
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.recoil_event_cancelled"));
            }
            return;
        }
        
        // 计算后座力向量
        Vector recoilVector = calculateRecoilVector(recoil, data.getShotCount(), isScoped);
        
        // 调试信息
        if (plugin.getConfigManager().isDebugMode()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("vector", recoilVector.toString());
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.calculate_recoil_vector", placeholders));
        }
        
        // 触发应用枪械后座力事件
        GunApplyRecoilEvent applyEvent = new GunApplyRecoilEvent(player, recoil, data.getShotCount(), isScoped, recoilVector);
        // Cancelling here keeps the raised count but skips the time update, so the reset timer
        // keeps running from the last applied kick.
        Bukkit.getPluginManager().callEvent(applyEvent);
        
        // 如果事件被取消，则不应用后座力
        if (applyEvent.isCancelled()) {
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.apply_recoil_event_cancelled"));
            }
            return;
        }
        
        // 应用后座力（使用可能被修改过的向量）
        applyRecoilToPlayer(player, applyEvent.getRecoilVector());
        
        // 更新玩家数据
        data.setLastRecoilTime(System.currentTimeMillis());
        // The time and vector are recorded only when the kick was applied. The vector stored is
        // the event's own object, kept by reference.
        data.setLastRecoilVector(applyEvent.getRecoilVector());
        
        // 调试信息
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.recoil_applied"));
        }
    }
    
    /**
     * 为玩家应用后座力（带乘数）
     * @param player 玩家
     * @param recoil 后座力预设
     * @param isScoped 是否在瞄准状态
     * @param multiplier 后座力乘数
     */
    public void applyRecoilWithMultiplier(Player player, RecoilBase recoil, boolean isScoped, double multiplier) {
        // Same flow as applyRecoil, except the preset vector is scaled before GunApplyRecoilEvent,
        // so listeners see, and may alter, the scaled vector.
        UUID playerId = player.getUniqueId();
        
        // 获取或创建玩家后座力数据
        PlayerRecoilData data = playerRecoilData.computeIfAbsent(playerId, k -> new PlayerRecoilData());
        data.incrementShotCount();
        
        // 调试信息
        if (plugin.getConfigManager().isDebugMode()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("player", player.getName());
            placeholders.put("recoil", recoil.getName());
            placeholders.put("shots", String.valueOf(data.getShotCount()));
            placeholders.put("scoped", String.valueOf(isScoped));
            placeholders.put("multiplier", String.valueOf(multiplier));
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.apply_recoil", placeholders));
        }
        
        // 触发枪械后座力事件
        GunRecoilEvent recoilEvent = new GunRecoilEvent(player, recoil, data.getShotCount(), isScoped);
        Bukkit.getPluginManager().callEvent(recoilEvent);
        
        // 如果事件被取消，则不应用后座力
        if (recoilEvent.isCancelled()) {
            return;
        }
        
        // 计算后座力向量
        Vector recoilVector = calculateRecoilVector(recoil, data.getShotCount(), isScoped);
        
        // 应用乘数
        recoilVector.multiply(multiplier);
        
        // 调试信息
        if (plugin.getConfigManager().isDebugMode()) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("vector", recoilVector.toString());
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.calculate_recoil_vector", placeholders));
        }
        
        // 触发应用枪械后座力事件
        GunApplyRecoilEvent applyEvent = new GunApplyRecoilEvent(player, recoil, data.getShotCount(), isScoped, recoilVector);
        // Bukkit's multiply scaled the vector in place. For example, (2, 3, 0) with multiplier 1.5
        // becomes (3, 4.5, 0), which turns yaw by 3 and pitch by -4.5. A multiplier of 0 gives no
        // turn but still counts the shot.
        Bukkit.getPluginManager().callEvent(applyEvent);
        
        // 如果事件被取消，则不应用后座力
        if (applyEvent.isCancelled()) {
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.apply_recoil_event_cancelled"));
            }
            return;
        }
        
        // 应用后座力（使用可能被修改过的向量）
        applyRecoilToPlayer(player, applyEvent.getRecoilVector());
        
        // 更新玩家数据
        data.setLastRecoilTime(System.currentTimeMillis());
        data.setLastRecoilVector(applyEvent.getRecoilVector());
        
        // 调试信息
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.recoil_applied"));
        }
    }
    
    /**
     * 重置玩家后座力
     * @param player 玩家
     */
    public void resetRecoil(Player player) {
        // Only the shot count is zeroed; the last time and vector stay. A player with no entry is
        // left without one.
        UUID playerId = player.getUniqueId();
        PlayerRecoilData data = playerRecoilData.get(playerId);
        
        if (data != null) {
            data.resetShotCount();
        }
    }
    
    /**
     * 获取玩家当前射击次数
     * @param player 玩家
     * @return 射击次数
     */
    public int getShotCount(Player player) {
        UUID playerId = player.getUniqueId();
        PlayerRecoilData data = playerRecoilData.get(playerId);
        // A player who has never fired reports 0, the same as after a reset.
        return data != null ? data.getShotCount() : 0;
    }
    
    /**
     * 检查玩家是否在后座力冷却中
     * @param player 玩家
     * @param cooldownTime 冷却时间（毫秒）
     * @return 是否在冷却中
     */
    public boolean isInRecoilCooldown(Player player, long cooldownTime) {
        UUID playerId = player.getUniqueId();
        PlayerRecoilData data = playerRecoilData.get(playerId);
        
        if (data == null) {
            // No entry means no shot has been recorded, so the player is not in cooldown.
            return false;
        }
        
        // A fresh entry has time 0, so the elapsed value spans the whole epoch and any realistic
        // cooldown has passed. For example, a last kick 300 ms ago with cooldownTime 500 gives
        // true.
        long timeSinceLastRecoil = System.currentTimeMillis() - data.getLastRecoilTime();
        return timeSinceLastRecoil < cooldownTime;
    }
    
    /**
     * 检查并在需要的情况下重置玩家后座力计数
     * 如果玩家停止射击超过一定时间，则重置射击计数
     * @param player 玩家
     */
    public void checkAndResetRecoilIfNeeded(Player player) {
        UUID playerId = player.getUniqueId();
        PlayerRecoilData data = playerRecoilData.get(playerId);
        
        if (data == null) {
            return;
        }
        
        // 如果超过1秒没有射击，则重置射击计数
        long timeSinceLastRecoil = System.currentTimeMillis() - data.getLastRecoilTime();
        // The threshold is inclusive: exactly 1000 ms after the last applied kick already resets
        // the count. An entry whose events were always cancelled still has time 0, so it resets on
        // every check.
        if (timeSinceLastRecoil >= 1000) { // 1000毫秒 = 1秒
            resetRecoil(player);
        }
    }
    
    /**
     * 计算后座力向量
     * @param recoil 后座力预设
     * @param shotCount 射击次数
     * @param isScoped 是否在瞄准状态
     * @return 后座力向量
     */
    private Vector calculateRecoilVector(RecoilBase recoil, int shotCount, boolean isScoped) {
        // Delegates to the preset, which decides the kick from the shot count and the scope state.
        return recoil.calculateRecoilVector(shotCount, isScoped);
    }
    
    /**
     * 将后座力向量应用到玩家
     * @param player 玩家
     * @param recoilVector 后座力向量
     */
    private void applyRecoilToPlayer(Player player, Vector recoilVector) {
        // 使用CameraController以增量方式调整视角（Y 取反作为俯仰）
        CameraController.adjustCamera(player, (float) recoilVector.getX(), (float) -recoilVector.getY());
    }
    
    /**
     * 清理玩家数据
     * @param player 玩家
     */
    public void cleanupPlayer(Player player) {
        // Removing the entry means the player's next shot starts a new count at 1.
        playerRecoilData.remove(player.getUniqueId());
    }
    
    /**
     * 清理所有玩家数据
     */
    public void cleanupAll() {
        // Drops every player's state at once; each player's next shot starts from a fresh entry.
        playerRecoilData.clear();
    }
    
    /**
     * 后座力类型枚举
     */
    public enum RecoilType {
        PATTERN("模式后坐力"),
        NORMAL("普通后坐力"),
        NONE("无后坐力");
        
        /**
         * Label returned by getDisplayName, set once for each constant.
         */
        private final String displayName;
        
        RecoilType(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * 玩家后座力数据类
     */
    private static class PlayerRecoilData {
        /**
         * Shots since the last reset; the first shot after creation or a reset is 1 when the
         * preset sees it.
         */
        private int shotCount;
        /**
         * Wall-clock milliseconds of the last applied kick; it stays 0 until a kick is applied.
         */
        private long lastRecoilTime;
        /**
         * Starts as a zero vector, so it is not null before the first kick.
         */
        private Vector lastRecoilVector;
        
        public PlayerRecoilData() {
            this.shotCount = 0;
            this.lastRecoilTime = 0;
            this.lastRecoilVector = new Vector(0, 0, 0);
        }
        
        public void incrementShotCount() {
            shotCount++;
        }
        
        public void resetShotCount() {
            shotCount = 0;
        }
        
        public int getShotCount() {
            return shotCount;
        }
        
        public long getLastRecoilTime() {
            return lastRecoilTime;
        }
        
        public void setLastRecoilTime(long lastRecoilTime) {
            this.lastRecoilTime = lastRecoilTime;
        }
        
        public Vector getLastRecoilVector() {
            return lastRecoilVector;
        }
        
        public void setLastRecoilVector(Vector lastRecoilVector) {
            this.lastRecoilVector = lastRecoilVector;
        }
    }
}
