/*
 * Lets listeners veto recoil for a shot before any recoil vector exists. It exposes the shooter,
 * the recoil settings, the shot count and the scope state read-only, and the cancelled flag is its
 * only mutable state. Unlike GunApplyRecoilEvent it carries no vector, so a listener can only
 * allow or block the recoil, not reshape it.
 */
package com.Jalnenia.JalneNia.events;

import com.Jalnenia.JalneNia.recoil.RecoilBase;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * 枪械后坐力事件
 * 自定义事件，允许其他插件取消后坐力
 */
public class GunRecoilEvent extends Event implements Cancellable {
    
    /**
     * Shared by every instance and returned by both getHandlers and getHandlerList, as Bukkit's
     * event lookup requires.
     */
    private static final HandlerList handlers = new HandlerList();
    
    private final Player player;
    private final RecoilBase recoil;
    private final int shotCount;
    private final boolean isScoped;
    private boolean cancelled = false;
    
    public GunRecoilEvent(Player player, RecoilBase recoil, int shotCount, boolean isScoped) {
        this.player = player;
        this.recoil = recoil;
        this.shotCount = shotCount;
        this.isScoped = isScoped;
    }
    
    /**
     * 获取开枪的玩家
     * @return 玩家
     */
    public Player getPlayer() {
        return player;
    }
    
    /**
     * 获取后坐力设置
     * @return 后坐力配置
     */
    public RecoilBase getRecoil() {
        return recoil;
    }
    
    /**
     * 获取当前射击次数
     * @return 射击次数
     */
    public int getShotCount() {
        return shotCount;
    }
    
    /**
     * 是否在瞄准状态
     * @return 是否瞄准
     */
    public boolean isScoped() {
        return isScoped;
    }
    
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
    
    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    
    @Override
    public HandlerList getHandlers() {
        return handlers;
    }
    
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
