/*
 * Builds a concrete NormalRecoil whose tuning values all come from a NormalRecoilConfig, so
 * NormalRecoil's accumulating recoil behaviour is used unchanged.
 */
package com.Jalnenia.JalneNia.recoil;

import com.Jalnenia.JalneNia.config.NormalRecoilConfig;

/**
 * 可配置的一般后座力系统
 * 
 * 可以从配置文件中加载参数的普通后座力系统
 * 继承自NormalRecoil以保持一致性
 */
public final class ConfigurableNormalRecoil extends NormalRecoil {

    /**
     * 从配置创建可配置的一般后座力系统
     * 
     * @param name 系统名称
     * @param config 一般后座力配置
     */
    public ConfigurableNormalRecoil(String name, NormalRecoilConfig config) {
        // Arguments are positional in NormalRecoil's constructor order; swapping two double
        // getters would still compile but would silently change the recoil.
        super(name, 
              config.getBaseRecoil(), 
              config.getMaxRecoil(), 
              config.getRecoveryRate(), 
              config.getHorizontalMultiplier(), 
              config.getVerticalMultiplier(), 
              config.getAccumulationRate(), 
              config.getHorizontalSpread(), 
              config.getVerticalSpread(), 
              config.isRecoilCurve(), 
              config.getCurveFactor());
    }
}
