/*
 * Abstract base for recoil that follows a fixed sequence of per-shot offsets supplied by a
 * subclass. The constructor stores the scale and randomization settings and then calls
 * initializePattern, which fills the list through addPatternPoint. After that, applyRecoil,
 * getCurrentRecoil and calculateRecoilVector all read shot n's point through getRecoilVector.
 * getRecoilVector scales a clone of the point, halves it when scoped, applies the axis multipliers
 * and optionally jitters it. No per-shot state is stored, so resetRecoil has nothing to do.
 */
package com.Jalnenia.JalneNia.recoil;

import com.Jalnenia.JalneNia.utils.CameraController;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * 基于模式的后座力系统
 * 
 * 使用预定义的后座力模式来模拟枪支后座力
 * 在连续射击时遵循该模式
 */
public abstract class PatternRecoil extends RecoilBase {
    
    /**
     * Initialized at declaration, so the list already exists when the constructor calls
     * initializePattern.
     */
    protected final List<Vector> recoilPattern = new ArrayList<>(); // 后座力模式点
    protected final double patternScale;        // 模式缩放因子
    protected final boolean randomizePattern;   // 是否随机化模式
    
    /**
     * 创建基于模式的后座力系统
     * 
     * @param name 系统名称
     * @param baseRecoil 基础后座力
     * @param maxRecoil 最大后座力
     * @param recoveryRate 后座力恢复速率
     * @param horizontalMultiplier 水平后座力倍数
     * @param verticalMultiplier 垂直后座力倍数
     * @param patternScale 模式缩放因子
     * @param randomizePattern 是否随机化模式
     */
    public PatternRecoil(String name, double baseRecoil, double maxRecoil,
                          double recoveryRate, double horizontalMultiplier,
                          double verticalMultiplier, double patternScale,
                          boolean randomizePattern) {
        super(name, baseRecoil, maxRecoil, recoveryRate, horizontalMultiplier, verticalMultiplier);
        this.patternScale = patternScale;
        this.randomizePattern = randomizePattern;
        
        // 初始化后座力模式
        initializePattern();
    }
    
    /**
     * 初始化后座力模式
     * 子类必须实现此方法以定义特定的后座力模式
     */
    protected abstract void initializePattern();
    
    @Override
    public void applyRecoil(Player player, int shotCount, boolean isScoped) {
        // Valid shot counts run from 1 to the number of points; an empty pattern or an
        // out-of-range count makes no camera change.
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
        // Reports the length of the shot's vector; with randomizePattern on, the value differs
        // between calls for the same shot.
        return Math.sqrt(recoilVector.getX() * recoilVector.getX() + 
                        recoilVector.getY() * recoilVector.getY() + 
                        recoilVector.getZ() * recoilVector.getZ());
    }
    
    @Override
    public void resetRecoil() {
        // PatternRecoil是无状态的，重置操作为空
    }
    
    @Override
    public Vector calculateRecoilVector(int shotCount, boolean isScoped) {
        // No range check here: counts beyond the pattern size wrap around through the modulo in
        // getRecoilVector, and counts of 0 or less give a zero vector.
        return getRecoilVector(shotCount - 1, isScoped);
    }
    
    /**
     * 获取指定索引的后座力向量
     */
    protected Vector getRecoilVector(int patternIndex, boolean isScoped) {
        if (patternIndex < 0 || recoilPattern.isEmpty()) {
            return new Vector(0, 0, 0);
        }
        
        // 循环访问后座力模式
        int actualIndex = patternIndex % recoilPattern.size();
        // Cloned so that the in-place multiply and setter calls below never alter the stored
        // pattern point.
        Vector baseVector = recoilPattern.get(actualIndex).clone();
        
        // 应用缩放
        baseVector.multiply(patternScale);
        
        // 瞄准时减少后座力
        if (isScoped) {
            baseVector.multiply(0.5);
        }
        
        // 应用方向倍数
        baseVector.setX(baseVector.getX() * horizontalMultiplier);
        // Worked example: point (0.5, 3) with patternScale 1, scoped, horizontalMultiplier 2 and
        // verticalMultiplier 1 becomes (0.25, 1.5) and then (0.5, 1.5) before any random factor.
        baseVector.setY(baseVector.getY() * verticalMultiplier);
        
        // 添加随机变化
        if (randomizePattern) {
            double randomFactor = 0.8 + Math.random() * 0.4; // 0.8-1.2
            // The factor is uniform in [0.8, 1.2) and applies to the whole vector, so only the
            // size varies, not the direction.
            baseVector.multiply(randomFactor);
        }
        
        return baseVector;
    }
    
    /**
     * 将后座力向量应用到玩家视角
     */
    protected void applyRecoilToPlayer(Player player, Vector recoilVector) {
        // 后座力垂直向量为正值向上，需要转换为负值的pitch变化
        CameraController.adjustCamera(player, 
            (float) -recoilVector.getX(), 
            (float) -recoilVector.getY());
    }
    
    /**
     * 添加后座力模式点
     * 
     * @param x 水平横向
     * @param y 垂直向上
     */
    protected void addPatternPoint(double x, double y) {
        // Points are appended in call order, so the order of addPatternPoint calls in
        // initializePattern is the shot order; points added here have z set to 0.
        recoilPattern.add(new Vector(x, y, 0));
    }
    
    /**
     * 获取后座力模式列表
     */
    public List<Vector> getRecoilPattern() {
        // A new list on each call, so adding or removing entries in it does not change the
        // pattern.
        return new ArrayList<>(recoilPattern);
    }
    
    /**
     * 获取模式缩放因子
     */
    public double getPatternScale() {
        return patternScale;
    }
    
    /**
     * 检查是否随机化模式
     */
    public boolean isRandomizePattern() {
        return randomizePattern;
    }
}
