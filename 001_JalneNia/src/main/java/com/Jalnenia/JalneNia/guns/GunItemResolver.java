/*
 * Turns either a held item or a gun definition into a GunResolveResult, attaching any fire-rate
 * override from the config manager's default-gun overrides. Both entry points lowercase the
 * catalog id before they look up overrides. resolve prefers the item's persistent catalog-id tag
 * over a match by material.
 */
package com.Jalnenia.JalneNia.guns;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.managers.ConfigManager;
import com.Jalnenia.JalneNia.util.GunKeys;

import java.util.Locale;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * 根据玩家手持物或枪械目录 id 解析 {@link GunResolveResult}。
 */
public final class GunItemResolver {

    private GunItemResolver() {
    }

    /**
     * 由 {@link GunDefinition} 生成解析结果。
     */
    public static GunResolveResult fromDefinition(JalneNia plugin, GunDefinition def) {
        // A definition without a behavior is rejected here because the GunResolveResult
        // constructor would throw on it.
        if (def == null || def.getBehavior() == null) {
            return null;
        }
        String id = def.getId().toLowerCase(Locale.ROOT);
        return withFireRateOverride(plugin, def, id);
    }

    /**
     * 配置中的射速：(0,4] 视为每发间隔秒数，换算为发/分钟；
     * &gt;4 视为已是发/分钟（与 {@link GunResolveResult#getFireRate()} 单位一致）。
     */
    public static double normalizeConfigFireRateToRpm(double raw) {
        // NaN and non-positive values return NaN, which the override lookup treats as no override.
        // For example, 0.1 seconds between shots gives 60 / 0.1 = 600 RPM and 4 gives 15 RPM,
        // while 4.5 or 600 are returned unchanged.
        if (raw <= 0 || Double.isNaN(raw)) {
            return Double.NaN;
        }
        if (raw <= 4.0) {
            return 60.0 / raw;
        }
        return raw;
    }

    private static Double resolveRateOverrideRpm(JalneNia plugin, String gunKeyLower) {
        ConfigManager.DefaultGunOverride ov = plugin.getConfigManager().getDefaultGunOverride(gunKeyLower);
        if (ov == null || ov.getFireRate() == null) {
            return null;
        }
        double rpm = normalizeConfigFireRateToRpm(ov.getFireRate());
        // This also rejects NaN and infinity, so only a positive finite RPM reaches the result.
        return (rpm > 0 && Double.isFinite(rpm)) ? rpm : null;
    }

    private static GunResolveResult withFireRateOverride(JalneNia plugin, GunDefinition def, String catalogIdLower) {
        Double rateOv = resolveRateOverrideRpm(plugin, catalogIdLower);
        return new GunResolveResult(def, catalogIdLower, rateOv);
    }

    public static GunResolveResult resolve(JalneNia plugin, ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String id = meta.getPersistentDataContainer()
                    .get(GunKeys.gunCatalogId(plugin), PersistentDataType.STRING);
            // A tagged item resolves strictly by its tag. If the id has no definition, or the
            // definition has no behavior, null is returned without trying the material fallback.
            if (id != null && !id.isEmpty()) {
                String lower = id.toLowerCase(Locale.ROOT);
                GunDefinition def = plugin.getConfigManager().getGunDefinition(lower);
                if (def != null && def.getBehavior() != null) {
                    return withFireRateOverride(plugin, def, lower);
                }
                return null;
            }
        }
        // Items without a tag, or without meta, are matched by material only.
        GunDefinition def = plugin.getConfigManager().getGunDefinitionByMaterial(item.getType());
        if (def != null && def.getBehavior() != null) {
            String id = def.getId().toLowerCase(Locale.ROOT);
            return withFireRateOverride(plugin, def, id);
        }
        return null;
    }
}
