/*
 * Defines the ammunition calibres as fixed items. Each constant pairs a fallback display name and
 * description with the Bukkit material that stands for it. Text lookups first ask the plugin's
 * language manager and fall back to the built-in strings. getByMaterial maps an item's material
 * back to its calibre, and isAmmo reduces that lookup to a yes or no.
 */
package com.Jalnenia.JalneNia.enums;

import com.Jalnenia.JalneNia.JalneNia;

import org.bukkit.Material;

public enum AmmoType {
    AMMO_9MM("9mm弹药", Material.WHITE_DYE, "适用于CZ75, P250, PP19, Vector"),
    AMMO_762("7.62mm弹药", Material.LIGHT_GRAY_DYE, "适用于98K, AK74, SKS, MK14"),
    AMMO_556("5.56mm弹药", Material.GRAY_DYE, "适用于内格夫, AUG, HK416"),
    AMMO_12("12mm弹药", Material.BRICK, "适用于S686, AA12"),
    AMMO_50(".50mm弹药", Material.BLAZE_POWDER, "适用于沙漠之鹰, AWM"),
    AMMO_45(".45口径弹药", Material.NETHER_BRICK, "适用于USP"),
    AMMO_ROCKET("炮弹", Material.FIREWORK_STAR, "适用于RPG火箭筒");

    private final String displayName;
    private final Material material;
    private final String description;

    AmmoType(String displayName, Material material, String description) {
        this.displayName = displayName;
        this.material = material;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The key is built from the lowercased constant name, so AMMO_9MM gives ammo.ammo_9mm.name. A
     * missing plugin or manager, or any exception thrown by the lookup, yields displayName
     * instead.
     */
    public String getLocalizedDisplayName() {
        try {
            JalneNia plugin = JalneNia.getInstance();
            if (plugin != null && plugin.getLanguageManager() != null) {
                return plugin.getLanguageManager().getMessage("ammo." + this.name().toLowerCase() + ".name");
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

    public String getLocalizedDescription() {
        try {
            JalneNia plugin = JalneNia.getInstance();
            if (plugin != null && plugin.getLanguageManager() != null) {
                return plugin.getLanguageManager().getMessage("ammo." + this.name().toLowerCase() + ".description");
            }
        } catch (Exception e) {
            // 如果获取失败，返回默认描述
        }
        return description;
    }

    /**
     * This is a linear scan over the constants. The seven materials are all distinct, so at most
     * one constant matches, and null means the material is not ammo.
     */
    public static AmmoType getByMaterial(Material material) {
        for (AmmoType ammoType : values()) {
            if (ammoType.getMaterial() == material) {
                return ammoType;
            }
        }
        return null;
    }

    public static boolean isAmmo(Material material) {
        return getByMaterial(material) != null;
    }
}
