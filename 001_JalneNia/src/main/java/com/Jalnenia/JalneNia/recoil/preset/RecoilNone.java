/*
 * Recoil preset that does nothing. It passes zero for every numeric setting to the base class and
 * leaves the player untouched when recoil is applied or reset. It reports zero recoil for any shot
 * count and returns a new zero vector on each call, so a caller that scales or turns the camera by
 * it produces no movement.
 */
package com.Jalnenia.JalneNia.recoil.preset;

import com.Jalnenia.JalneNia.recoil.RecoilBase;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * 无后坐力预设
 * 完全没有后坐力的模式
 */
public class RecoilNone extends RecoilBase {
    
    public RecoilNone() {
        super("无后坐力", 0.0, 0.0, 0.0, 0.0, 0.0);
    }
    
    @Override
    public void applyRecoil(Player player, int shotCount, boolean isScoped) {
        // 不做任何操作
    }
    
    @Override
    public double getCurrentRecoil(int shotCount, boolean isScoped) {
        return 0.0;
    }
    
    @Override
    public void resetRecoil() {
        // 不做任何操作
    }
    
    @Override
    public Vector calculateRecoilVector(int shotCount, boolean isScoped) {
        return new Vector(0, 0, 0);
    }
}
