/*
 * Builds the namespaced keys under which the plugin stores item data, each scoped to the plugin's
 * namespace and created anew on each call. The key strings are what gets saved on items, so
 * changing one makes data already written under the old string unreadable through these methods.
 */
package com.Jalnenia.JalneNia.util;

import com.Jalnenia.JalneNia.JalneNia;

import org.bukkit.NamespacedKey;

/**
 * 插件 PersistentDataContainer 键工厂。
 */
public final class GunKeys {

    private GunKeys() {
    }

    public static NamespacedKey gunCatalogId(JalneNia plugin) {
        return new NamespacedKey(plugin, "gun_catalog_id");
    }

    public static NamespacedKey ammoTypeId(JalneNia plugin) {
        return new NamespacedKey(plugin, "ammo_type_id");
    }

    public static NamespacedKey grenadeTypeId(JalneNia plugin) {
        return new NamespacedKey(plugin, "grenade_type_id");
    }

    public static NamespacedKey attachmentTypeId(JalneNia plugin) {
        return new NamespacedKey(plugin, "attachment_type_id");
    }

    public static NamespacedKey pluginItemKind(JalneNia plugin) {
        return new NamespacedKey(plugin, "plugin_item_kind");
    }

    public static NamespacedKey semiAutoLastShotWallClockMs(JalneNia plugin) {
        return new NamespacedKey(plugin, "semi_auto_last_shot_ms");
    }
}
