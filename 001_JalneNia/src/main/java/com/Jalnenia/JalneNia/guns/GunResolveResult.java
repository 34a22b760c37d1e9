/*
 * Wraps a gun definition with its catalog id and an optional fire-rate override, and exposes each
 * stat as a primitive value. Checks on the fields are lazy: the constructor only requires a
 * definition with a behavior. Each getter throws an IllegalStateException naming the gun and the
 * field, but only when that field is read and found to be null. The fire-rate getters check the
 * override before the catalog rate.
 */
package com.Jalnenia.JalneNia.guns;

import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.config.GunReloadMode;
import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.enums.GunBehavior;

import org.bukkit.Material;

/**
 * 玩家手持枪械解析结果：<b>枪械目录</b>（{@link GunDefinition}）与行为标签。
 * <p>
 * 数值来自 {@code guns.yml} 对应条目；若某键未配置或加载为 {@code null}，对应
 * {@code getXxx()} 会抛出 {@link IllegalStateException}。
 * {@link #getBehavior()} 固定为 {@link GunDefinition#getBehavior()}（须非 null）。
 */
public final class GunResolveResult {
    private final GunBehavior behavior;
    private final GunDefinition catalogDef;
    private final String catalogId;
    /** 射速覆盖，已换算为 RPM；为 null、0 或负数时忽略，使用目录 {@code rate}。 */
    private final Double rateOverrideRpm;

    public GunResolveResult(GunDefinition catalogDef, String catalogId) {
        this(catalogDef, catalogId, null);
    }

    /**
     * catalogId is stored as passed, and GunItemResolver passes it lowercased. Here it is used
     * only in error messages and by getCatalogId.
     */
    public GunResolveResult(GunDefinition catalogDef, String catalogId, Double rateOverrideRpm) {
        if (catalogDef == null || catalogDef.getBehavior() == null) {
            throw new IllegalArgumentException("GunResolveResult 需要有效的 GunDefinition 与 behavior");
        }
        this.catalogDef = catalogDef;
        this.catalogId = catalogId;
        this.behavior = catalogDef.getBehavior();
        // A non-positive override is dropped here, so any stored override is always positive. NaN
        // compares false against 0 and is dropped too.
        this.rateOverrideRpm = (rateOverrideRpm != null && rateOverrideRpm > 0) ? rateOverrideRpm : null;
    }

    /**
     * The helper returns the exception rather than throwing it, so each getter can write throw
     * catalogFieldMissing(...) and the branch visibly ends.
     */
    private IllegalStateException catalogFieldMissing(String fieldName) {
        return new IllegalStateException("guns.yml 枪械 \"" + catalogId + "\" 的 " + fieldName
                + " 未配置或为 null（id=" + catalogId + "）");
    }

    public GunBehavior getBehavior() { return behavior; }
    public GunDefinition getCatalogDef() { return catalogDef; }
    public String getCatalogId() { return catalogId; }

    public Material getEffectiveMaterial() {
        if (catalogDef.getMaterial() == null) {
            throw catalogFieldMissing("material");
        }
        return catalogDef.getMaterial();
    }

    public double getDamage() {
        Double v = catalogDef.getDamage();
        if (v == null) {
            throw catalogFieldMissing("damage");
        }
        return v;
    }
    /**
     * 射速，单位为<strong>发/分钟（RPM）</strong>，表示每分钟最多射击多少次。
     * 若存在射速覆盖则优先使用（配置值 &gt;4 按 RPM 处理，≤4 视为发射间隔秒数并换算为 RPM）。
     */
    public double getFireRate() {
        // For example, an override of 600 RPM is returned even when the catalog rate is null, so a
        // gun with a missing rate but a valid override never throws here.
        if (rateOverrideRpm != null) {
            return rateOverrideRpm;
        }
        Double v = catalogDef.getRate();
        if (v == null) {
            throw catalogFieldMissing("rate");
        }
        return v;
    }

