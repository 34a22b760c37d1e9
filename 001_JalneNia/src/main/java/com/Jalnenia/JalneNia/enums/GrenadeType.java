/*
 * Defines the throwable grenades. Each constant carries fallback text, the item material that
 * identifies it, and a default radius, damage, minimum damage and duration. Text is localized
 * through the language manager under grenade.<name>. Damage, minimum damage and duration are read
 * through the config manager with the built-in value passed as the default, so server config can
 * override them, while radius is never read from config. getByMaterial and isGrenade map held
 * items back to a type, and the two sound getters supply throw and burst effects.
 */
package com.Jalnenia.JalneNia.enums;

import com.Jalnenia.JalneNia.JalneNia;

import org.bukkit.Material;
import org.bukkit.Sound;

public enum GrenadeType {
    /**
     * The arguments after the description are radius, damage, minDamage and duration. For
     * HIGH_EXPLOSIVE the duration 5.0 matches the five-second delay in its text, and T13's 0.0
     * matches its explode-on-landing text.
     */
    HIGH_EXPLOSIVE("高爆手雷", Material.SLIME_BALL, "投掷后5秒爆炸，对半径7格内的生物造成伤害", 7.0, 40.0, 2.0, 5.0),
    MOLOTOV("燃烧瓶", Material.FIRE_CHARGE, "在落点生成火焰，对接触的玩家造成持续伤害", 4.0, 4.0, 0.0, 15.0),
    SMOKE("烟雾弹", Material.EGG, "在落点生成烟雾，提供视觉掩护", 3.0, 0.0, 0.0, 30.0),
    T13("T13手雷", Material.MAGMA_CREAM, "着地后立即爆炸，中心伤害20，半径3", 3.0, 20.0, 0.0, 0.0);

    private final String displayName;
    private final Material material;
    private final String description;
    /**
     * Returned as is by getRadius, the only numeric stat with no config override.
     */
    private final double radius;
    private final double damage;
    private final double minDamage;
    private final double duration;

    GrenadeType(String displayName, Material material, String description, double radius, 
                double damage, double minDamage, double duration) {
        this.displayName = displayName;
        this.material = material;
        this.description = description;
        this.radius = radius;
        this.damage = damage;
        this.minDamage = minDamage;
        this.duration = duration;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * 获取本地化显示名称
     */
    public String getLocalizedDisplayName() {
        // The key comes from the lowercased constant name, for example
        // grenade.high_explosive.name. Any failure in the lookup is swallowed and displayName is
        // returned.
        try {
            JalneNia plugin = JalneNia.getInstance();
            if (plugin != null && plugin.getLanguageManager() != null) {
                return plugin.getLanguageManager().getMessage("grenade." + this.name().toLowerCase() + ".name");
            }
        } catch (Exception e) {
            // 如果获取失败，返回默认显示名称
        }
        return displayName;
    }

    public Material getMaterial() {
        return material;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 获取本地化描述
     */
    public String getLocalizedDescription() {
        try {
            JalneNia plugin = JalneNia.getInstance();
            if (plugin != null && plugin.getLanguageManager() != null) {
                return plugin.getLanguageManager().getMessage("grenade." + this.name().toLowerCase() + ".description");
            }
        } catch (Exception e) {
            // 如果获取失败，返回默认描述
        }
        return description;
    }

    public double getRadius() {
        return radius;
    }

    public double getDamage() {
        // 从配置文件获取自定义伤害值，如果没有配置则使用默认值
        try {
            // The built-in damage is passed in as the default, so an unconfigured entry yields,
            // for example, 40.0 for HIGH_EXPLOSIVE. An exception or a missing manager also falls
            // back to that value.
            JalneNia plugin = JalneNia.getInstance();
            if (plugin != null && plugin.getConfigManager() != null) {
                // 获取自定义伤害值，如果配置文件中没有设置则使用默认值
                // Whatever the config returns is used as is, with no range check here.
                return plugin.getConfigManager().getGrenadeDamage(this, damage);
            }
        } catch (Exception e) {
            // 如果获取失败，使用默认值
        }
        return damage;
    }

    public double getMinDamage() {
        // 从配置文件获取自定义最小伤害值，如果没有配置则使用默认值
        try {
            JalneNia plugin = JalneNia.getInstance();
            if (plugin != null && plugin.getConfigManager() != null) {
                // 获取自定义最小伤害值，如果配置文件中没有设置则使用默认值
                return plugin.getConfigManager().getGrenadeMinDamage(this, minDamage);
            }
        } catch (Exception e) {
            // 如果获取失败，使用默认值
        }
        return minDamage;
    }

    public double getDuration() {
        // 从配置文件获取自定义持续时间，如果没有配置则使用默认值
        try {
            // Follows the same pattern as getDamage; SMOKE defaults to 30.0 and MOLOTOV to 15.0.
            JalneNia plugin = JalneNia.getInstance();
            if (plugin != null && plugin.getConfigManager() != null) {
                // 获取自定义持续时间，如果配置文件中没有设置则使用默认值
                return plugin.getConfigManager().getGrenadeDuration(this, duration);
            }
        } catch (Exception e) {
            // 如果获取失败，使用默认值
        }
        return duration;
    }

    /**
     * The four materials are distinct, so the first match is the only one. Null means the material
     * is not a grenade.
     */
    public static GrenadeType getByMaterial(Material material) {
        for (GrenadeType grenadeType : values()) {
            if (grenadeType.getMaterial() == material) {
                return grenadeType;
            }
        }
        return null;
    }

    public static boolean isGrenade(Material material) {
        return getByMaterial(material) != null;
    }

    public Sound getThrowSound() {
        // 所有手雷类型目前使用相同的投掷音效
        switch (this) {
            case HIGH_EXPLOSIVE:
                return Sound.ENTITY_SNOWBALL_THROW; // 投掷音效
            case MOLOTOV:
                return Sound.ENTITY_SNOWBALL_THROW; // 燃烧瓶投掷
            case SMOKE:
                return Sound.ENTITY_SNOWBALL_THROW; // 烟雾弹投掷
            case T13:
                return Sound.ENTITY_SNOWBALL_THROW; // T13手雷投掷
            default:
                return Sound.ENTITY_SNOWBALL_THROW; // 默认投掷音效
        }
    }

    public Sound getExplosionSound() {
        // 为不同手雷类型返回不同的爆炸音效
        switch (this) {
            case HIGH_EXPLOSIVE:
                return Sound.ENTITY_GENERIC_EXPLODE; // 高爆手雷爆炸
            case MOLOTOV:
                return Sound.BLOCK_GLASS_BREAK; // 燃烧瓶破碎
            case SMOKE:
                return Sound.ENTITY_SNOWBALL_THROW; // 烟雾弹释放声音
            case T13:
                return Sound.ENTITY_GENERIC_EXPLODE; // T13手雷爆炸
            default:
                return Sound.ENTITY_GENERIC_EXPLODE; // 默认爆炸音效
        }
    }
}
