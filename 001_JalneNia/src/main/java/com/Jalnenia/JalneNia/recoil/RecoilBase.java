/*
 * Defines the shared contract for recoil algorithms. Each subclass computes recoil from a shot
 * count and a scoped flag, can apply it to a player's view, and holds the same six immutable
 * tuning values set once in this constructor. Subclasses read these protected fields directly in
 * their calculations.
 */
package com.Jalnenia.JalneNia.recoil;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * 后坐力系统基类
 * 
 * 为不同的后坐力算法提供通用接口和基础功能
 */
public abstract class RecoilBase {
    
    protected final String name;                    // 系统名称
    protected final double baseRecoil;              // 基础后坐力
    /**
     * NormalRecoil uses this as the upper cap on its accumulated strength.
     */
    protected final double maxRecoil;               // 最大后坐力
    protected final double recoveryRate;            // 恢复速率
    /**
     * The shown subclasses multiply the horizontal (x) component of their recoil vector by
     * horizontalMultiplier and the vertical (y) component by verticalMultiplier.
     */
    protected final double horizontalMultiplier;    // 水平倍数
    protected final double verticalMultiplier;      // 垂直倍数
    
    public RecoilBase(String name, double baseRecoil, double maxRecoil, double recoveryRate, 
                       double horizontalMultiplier, double verticalMultiplier) {
        this.name = name;
        this.baseRecoil = baseRecoil;
        this.maxRecoil = maxRecoil;
        this.recoveryRate = recoveryRate;
        this.horizontalMultiplier = horizontalMultiplier;
        this.verticalMultiplier = verticalMultiplier;
    }
    
    /**
     * 应用后座力效果
     * 
     * @param player 玩家
     * @param shotCount 当前射击次数
     * @param isScoped 是否在瞄准状态
     */
    public abstract void applyRecoil(Player player, int shotCount, boolean isScoped);
    
    /**
     * 获取当前后座力强度
     * 
     * @param shotCount 当前射击次数
     * @param isScoped 是否在瞄准状态
     * @return 后座力强度
     */
    public abstract double getCurrentRecoil(int shotCount, boolean isScoped);
    
    /**
     * 计算后座力向量
     * 
     * @param shotCount 当前射击次数
     * @param isScoped 是否在瞄准状态
     * @return 后座力向量
     */
    public abstract Vector calculateRecoilVector(int shotCount, boolean isScoped);
    
    /**
     * 重置后座力状态
     */
    public abstract void resetRecoil();
    
    // Getter方法
    public String getName() {
        return name;
    }
    
    public double getBaseRecoil() {
        return baseRecoil;
    }
    
    public double getMaxRecoil() {
        return maxRecoil;
    }
    
    public double getRecoveryRate() {
        return recoveryRate;
    }
    
    public double getHorizontalMultiplier() {
        return horizontalMultiplier;
    }
    
    public double getVerticalMultiplier() {
        return verticalMultiplier;
    }
}