    /** 两发子弹之间的最小间隔（秒）。等于 {@code 60 / getFireRate()}。RPM≤0 时为 1.0 秒/发。 */
    public double getFireRateInterval() {
        double rpm = getFireRate();
        // This branch is reached only with a catalog rate of zero or less, since a stored override
        // is always positive. For example, 600 RPM gives 60 / 600 = 0.1 seconds.
        if (rpm <= 0) {
            return 1.0;
        }
        return 60.0 / rpm;
    }

    public int getMagazineSize() {
        Integer v = catalogDef.getMagazine();
        if (v == null) {
            throw catalogFieldMissing("magazine");
        }
        return v;
    }

    public double getReloadTime() {
        Double v = catalogDef.getReloadDuration();
        if (v == null) {
            throw catalogFieldMissing("reload_duration / reload_speed");
        }
        return v;
    }
    public double getBulletSpeed() {
        Double v = catalogDef.getFlySpeed();
        if (v == null) {
            throw catalogFieldMissing("fly_speed");
        }
        return v;
    }
    public double getBulletDrop() {
        Double v = catalogDef.getBulletDrop();
        if (v == null) {
            throw catalogFieldMissing("bullet_drop");
        }
        return v;
    }
    public int getPenetrationPower() {
        Integer v = catalogDef.getPenetrationPower();
        if (v == null) {
            throw catalogFieldMissing("penetration");
        }
        return v;
    }
    public double getMovementSpread() {
        Double v = catalogDef.getSpread();
        if (v == null) {
            throw catalogFieldMissing("movement_spread");
        }
        return v;
    }

    /**
     * 手持时的移动速度比例（与 {@link GunDefinition#getHoldMoveSpeed()} 一致）。
     * 与 {@link #getMovementSpread()}（移动扩散散布）无关。
     */
    public double getHoldMoveSpeed() {
        // Unlike the other getters, this one has no null check and returns the definition's value
        // directly.
        return catalogDef.getHoldMoveSpeed();
    }

    /** 即 guns.yml 的 {@code spread}，与 {@link #getMovementSpread()} 同义。 */
    public double getSpread() { return getMovementSpread(); }
    public AmmoType getAmmoType() {
        if (catalogDef.getAmmoType() == null) {
            throw catalogFieldMissing("ammo");
        }
        return catalogDef.getAmmoType();
    }

    public boolean isAutomatic() {
        Boolean v = catalogDef.getAutomatic();
        if (v == null) {
            throw catalogFieldMissing("is_automatic");
        }
        return v;
    }
    public boolean isShotgun() {
        Boolean v = catalogDef.getShotgun();
        if (v == null) {
            throw catalogFieldMissing("is_shotgun");
        }
        return v;
    }
    public boolean isShellReload() {
        GunReloadMode m = catalogDef.getReloadMode();
        if (m == null) {
            throw catalogFieldMissing("reload_mode");
        }
        // Any reload mode other than SHELL gives false; only a missing mode throws.
        return m == GunReloadMode.SHELL;
    }
    /**
     * The result depends only on the behavior, which the constructor guarantees is non-null, so
     * this never throws.
     */
    public boolean isRpgHeld() { return behavior == GunBehavior.RPG; }

    /**
     * 是否为狙击枪风格（对应 guns.yml 的 {@code is_sniper}）。
     */
    public boolean isSniperStyle() {
        Boolean v = catalogDef.getSniper();
        if (v == null) {
            throw catalogFieldMissing("is_sniper");
        }
        return v;
    }

    /**
     * UI 展示用名称；未配置或为空时抛出异常。
     */
    public String getDisplayNameForUi() {
        String dn = catalogDef.getDisplayName();
        // A name made only of whitespace counts as missing, but a valid name is returned
        // untrimmed.
        if (dn == null || dn.trim().isEmpty()) {
            throw catalogFieldMissing("display_name / name");
        }
        return dn;
    }
}
