/*
 * Holds the settings for the normal recoil model as ten final values. The constructor stores each
 * as passed, with no range checks or clamping. When a GunDefinition carries one of these, its
 * hasRecoilPattern() returns false and the point-based recoil pattern is not used.
 */
package com.Jalnenia.JalneNia.config;

public final class NormalRecoilConfig {
    private final double baseRecoil;
    private final double maxRecoil;
    private final double recoveryRate;
    private final double horizontalMultiplier;
    private final double verticalMultiplier;
    private final double accumulationRate;
    private final double horizontalSpread;
    private final double verticalSpread;
    /**
     * Flag for the curve setting; curveFactor is stored whether or not this flag is set.
     */
    private final boolean recoilCurve;
    private final double curveFactor;

    public NormalRecoilConfig(double baseRecoil, double maxRecoil, double recoveryRate, double horizontalMultiplier,
            double verticalMultiplier, double accumulationRate, double horizontalSpread, double verticalSpread,
            boolean recoilCurve, double curveFactor) {
        // Nothing links the values to each other, so for example a maxRecoil smaller than
        // baseRecoil, or a negative recoveryRate, is accepted as given.
        this.baseRecoil = baseRecoil;
        this.maxRecoil = maxRecoil;
        this.recoveryRate = recoveryRate;
        this.horizontalMultiplier = horizontalMultiplier;
        this.verticalMultiplier = verticalMultiplier;
        this.accumulationRate = accumulationRate;
        this.horizontalSpread = horizontalSpread;
        this.verticalSpread = verticalSpread;
        this.recoilCurve = recoilCurve;
        this.curveFactor = curveFactor;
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

    public double getAccumulationRate() {
        return accumulationRate;
    }

    public double getHorizontalSpread() {
        return horizontalSpread;
    }

    public double getVerticalSpread() {
        return verticalSpread;
    }

    public boolean isRecoilCurve() {
        return recoilCurve;
    }

    public double getCurveFactor() {
        return curveFactor;
    }
}
