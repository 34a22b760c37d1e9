/*
 * Gun categories that GunBehavior maps onto, with RPG falling under OTHER.
 */
package com.Jalnenia.JalneNia.enums;

/**
 * 枪械分类
 */
public enum GunCategory {
    PISTOL,
    RIFLE,
    SHOTGUN,
    SNIPER,
    SMG,
    DMR,      // 精确射手步枪
    LMG,      // 轻机枪
    OTHER
}
