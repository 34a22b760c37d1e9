/*
 * Accumulating recoil, in which strength grows with each shot of a burst. It starts at baseRecoil,
 * adds a per-shot increment that shrinks after the 5th and 10th shots, optionally decays by a
 * power curve, and then caps at maxRecoil. applyRecoil and calculateRecoilVector both recompute
 * that strength from the shot count through getCurrentRecoil. They then turn it into a vector with
 * a random horizontal kick that widens after the third shot. No state is kept between calls, so
 * the shot count passed in alone determines the vertical part.
 */
package com.Jalnenia.JalneNia.recoil;

import com.Jalnenia.JalneNia.utils.CameraController;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * 一般后坐力系统
 * 
 * 按射击次数累积后坐力，可选应用曲线衰减，并限制在最大后坐力以内
 */
public abstract class NormalRecoil extends RecoilBase {
    
    protected final double accumulationRate;    // 逐发累积速率
    protected final double horizontalSpread;    // 水平散布
    protected final double verticalSpread;      // 垂直散布
    protected final boolean hasRecoilCurve;     // 是否应用后坐力曲线
    protected final double curveFactor;         // 曲线因子
    
    public NormalRecoil(String name, double baseRecoil, double maxRecoil, double recoveryRate,
                        double horizontalMultiplier, double verticalMultiplier,
                        double accumulationRate, double horizontalSpread, double verticalSpread,
                        boolean hasRecoilCurve, double curveFactor) {
        super(name, baseRecoil, maxRecoil, recoveryRate, horizontalMultiplier, verticalMultiplier);
        this.accumulationRate = accumulationRate;
        this.horizontalSpread = horizontalSpread;
        this.verticalSpread = verticalSpread;
        this.hasRecoilCurve = hasRecoilCurve;
        this.curveFactor = curveFactor;
    }
    
    @Override
    public void applyRecoil(Player player, int shotCount, boolean isScoped) {
        double currentRecoil = getCurrentRecoil(shotCount, isScoped);
        Vector recoilVector = calculateRecoilVector(currentRecoil, shotCount, isScoped);
        applyRecoilToPlayer(player, recoilVector);
    }
    
    @Override
    public double getCurrentRecoil(int shotCount, boolean isScoped) {
        if (shotCount <= 0) {
            return 0.0;
        }
        
        // 从基础后坐力开始逐发累积
        double accumulatedRecoil = baseRecoil;
        // The loop starts at 1, so the first shot gets baseRecoil alone and shot n adds n-1
        // increments; the work done here grows linearly with the shot count.
        for (int i = 1; i < shotCount; i++) {
            double increment = calculateRecoilIncrement(i, isScoped);
            accumulatedRecoil += increment;
        }
        
        if (hasRecoilCurve) {
            // The curve multiplies the whole accumulated value, not just the increments, and it
            // runs before the cap, so the cap applies to the decayed value.
            accumulatedRecoil = applyRecoilCurve(accumulatedRecoil, shotCount);
        }
        
        // 应用上限
        accumulatedRecoil = Math.min(accumulatedRecoil, maxRecoil);
        return accumulatedRecoil;
    }
    
    @Override
    public void resetRecoil() {
        // 无状态，重置操作为空
    }
    
    @Override
    public Vector calculateRecoilVector(int shotCount, boolean isScoped) {
        double currentRecoil = getCurrentRecoil(shotCount, isScoped);
        return calculateRecoilVector(currentRecoil, shotCount, isScoped);
    }
    
    /**
     * 计算单发后坐力增量 - 前期较大，后期减小
     */
    protected double calculateRecoilIncrement(int shotIndex, boolean isScoped) {
        double increment = accumulationRate;
        if (isScoped) {
            // Scoped shots add 70% of the normal increment, on top of the 0.6 factor applied later
            // to the vector, so scoping reduces both growth and final size.
            increment *= 0.7;
        }
        // shotIndex is the loop counter from getCurrentRecoil, so indices 1–4 get ×1.2, indices
        // 5–9 get ×1.0 and index 10 onward gets ×0.8.
        if (shotIndex < 5) {
            increment *= 1.2;
        } else if (shotIndex < 10) {
            increment *= 1.0;
        } else {
            increment *= 0.8;
        }
        return increment;
    }
    
    /**
     * 应用后坐力曲线: recoil * (1 - curveFactor)^shotCount
     */
    protected double applyRecoilCurve(double recoil, int shotCount) {
        // Returns the recoil unchanged when the flag is off, even when this is called from
        // somewhere other than getCurrentRecoil.
        if (!hasRecoilCurve) {
            return recoil;
        }
        // A curveFactor between 0 and 1 shrinks recoil as the shots go on, and 0 leaves it
        // unchanged; a value above 1 makes the base negative, so the sign alternates between odd
        // and even shot counts.
        double curveValue = Math.pow(1.0 - curveFactor, shotCount);
        return recoil * curveValue;
    }
    
    /**
     * 生成后坐力向量 (Vector.x=水平, Vector.y=垂直, Vector.z=0)
     */
    protected Vector calculateRecoilVector(double recoil, int shotCount, boolean isScoped) {
        double verticalRecoil = recoil * verticalMultiplier;
        // (random − 0.5) × 2 lies in [−1, 1), so horizontal recoil is a signed kick of up to
        // horizontalSpread × horizontalMultiplier in either direction, drawn fresh on every call.
        double horizontalRecoil = (Math.random() - 0.5) * 2.0 * horizontalSpread * horizontalMultiplier;
        
        // 瞄准时减少后坐力
        if (isScoped) {
            verticalRecoil *= 0.6;
            horizontalRecoil *= 0.6;
        }
        
        // 第3发之后水平后坐力逐发增大
        if (shotCount > 3) {
            // Shot 5 scales the kick by 1.2 and shot 13 by 2.0; this growth is linear and has no
            // cap.
            horizontalRecoil *= 1.0 + (shotCount - 3) * 0.1;
        }
        
        return new Vector(horizontalRecoil, verticalRecoil, 0.0);
    }
    
    /**
     * 将后坐力向量应用到玩家视角
     */
    protected void applyRecoilToPlayer(Player player, Vector recoilVector) {
        // 垂直后坐力为正值向上，需要转换为负值的pitch变化
        CameraController.adjustCamera(player, 
            (float) recoilVector.getX(), 
            (float) -recoilVector.getY());
    }
    
    public double getAccumulationRate() {
        return accumulationRate;
    }
    
    public double getHorizontalSpread() {
        return horizontalSpread;
    }
    
    public double getVerticalSpread() {
        return verticalSpread;
    }
    
    public boolean hasRecoilCurve() {
        return hasRecoilCurve;
    }
    
    public double getCurveFactor() {
        return curveFactor;
    }
}
