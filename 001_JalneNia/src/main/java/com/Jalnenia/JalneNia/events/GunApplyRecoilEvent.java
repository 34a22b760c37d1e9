/*
 * Carries one recoil application through Bukkit's event system. Listeners can read who fired, the
 * recoil settings, the shot count and the scope state, then reshape or cancel the recoil. Besides
 * the cancelled flag, the recoil vector is the only mutable payload. It is cloned on the way in
 * and on the way out, so listeners must change it through the setters or scaleRecoil rather than
 * by editing a vector obtained from getRecoilVector.
 */
package com.Jalnenia.JalneNia.events;

import com.Jalnenia.JalneNia.recoil.RecoilBase;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.util.Vector;

/**
 * 枪械应用后坐力事件
 * 自定义事件，允许其他插件修改或取消后坐力应用
 */
public class GunApplyRecoilEvent extends Event implements Cancellable {
    
    /**
     * Bukkit looks up listeners through one static HandlerList per event class. getHandlers and
     * the static getHandlerList must both return this same instance.
     */
    private static final HandlerList handlers = new HandlerList();
    
    private final Player player;
    private final RecoilBase recoil;
    private final int shotCount;
    private final boolean isScoped;
    /**
     * Not final so setRecoilVector can replace it. The per-axis setters and scaleRecoil change
     * this private copy in place.
     */
    private Vector recoilVector;
    private boolean cancelled = false;
    
    public GunApplyRecoilEvent(Player player, RecoilBase recoil, int shotCount, 
                              boolean isScoped, Vector recoilVector) {
        this.player = player;
        this.recoil = recoil;
        this.shotCount = shotCount;
        this.isScoped = isScoped;
        // Cloning keeps listener edits from reaching the caller's vector. A null vector throws
        // here.
        this.recoilVector = recoilVector.clone();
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
    
    /**
     * 获取后坐力向量
     * @return 后坐力向量的副本
     */
    public Vector getRecoilVector() {
        // Changing the returned copy, for example with setX, has no effect on the event; use
        // setRecoilX or setRecoilVector instead.
        return recoilVector.clone();
    }
    
    /**
     * 设置后坐力向量
     * @param recoilVector 新的后坐力向量
     */
    public void setRecoilVector(Vector recoilVector) {
        // Stores a copy, so later changes to the argument do not leak into the event.
        this.recoilVector = recoilVector.clone();
    }
    
    /**
     * 设置X轴后坐力
     * @param x X轴后坐力值
     */
    public void setRecoilX(double x) {
        this.recoilVector.setX(x);
    }
    
    /**
     * 设置Y轴后坐力
     * @param y Y轴后坐力值
     */
    public void setRecoilY(double y) {
        this.recoilVector.setY(y);
    }
    
    /**
     * 设置Z轴后坐力
     * @param z Z轴后坐力值
     */
    public void setRecoilZ(double z) {
        this.recoilVector.setZ(z);
    }
    
    /**
     * 缩放后坐力大小
     * @param scale 缩放比例
     */
    public void scaleRecoil(double scale) {
        // Multiplies all three components; for example, (0.2, 1.0, 0) scaled by 0.5 becomes (0.1,
        // 0.5, 0), and a negative scale reverses the direction.
        this.recoilVector.multiply(scale);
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
    
    /**
     * Static accessor that Bukkit requires for registering listeners of this event type.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
