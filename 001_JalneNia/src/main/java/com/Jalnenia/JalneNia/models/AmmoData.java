/*
 * Stores each gun's current magazine count as an integer in the item's persistent data container,
 * and keeps an in-memory table of older counts from ammo.yml keyed by an ID read from item lore.
 * Reads prefer the PDC value. When that is absent, a legacy table entry is copied onto the held
 * item and removed from the table; when neither exists the gun reads as full. Every count is
 * clamped to the magazine size after modification bonuses. loadAmmoData must fill the table before
 * migration, and saveAmmoData writes whatever is left or deletes the file once the table is empty.
 */
package com.Jalnenia.JalneNia.models;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.guns.GunItemResolver;
import com.Jalnenia.JalneNia.guns.GunResolveResult;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class AmmoData {
    private final JalneNia plugin;
    /**
     * Legacy counts keyed by lore item id; entries are removed as they move onto items, so its
     * size is the number still pending.
     */
    private final Map<String, Integer> legacyAmmoByItemId;
    /**
     * Plugin-namespaced PDC key under which the magazine count is stored as INTEGER.
     */
    private final NamespacedKey magazineAmmoKey;

    public AmmoData(JalneNia plugin) {
        this.plugin = plugin;
        this.legacyAmmoByItemId = new HashMap<>();
        this.magazineAmmoKey = new NamespacedKey(plugin, "magazine_ammo");
    }

    /**
     * Returns the text after "ID: " in the first lore line containing it, e.g. "Gun ID: 42" yields
     * "42"; null when there is no meta, no lore or no such line.
     */
    private String getItemId(ItemStack item) {
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasLore()) {
            return null;
        }

        List<String> lore = item.getItemMeta().getLore();
        if (lore == null || lore.isEmpty()) {
            return null;
        }

        for (String line : lore) {
            if (line.contains("ID: ")) {
                return line.substring(line.indexOf("ID: ") + 4);
            }
        }

        return null;
    }

    /**
     * Limits ammo to the range 0..modifiedMagazineSize, e.g. with size 30, -1 gives 0 and 45 gives
     * 30; a negative size always gives 0.
     */
    private int clampMagazine(int ammo, int modifiedMagazineSize) {
        return Math.max(0, Math.min(ammo, modifiedMagazineSize));
    }

    /**
     * 将旧版 ammo.yml 中按 ID 存的弹药写进枪的 PDC，并从内存中移除该 ID。
     */
    private ItemStack migrateSingleStack(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return stack;
        }

        // Only items whose material maps to a gun definition with a behavior are migrated;
        // everything else is returned as the same object.
        GunDefinition gunDef = plugin.getConfigManager().getGunDefinitionByMaterial(stack.getType());
        if (gunDef == null || gunDef.getBehavior() == null) {
            return stack;
        }

        String itemId = getItemId(stack);
        if (itemId == null) {
            return stack;
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            // An item that already carries a PDC count keeps it, and any legacy entry for its id
            // is discarded instead of overwriting the newer value.
            if (pdc.has(magazineAmmoKey, PersistentDataType.INTEGER)) {
                if (legacyAmmoByItemId.containsKey(itemId)) {
                    legacyAmmoByItemId.remove(itemId);
                }
                return stack;
            }
        }

        if (!legacyAmmoByItemId.containsKey(itemId)) {
            return stack;
        }

        // Removing before writing means a legacy count is applied to at most one stack, even if
        // several items share the same lore id.
        int storedAmmo = legacyAmmoByItemId.remove(itemId);
        int modifiedMagazineSize = getModifiedMagazineSize(stack, gunDef.getMagazine());
        int clamped = clampMagazine(storedAmmo, modifiedMagazineSize);

        // A changed clone is returned so the caller can detect the change by reference and write
        // it back into the slot.
        ItemStack updated = stack.clone();
        ItemMeta newMeta = updated.getItemMeta();
        if (newMeta == null) {
            return stack;
        }
        newMeta.getPersistentDataContainer().set(magazineAmmoKey, PersistentDataType.INTEGER, clamped);
        updated.setItemMeta(newMeta);
        return updated;
    }

    private void migrateInventorySlots(Inventory inventory) {
        if (inventory == null) {
            return;
        }
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            ItemStack migrated = migrateSingleStack(stack);
            // migrateSingleStack returns the same object when nothing changed, so only migrated
            // slots are rewritten.
            if (migrated != stack) {
                inventory.setItem(i, migrated);
            }
        }
    }

    /**
     * 将旧版 ammo.yml 中按 ID 存的弹药迁移到枪 PDC（主背包与末影箱）。
     */
    public void migrateLegacyAmmoForPlayer(Player player) {
        // Only these two inventories are scanned; entries for items kept elsewhere stay in the
        // table and are still written by saveAmmoData.
        migrateInventorySlots(player.getInventory());
        migrateInventorySlots(player.getEnderChest());
    }

    /**
     * 遍历当前在线玩家并迁移旧版 ID 弹药，随后写盘
     *（旧弹药表为空时 ammo.yml 将被删除）。
     */
    public void migrateLegacyAmmoFromOnlinePlayers() {
        // Saving still runs when nothing is pending, so a leftover ammo.yml gets deleted.
        if (legacyAmmoByItemId.isEmpty()) {
            saveAmmoData();
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            migrateLegacyAmmoForPlayer(player);
        }
        // Persists the entries that found no matching item, for example guns held by players who
        // are offline.
        saveAmmoData();
    }

    /**
     * Writes a chosen count onto the main-hand item only when it resolves to the same catalog id
     * as resolved; otherwise nothing changes. The count is clamped again against the held item's
     * own modified size.
     */
    private void writeMagazineToHand(Player player, GunResolveResult resolved, int ammo) {
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        if (gunItem == null || gunItem.getType().isAir()) {
            return;
        }
        GunResolveResult held = GunItemResolver.resolve(plugin, gunItem);
        if (held == null || !held.getCatalogId().equals(resolved.getCatalogId())) {
            return;
        }

        int modifiedMagazineSize = getModifiedMagazineSize(gunItem, resolved.getMagazineSize());
        int clamped = clampMagazine(ammo, modifiedMagazineSize);

        String itemId = getItemId(gunItem);
        // The PDC value now supersedes any legacy entry for this item, and ammo.yml is rewritten
        // only when an entry was actually removed.
        boolean legacyTouched = itemId != null && legacyAmmoByItemId.remove(itemId) != null;

        ItemStack updated = gunItem.clone();
        ItemMeta meta = updated.getItemMeta();
        if (meta == null) {
            return;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(magazineAmmoKey, PersistentDataType.INTEGER, clamped);
        updated.setItemMeta(meta);
        player.getInventory().setItemInMainHand(updated);

        if (legacyTouched) {
            saveAmmoData();
        }
    }
    
    /**
     * 获取玩家手中枪械的当前弹匣弹药数量
     * @param player 玩家
     * @param resolved 解析后的枪械
     * @return 弹匣弹药数量
     */
    public int getAmmo(Player player, GunResolveResult resolved) {
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        int modifiedMagazineSize = getModifiedMagazineSize(gunItem, resolved.getMagazineSize());

        if (gunItem == null || gunItem.getType().isAir()) {
            return 0;
        }

        GunResolveResult held = GunItemResolver.resolve(plugin, gunItem);
        if (held == null || !held.getCatalogId().equals(resolved.getCatalogId())) {
            return 0;
        }

        // Stored counts are clamped on read too, so a smaller magazine bonus lowers the reported
        // count without rewriting the item.
        ItemMeta meta = gunItem.getItemMeta();
        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            if (pdc.has(magazineAmmoKey, PersistentDataType.INTEGER)) {
                int storedAmmo = pdc.get(magazineAmmoKey, PersistentDataType.INTEGER);
                return clampMagazine(storedAmmo, modifiedMagazineSize);
            }
        }

        // Legacy fallback: the clamped value is written onto the item and the table entry dropped,
        // so later reads take the PDC path.
        String itemId = getItemId(gunItem);
        if (itemId != null && legacyAmmoByItemId.containsKey(itemId)) {
            int storedAmmo = legacyAmmoByItemId.get(itemId);
            int clamped = clampMagazine(storedAmmo, modifiedMagazineSize);
            writeMagazineToHand(player, resolved, clamped);
            return clamped;
        }

        // A gun with no recorded count reads as a full magazine, e.g. base 30 with a 0.2 bonus
        // gives 36.
        return modifiedMagazineSize;
    }

    /**
     * Clamps to the modified size before writing, e.g. 40 on a 36-round magazine stores 36 and -1
     * stores 0; writeMagazineToHand repeats the catalog check.
     */
    public void setAmmo(Player player, GunResolveResult resolved, int ammo) {
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        if (gunItem == null || gunItem.getType().isAir()) {
            return;
        }

        int modifiedMagazineSize = getModifiedMagazineSize(gunItem, resolved.getMagazineSize());
        int clamped = clampMagazine(ammo, modifiedMagazineSize);
        writeMagazineToHand(player, resolved, clamped);
    }
    
    /**
     * Multiplies the base by 1 plus the summed magazine bonus and truncates toward zero, e.g. base
     * 30 with bonus 0.25 gives (int) 37.5 = 37; without a modification the base is returned as is.
     */
    public int getModifiedMagazineSize(ItemStack gunItem, int baseMagazineSize) {
        GunModification modification = plugin.getModificationManager().getGunModification(gunItem);
        if (modification != null) {
            double bonus = modification.getTotalMagazineBonus();
            return (int) (baseMagazineSize * (1.0 + bonus));
        }
        return baseMagazineSize;
    }
    
    public boolean hasAmmo(Player player, GunResolveResult resolved) {
        return getAmmo(player, resolved) > 0;
    }
    
    /**
     * Reads and writes back one less; at 0 the clamp stores 0 again, so the count never goes
     * negative. A gun with no record starts from full, so its first shot stores size minus one.
     */
    public void consumeAmmo(Player player, GunResolveResult resolved) {
        int currentAmmo = getAmmo(player, resolved);
        setAmmo(player, resolved, currentAmmo - 1);
    }
    
    /**
     * Fills to the held item's modified size; the write is still ignored if the hand holds a gun
     * of another catalog id.
     */
    public void reload(Player player, GunResolveResult resolved) {
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        int modifiedMagazineSize = getModifiedMagazineSize(gunItem, resolved.getMagazineSize());
        writeMagazineToHand(player, resolved, modifiedMagazineSize);
    }
    
    /**
     * 增加玩家手中枪械的弹药数量（用于补给功能）
     * @param player 玩家
     * @param resolved 解析后的枪械
     * @param amount 要增加的弹药数量
     */
    public void addAmmo(Player player, GunResolveResult resolved, int amount) {
        // Anything above the magazine is dropped by the clamp in setAmmo, e.g. 30 of 36 plus 10
        // stores 36.
        int currentAmmo = getAmmo(player, resolved);
        setAmmo(player, resolved, currentAmmo + amount);
    }
    
    public void removePlayer(Player player) {
        // 现在弹药数据存储在NBT中，不需要额外清理
    }
    
    public void clearAll() {
        // 只清空旧版弹药缓存，弹药现在存储在NBT中
        legacyAmmoByItemId.clear();
    }
    
    // 兼容性方法：支持通过Material获取弹药
    public int getAmmo(Player player, Material material) {
        GunResolveResult held = GunItemResolver.resolve(plugin, player.getInventory().getItemInMainHand());
        // Compares the resolved effective material, not the item's raw type, against the requested
        // one; a mismatch reads as 0.
        if (held == null || held.getEffectiveMaterial() != material) {
            return 0;
        }
        return getAmmo(player, held);
    }
    
    // 兼容性方法：支持通过Material设置弹药
    public void setAmmo(Player player, Material material, int ammo) {
        GunResolveResult held = GunItemResolver.resolve(plugin, player.getInventory().getItemInMainHand());
        if (held == null || held.getEffectiveMaterial() != material) {
            return;
        }
        setAmmo(player, held, ammo);
    }
    
    // 兼容性方法：支持通过Material检查弹药
    public boolean hasAmmo(Player player, Material material) {
        return getAmmo(player, material) > 0;
    }
    
    // 兼容性方法：支持通过Material消耗弹药
    public void consumeAmmo(Player player, Material material) {
        GunResolveResult held = GunItemResolver.resolve(plugin, player.getInventory().getItemInMainHand());
        if (held == null || held.getEffectiveMaterial() != material) {
            return;
        }
        consumeAmmo(player, held);
    }
    
    // 兼容性方法：支持通过Material补充弹药
    public void reload(Player player, Material material, int magazineSize) {
        GunResolveResult held = GunItemResolver.resolve(plugin, player.getInventory().getItemInMainHand());
        if (held == null || held.getEffectiveMaterial() != material) {
            return;
        }
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        // Unlike the resolved-gun reload, the base size comes from the caller's magazineSize, and
        // the held item's bonus is then applied.
        int modifiedMagazineSize = getModifiedMagazineSize(gunItem, magazineSize);
        writeMagazineToHand(player, held, modifiedMagazineSize);
    }
    
    // 兼容性方法：支持通过Material增加弹药
    public void addAmmo(Player player, Material material, int amount) {
        GunResolveResult held = GunItemResolver.resolve(plugin, player.getInventory().getItemInMainHand());
        if (held == null || held.getEffectiveMaterial() != material) {
            return;
        }
        addAmmo(player, held, amount);
    }
    
    
    /**
     * Rewrites ammo.yml in full from the table under ammo.<itemId>, or deletes it when the table
     * is empty; errors are logged, not thrown.
     */
    public void saveAmmoData() {
        try {
            File ammoFile = new File(plugin.getDataFolder(), "ammo.yml");

            if (legacyAmmoByItemId.isEmpty()) {
                if (ammoFile.exists()) {
                    ammoFile.delete();
                }
                if (plugin.getConfigManager().isDebugMode()) {
                    plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.ammo_data_saved"));
                }
                return;
            }

            if (!ammoFile.exists()) {
                ammoFile.getParentFile().mkdirs();
                ammoFile.createNewFile();
            }
            
            // A fresh configuration means ids removed from the table also disappear from the file.
            YamlConfiguration config = new YamlConfiguration();

            for (Map.Entry<String, Integer> entry : legacyAmmoByItemId.entrySet()) {
                String itemId = entry.getKey();
                int ammo = entry.getValue();
                config.set("ammo." + itemId, ammo);
            }

            config.save(ammoFile);
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.ammo_data_saved"));
            }
        } catch (Exception e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.getLogger().severe(plugin.getLanguageManager().getMessage("debug.save_ammo_data_error", placeholders));
            e.printStackTrace();
        }
    }
    
    /**
     * Replaces the table with the ammo section of ammo.yml; a missing file only logs. The table is
     * cleared after parsing succeeds, so a load error keeps the previous contents.
     */
    public void loadAmmoData() {
        try {
            File ammoFile = new File(plugin.getDataFolder(), "ammo.yml");
            if (!ammoFile.exists()) {
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.ammo_file_not_exists"));
                return;
            }
            
            YamlConfiguration config = new YamlConfiguration();
            config.load(ammoFile);
            
            // 清空现有数据
            legacyAmmoByItemId.clear();

            if (config.contains("ammo")) {
                ConfigurationSection ammoSection = config.getConfigurationSection("ammo");
                for (String itemId : ammoSection.getKeys(false)) {
                    try {
                        // Bukkit's getInt yields 0 for a value that is not a number rather than
                        // throwing.
                        int ammo = ammoSection.getInt(itemId);
                        legacyAmmoByItemId.put(itemId, ammo);

                    } catch (Exception e) {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("itemId", itemId);
                        placeholders.put("error", e.getMessage());
                        plugin.getLogger().warning(plugin.getLanguageManager().getMessage("plugin.startup.ammo_load_error", placeholders));
                    }
                }
            }

            Map<String, String> placeholders = new HashMap<>();
            // The logged count is the number of legacy entries still awaiting migration.
            placeholders.put("count", String.valueOf(legacyAmmoByItemId.size()));
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("plugin.startup.ammo_loaded", placeholders));
        } catch (Exception e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.getLogger().severe(plugin.getLanguageManager().getMessage("plugin.startup.ammo_load_severe_error", placeholders));
            e.printStackTrace();
        }
    }
}
