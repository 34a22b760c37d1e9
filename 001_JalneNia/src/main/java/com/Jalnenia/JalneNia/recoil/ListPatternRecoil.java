/*
 * Recoil driven by a caller-supplied list of per-shot offset vectors. Shot n uses the (n-1)th
 * vector, which is scaled, halved when scoped, multiplied per axis and optionally jittered.
 * applyRecoil and getCurrentRecoil both go through getRecoilVector: the first turns the result
 * into a camera adjustment, and the second reports the result's length. Nothing is stored between
 * shots, so the caller supplies the shot count on every call and resetRecoil has nothing to clear.
 */
package com.Jalnenia.JalneNia.recoil;

import com.Jalnenia.JalneNia.utils.CameraController;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * 基于自定义点串列表的后座力系统
 * 
 * 使用预定义的Vector列表作为后座力模式
 */
public final class ListPatternRecoil extends RecoilBase {
    
    private final List<Vector> recoilPattern;   // 后座力模式点
    private final double patternScale;          // 模式缩放因子
    private final boolean randomizePattern;     // 是否随机化模式
    
    /**
     * 创建列表模式后座力系统
     * 
     * @param name 系统名称
     * @param pattern 自定义后座力模式（Vector列表）
     * @param baseRecoil 基础后座力
     * @param maxRecoil 最大后座力
     * @param recoveryRate 后座力恢复速率
     * @param horizontalMultiplier 水平后座力倍数
     * @param verticalMultiplier 垂直后座力倍数
     * @param patternScale 模式缩放因子
     * @param randomizePattern 是否随机化模式
     */
    public ListPatternRecoil(String name, List<Vector> pattern,
                           double baseRecoil, double maxRecoil, double recoveryRate,
                           double horizontalMultiplier, double verticalMultiplier,
                           double patternScale, boolean randomizePattern) {
        super(name, baseRecoil, maxRecoil, recoveryRate, horizontalMultiplier, verticalMultiplier);
        // Copies the list so the caller's later edits to it cannot change the pattern; the Vector
        // objects are shared, but getRecoilVector clones them before modifying.
        this.recoilPattern = new ArrayList<>(pattern);
        this.patternScale = patternScale;
        this.randomizePattern = randomizePattern;
    }
    
    @Override
    public void applyRecoil(Player player, int shotCount, boolean isScoped) {
        // Shot counts are 1-based, so valid values run from 1 to the pattern size; any other
        // value, including every count on an empty pattern, applies no recoil.
        if (shotCount <= 0 || shotCount > recoilPattern.size()) {
            // 超出模式范围，不处理
            return;
        }
        
        Vector recoilVector = getRecoilVector(shotCount - 1, isScoped);
        applyRecoilToPlayer(player, recoilVector);
    }
    
    @Override
    public double getCurrentRecoil(int shotCount, boolean isScoped) {
        if (shotCount <= 0 || shotCount > recoilPattern.size()) {
            return 0;
        }
        
        Vector recoilVector = getRecoilVector(shotCount - 1, isScoped);
        // Euclidean length of the final vector; with randomization on, repeated calls for the same
        // shot return different values.
        return Math.sqrt(recoilVector.getX() * recoilVector.getX() + 
                        recoilVector.getY() * recoilVector.getY() + 
                        recoilVector.getZ() * recoilVector.getZ());
    }
    
    @Override
    public void resetRecoil() {
        // ListPatternRecoil是无状态的，重置操作为空
    }
    
    @Override
    public Vector calculateRecoilVector(int shotCount, boolean isScoped) {
        // Unlike applyRecoil, this has no upper bound check, so counts past the pattern size wrap
        // around through the modulo in getRecoilVector, and a count of 0 or less gives a zero
        // vector.
        return getRecoilVector(shotCount - 1, isScoped);
    }
    
    /**
     * 获取指定索引的后座力向量
     */
    private Vector getRecoilVector(int patternIndex, boolean isScoped) {
        if (patternIndex < 0 || recoilPattern.isEmpty()) {
            return new Vector(0, 0, 0);
        }
        
        // 循环访问后座力模式
        int actualIndex = patternIndex % recoilPattern.size();
        // Cloned because Vector.multiply and the setters change the vector in place; without the
        // clone, each call would permanently rescale the stored pattern point.
        Vector baseVector = recoilPattern.get(actualIndex).clone();
        
        // 应用缩放
        baseVector.multiply(patternScale);
        
        // 瞄准时减少后座力
        if (isScoped) {
            baseVector.multiply(0.5);
        }
        
        // 应用方向倍数
        baseVector.setX(baseVector.getX() * horizontalMultiplier);
        // Worked example: point (1, 2) with patternScale 2, scoped, horizontalMultiplier 1.5 and
        // verticalMultiplier 1.0 becomes (2, 4), then (1, 2), then (1.5, 2.0) before any random
        // factor.
        baseVector.setY(baseVector.getY() * verticalMultiplier);
        
        // 添加随机变化
        if (randomizePattern) {
            double randomFactor = 0.8 + Math.random() * 0.4; // 0.8-1.2
            // A single factor scales every component together, so the point keeps its direction
            // and only its size varies.
            baseVector.multiply(randomFactor);
        }
        
        return baseVector;
    }
    
    /**
     * 将后座力向量应用到玩家视角
     */
    private void applyRecoilToPlayer(Player player, Vector recoilVector) {
        // 后座力垂直向量为正值向上，需要转换为负值的pitch变化
        CameraController.adjustCamera(player, 
            (float) -recoilVector.getX(), 
            (float) -recoilVector.getY());
    }
}
