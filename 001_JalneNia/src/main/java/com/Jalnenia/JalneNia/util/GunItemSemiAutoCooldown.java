/*
 * Limits how fast a gun item can fire by storing the wall-clock time of its last shot in that
 * item's own persistent data, so each gun item keeps its own timer. Callers check canFire before a
 * shot and call markShot after a successful one.
 */
package com.Jalnenia.JalneNia.util;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.guns.GunResolveResult;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * 基于物品 PDC 的半自动连点冷却（时间戳存于枪械物品上，每把枪独立计时）。
 */
public final class GunItemSemiAutoCooldown {

    private GunItemSemiAutoCooldown() {
    }

    /**
     * @param r 枪械解析结果（提供射击间隔）
     * @return 是否允许本次开火
     */
    public static boolean canFire(JalneNia plugin, ItemStack item, GunResolveResult r) {
        if (item == null || item.getType().isAir()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }
        // Turns the interval in seconds into milliseconds with a floor of 1. For example, 0.25 s
        // gives 250 ms, and 0 gives 1 ms.
        long needMs = Math.max(1L, Math.round(r.getFireRateInterval() * 1000.0));
        Long last = meta.getPersistentDataContainer().get(GunKeys.semiAutoLastShotWallClockMs(plugin),
                PersistentDataType.LONG);
        if (last == null) {
            return true;
        }
        return System.currentTimeMillis() - last >= needMs;
    }

    /**
     * 在成功开火一发后调用，写入当前时间戳。
     */
    public static void markShot(JalneNia plugin, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(GunKeys.semiAutoLastShotWallClockMs(plugin), PersistentDataType.LONG,
                System.currentTimeMillis());
        // This is needed because getItemMeta returns a copy; without it the timestamp would be
        // lost.
        item.setItemMeta(meta);
    }
}
