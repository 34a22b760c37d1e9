/*
 * Counts, removes and hands out ammunition stacks in a player's inventory, and maps item stacks to
 * ammunition types. Stacks are matched in stackMatchesAmmo: the material must equal the type's
 * material, and a plugin ammo tag, when present and non-empty, must name that same type, while
 * untagged stacks of the material also count. getAmmoCount, hasEnoughAmmo, getMaxReloadAmount and
 * consumeAmmo all rely on that match, and giveAmmo writes the tag through CatalogTags so the
 * stacks it creates pass it.
 */
package com.Jalnenia.JalneNia.managers;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.util.CatalogTags;
import com.Jalnenia.JalneNia.util.GunKeys;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class AmmoManager {

    public int getAmmoCount(Player player, AmmoType ammoType) {
        int count = 0;
        // Sums the amount of every matching stack in the inventory's contents array, so several
        // partial stacks add up to one total.
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && stackMatchesAmmo(item, ammoType)) {
                count += item.getAmount();
            }
        }
        return count;
    }

    /**
     * Walks slots in order, clearing whole stacks before shrinking one, and returns how much was
     * actually taken. Example: stacks of 10 and 5 with amount 12 clear the first (remaining 2) and
     * leave 3 in the second, returning 12; amount 20 clears both and returns 15.
     */
    public int consumeAmmo(Player player, AmmoType ammoType, int amount) {
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();

        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack item = contents[i];
            if (item != null && stackMatchesAmmo(item, ammoType)) {
                int itemAmount = item.getAmount();

                if (itemAmount <= remaining) {
                    remaining -= itemAmount;
                    contents[i] = null;
                } else {
                    item.setAmount(itemAmount - remaining);
                    remaining = 0;
                }
            }
        }

        // The array is written back so slots set to null at the earlier step become empty in the
        // real inventory.
        player.getInventory().setContents(contents);
        return amount - remaining;
    }

    public boolean hasEnoughAmmo(Player player, AmmoType ammoType, int amount) {
        return getAmmoCount(player, ammoType) >= amount;
    }

    /**
     * Example: magazine 30, current 12, 10 in inventory gives min(18, 10) = 10. A current count
     * above the magazine size gives a negative result.
     */
    public int getMaxReloadAmount(Player player, AmmoType ammoType, int currentAmmo, int magazineSize) {
        int neededAmmo = magazineSize - currentAmmo;
        int availableAmmo = getAmmoCount(player, ammoType);
        return Math.min(neededAmmo, availableAmmo);
    }

    public void giveAmmo(Player player, AmmoType ammoType, int amount) {
        ItemStack ammoItem = new ItemStack(ammoType.getMaterial(), amount);
        ItemMeta meta = ammoItem.getItemMeta();
        JalneNia plugin = JalneNia.getInstance();
        // Without plugin or meta the stack goes out untagged, which stackMatchesAmmo still accepts
        // by material.
        if (meta != null && plugin != null) {
            CatalogTags.applyAmmo(meta, plugin, ammoType);
            ammoItem.setItemMeta(meta);
        }
        player.getInventory().addItem(ammoItem);
    }

    /**
     * 物品是否为给定子弹槽位的有效弹药（有插件弹药标签时以类型为准，否则按材质）。
     */
    public static boolean stackMatchesAmmo(ItemStack item, AmmoType ammoType) {
        if (item == null || ammoType == null || item.getType() != ammoType.getMaterial()) {
            return false;
        }
        JalneNia plugin = JalneNia.getInstance();
        if (plugin == null) {
            // No plugin instance means no tag key can be built, so the material match alone
            // decides.
            return true;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return true;
        }
        String tagged = meta.getPersistentDataContainer().get(GunKeys.ammoTypeId(plugin), PersistentDataType.STRING);
        if (tagged == null || tagged.isEmpty()) {
            return true;
        }
        // The tag is compared to the enum name without regard to case.
        return ammoType.name().equalsIgnoreCase(tagged);
    }

    /**
     * 根据物品 NBT 和材质解析弹药类型；标签与材质不符或无效时按材质判断。
     */
    public static AmmoType resolveAmmoType(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        AmmoType byMaterial = AmmoType.getByMaterial(item.getType());
        JalneNia plugin = JalneNia.getInstance();
        if (plugin == null) {
            return byMaterial;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return byMaterial;
        }
        String id = meta.getPersistentDataContainer().get(GunKeys.ammoTypeId(plugin), PersistentDataType.STRING);
        if (id == null || id.isEmpty()) {
            return byMaterial;
        }
        try {
            // Upper-casing with Locale.ROOT keeps the enum lookup independent of the server's
            // locale.
            AmmoType tagged = AmmoType.valueOf(id.toUpperCase(Locale.ROOT));
            // A tag naming a type of another material is ignored and the material lookup wins,
            // which may be null for a non-ammo material.
            if (tagged.getMaterial() != item.getType()) {
                return byMaterial;
            }
            return tagged;
        } catch (IllegalArgumentException e) {
            // An unknown tag name falls back to the material lookup instead of failing.
            return byMaterial;
        }
    }

    public boolean isAmmo(Material material) {
        return AmmoType.isAmmo(material);
    }

    public AmmoType getAmmoTypeByMaterial(Material material) {
        return AmmoType.getByMaterial(material);
    }
}
