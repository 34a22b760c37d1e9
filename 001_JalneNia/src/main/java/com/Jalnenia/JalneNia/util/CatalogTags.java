/*
 * Writes plugin identifiers into an item's persistent data container, using the keys built by
 * GunKeys, so that guns, ammo, grenades and attachments can be recognised later; it also derives a
 * custom model data number from a gun id. Every writer lowercases its value with Locale.ROOT, so
 * ids or enum names that differ only in case produce the same tag. The writers change only the
 * given ItemMeta, and the caller must set that meta back on the ItemStack for the tags to be kept.
 */
package com.Jalnenia.JalneNia.util;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.enums.AttachmentType;
import com.Jalnenia.JalneNia.enums.GrenadeType;

import java.util.Locale;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * 将目录定义写入物品 PDC 的辅助类。
 */
public final class CatalogTags {

    /**
     * Values stored under the item-kind key. Only grenades and attachments get a kind tag here;
     * guns and ammo are written under their own id keys alone.
     */
    public static final String ITEM_KIND_GRENADE = "grenade";
    public static final String ITEM_KIND_ATTACHMENT = "attachment";

    private CatalogTags() {
    }

    /**
     * 写入枪械目录 ID（统一转为小写）。
     */
    public static void applyGun(ItemMeta meta, JalneNia plugin, String catalogId) {
        if (meta == null || catalogId == null || catalogId.isEmpty()) {
            return;
        }
        meta.getPersistentDataContainer().set(GunKeys.gunCatalogId(plugin), PersistentDataType.STRING,
                catalogId.toLowerCase(Locale.ROOT));
    }

    /**
     * 为给定枪械目录 ID 生成稳定的 custom model data。
     */
    public static int gunCustomModelData(String catalogId) {
        if (catalogId == null || catalogId.isEmpty()) {
            return 1000;
        }
        // Lowercasing first makes "AK" and "ak" give the same number. For example, a hash of 12345
        // gives 1000 + 12345 % 9000 = 4345.
        return 1000 + Math.abs(catalogId.toLowerCase(Locale.ROOT).hashCode()) % 9000;
    }

    /**
     * 写入弹药类型 ID（枚举名小写）。
     */
    public static void applyAmmo(ItemMeta meta, JalneNia plugin, AmmoType ammoType) {
        if (meta == null || ammoType == null) {
            return;
        }
        meta.getPersistentDataContainer().set(GunKeys.ammoTypeId(plugin), PersistentDataType.STRING,
                ammoType.name().toLowerCase(Locale.ROOT));
    }

    /**
     * 写入投掷物类型。
     */
    public static void applyGrenade(ItemMeta meta, JalneNia plugin, GrenadeType grenadeType) {
        if (meta == null || grenadeType == null) {
            return;
        }
        meta.getPersistentDataContainer().set(GunKeys.pluginItemKind(plugin), PersistentDataType.STRING, ITEM_KIND_GRENADE);
        meta.getPersistentDataContainer().set(GunKeys.grenadeTypeId(plugin), PersistentDataType.STRING,
                grenadeType.name().toLowerCase(Locale.ROOT));
    }

    /**
     * 写入配件类型。
     */
    public static void applyAttachment(ItemMeta meta, JalneNia plugin, AttachmentType attachmentType) {
        if (meta == null || attachmentType == null) {
            return;
        }
        meta.getPersistentDataContainer().set(GunKeys.pluginItemKind(plugin), PersistentDataType.STRING, ITEM_KIND_ATTACHMENT);
        meta.getPersistentDataContainer().set(GunKeys.attachmentTypeId(plugin), PersistentDataType.STRING,
                attachmentType.name().toLowerCase(Locale.ROOT));
    }
}
