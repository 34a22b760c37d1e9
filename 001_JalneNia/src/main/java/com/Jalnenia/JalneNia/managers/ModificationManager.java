/*
 * Keeps track of which attachments are installed on each gun by storing them on the gun item
 * itself, as an encoded string in the item's persistent data container. A map loaded from
 * modifications.yml serves only as a fallback for guns that have not been migrated yet. Install
 * and uninstall read the gun's modification and move attachment items between the inventory and
 * the gun. They then write the updated stack back into the main hand and save the legacy file. A
 * legacy entry is dropped whenever its gun is written or migrated, and saving deletes the file
 * once the map is empty. loadModifications must run before any migration or fallback lookup can
 * find legacy data.
 */
package com.Jalnenia.JalneNia.managers;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.enums.AttachmentSlot;
import com.Jalnenia.JalneNia.enums.AttachmentType;
import com.Jalnenia.JalneNia.enums.GunBehavior;
import com.Jalnenia.JalneNia.enums.GunCategory;
import com.Jalnenia.JalneNia.guns.GunItemResolver;
import com.Jalnenia.JalneNia.guns.GunResolveResult;
import com.Jalnenia.JalneNia.models.GunModification;
import com.Jalnenia.JalneNia.util.CatalogTags;
import com.Jalnenia.JalneNia.util.GunKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds the plugin handle, the legacy map and the data-container key. The legacy map is the only
 * mutable state shared between calls.
 */
public class ModificationManager {
    
    private final JalneNia plugin;
    /** 仅用于从旧版 modifications.yml 迁移，非权威数据 */
    private final Map<String, GunModification> legacyModificationsByItemId;
    /**
     * The value stored under this key is the string built by encodeAttachments. When no
     * attachments are installed the key is absent rather than empty.
     */
    private final NamespacedKey attachmentsKey;
    
    public ModificationManager(JalneNia plugin) {
        this.plugin = plugin;
        this.legacyModificationsByItemId = new HashMap<>();
        this.attachmentsKey = new NamespacedKey(plugin, "gun_mod_attachments");
    }
    
    /**
     * Returns the text after the first occurrence of "ID: " in the first lore line that contains
     * it. For example, "Serial ID: 42" gives "42". Any text before the marker is ignored. The
     * result is null when there is no meta, no lore, or no matching line.
     */
    public String getItemId(ItemStack item) {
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
    
    /** 格式：SLOT:TYPE，多个以 | 分隔 */
    private String encodeAttachments(GunModification modification) {
        if (modification == null || !modification.hasAnyAttachment()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<AttachmentSlot, AttachmentType> e : modification.getAllInstalledAttachments().entrySet()) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(e.getKey().name()).append(':').append(e.getValue().name());
        }
        return sb.toString();
    }

    /**
     * Splits on '|', then splits each part at its first ':'. Parts without a colon are skipped
     * silently. Unknown enum names are logged and skipped. If a slot repeats, the last one wins.
     * Null or empty input yields a modification with no attachments. A null item ID becomes "".
     */
    private GunModification decodeAttachments(String encoded, String itemId, Material gunMaterial) {
        Map<AttachmentSlot, AttachmentType> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String part : encoded.split("\\|")) {
                String[] kv = part.split(":", 2);
                if (kv.length != 2) {
                    continue;
                }
                try {
                    AttachmentSlot slot = AttachmentSlot.valueOf(kv[0]);
                    AttachmentType type = AttachmentType.valueOf(kv[1]);
                    map.put(slot, type);
                } catch (IllegalArgumentException ex) {
                    plugin.getLogger().warning("[JalneNia] skip invalid mod fragment: " + part);
                }
            }
        }
        return new GunModification(itemId != null ? itemId : "", gunMaterial, map);
    }

    /**
     * Works on a clone, so the caller's stack is never mutated. The original is returned unchanged
     * for air or missing meta. An empty encoding removes the key, so a gun with no attachments
     * carries no tag.
     */
    public ItemStack applyModificationToStack(ItemStack stack, GunModification modification) {
        if (stack == null || stack.getType().isAir()) {
            return stack;
        }
        ItemStack updated = stack.clone();
        ItemMeta meta = updated.getItemMeta();
        if (meta == null) {
            return stack;
        }
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String enc = encodeAttachments(modification);
        if (enc.isEmpty()) {
            pdc.remove(attachmentsKey);
        } else {
            pdc.set(attachmentsKey, PersistentDataType.STRING, enc);
        }
        updated.setItemMeta(meta);
        return updated;
    }

    /**
     * Assumes the gun being modified is the main-hand item. After the stack carries the data, the
     * matching legacy entry is dropped. The file is rewritten only if an entry was actually
     * removed.
     */
    private void writeModificationToMainHand(Player player, GunModification modification) {
        ItemStack hand = player.getInventory().getItemInMainHand();
        ItemStack updated = applyModificationToStack(hand, modification);
        player.getInventory().setItemInMainHand(updated);
        String itemId = getItemId(updated);
        if (itemId != null && legacyModificationsByItemId.remove(itemId) != null) {
            saveModifications();
        }
    }

    /**
     * The data-container tag takes precedence over the legacy map, even when it decodes to no
     * attachments. The legacy fallback returns a new GunModification object rather than the stored
     * instance.
     */
    public GunModification getGunModification(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            if (pdc.has(attachmentsKey, PersistentDataType.STRING)) {
                String enc = pdc.get(attachmentsKey, PersistentDataType.STRING);
                String itemId = getItemId(item);
                return decodeAttachments(enc, itemId != null ? itemId : "", item.getType());
            }
        }
        String itemId = getItemId(item);
        if (itemId != null && legacyModificationsByItemId.containsKey(itemId)) {
            GunModification legacy = legacyModificationsByItemId.get(itemId);
            return new GunModification(legacy.getItemId(), legacy.getGunMaterial(), legacy.getAllInstalledAttachments());
        }
        return null;
    }

    /**
     * Reads the main-hand stack. It returns null when the stack has no modification and no lore
     * ID, which makes installAttachment fail for such items. A fresh modification is empty, so
     * writing it removes the key and clears any legacy entry; no tag is added.
     */
    public GunModification getOrCreateGunModification(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        GunModification existing = getGunModification(item);
        if (existing != null) {
            return existing;
        }
        String itemId = getItemId(item);
        if (itemId == null) {
            return null;
        }
        GunModification mod = new GunModification(itemId, item.getType());
        writeModificationToMainHand(player, mod);
        return mod;
    }

    /**
     * A gun is any non-air main-hand item that GunItemResolver can resolve.
     */
    public boolean isHoldingGun(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        return GunItemResolver.resolve(plugin, item) != null;
    }
    
    /**
     * Checks run in this order: the slot accepts the type, gunItem resolves to a gun, and the
     * attachment is compatible. Compatibility is judged on gunItem, while the modification is read
     * from and written to the main hand, so callers pass the main-hand stack. Returns false
     * without changing anything if any check fails.
     */
    public boolean installAttachment(Player player, ItemStack gunItem, AttachmentSlot slot, AttachmentType attachment) {
        if (!slot.canInstall(attachment)) {
            return false;
        }
        GunResolveResult gr = GunItemResolver.resolve(plugin, gunItem);
        if (gr == null) {
            return false;
        }
        if (!isAttachmentCompatible(gr, attachment)) {
            return false;
        }
        
        GunModification modification = getOrCreateGunModification(player);
        if (modification == null) {
            return false;
        }

        // The previous attachment goes back to the player before the new one replaces it, so
        // swapping never destroys an item.
        AttachmentType oldAttachment = modification.getInstalledAttachment(slot);
        if (oldAttachment != null) {
            giveAttachmentToPlayer(player, oldAttachment);
        }

        modification.installAttachment(slot, attachment);
        // Takes one item of the installed type from the inventory. The updated gun is written to
        // the main hand only after this step.
        removeAttachmentFromInventory(player, attachment);
        writeModificationToMainHand(player, modification);
        saveModifications();
        return true;
    }
    
    /**
     * Reads the modification from gunItem but writes the result to the main hand. Returns false
     * when the gun has no modification data or the slot is empty.
     */
    public boolean uninstallAttachment(Player player, ItemStack gunItem, AttachmentSlot slot) {
        GunModification modification = getGunModification(gunItem);
        if (modification == null) {
            return false;
        }
        
        AttachmentType attachment = modification.getInstalledAttachment(slot);
        if (attachment == null) {
            return false;
        }

        modification.uninstallAttachment(slot);
        giveAttachmentToPlayer(player, attachment);
        writeModificationToMainHand(player, modification);
        saveModifications();
        return true;
    }
    
    /**
     * If the catalog definition declares a whitelist, that list alone decides. An empty whitelist
     * rejects every attachment. Keys are lowercased before matching, so whitelist entries must be
     * lowercase to match.
     */
    private boolean isAttachmentCompatible(GunResolveResult gun, AttachmentType attachment) {
        GunDefinition def = gun.getCatalogDef();
        if (def != null && def.hasAttachmentWhitelist()) {
            List<String> w = def.getAttachmentWhitelist();
            if (w.isEmpty()) {
                return false;
            }
            return w.contains(attachment.getKey().toLowerCase(Locale.ROOT));
        }
        return isAttachmentCompatibleDefault(gun, attachment);
    }

    /**
     * Rules are tried in a fixed order: cheek pads, then DMR-like guns, then the magazine
     * exception, then the per-category switch. For example, catalog id "aa12" with a
     * rifle-category attachment whose key contains "mag" returns true here. Without this rule it
     * would reach the switch and need a shotgun attachment if its category is SHOTGUN.
     */
    private boolean isAttachmentCompatibleDefault(GunResolveResult gun, AttachmentType attachment) {
        GunBehavior behavior = gun.getBehavior();
        GunCategory cat = behavior.toGunCategory();
        String catalogId = gun.getCatalogId().toLowerCase(Locale.ROOT);
        AttachmentType.AttachmentCategory attachmentCategory = attachment.getCategory();
        String attachmentKey = attachment.getKey().toLowerCase(Locale.ROOT);

        // Matches any key containing "cheek_pad", whatever the attachment's category. This branch
        // always returns, so later rules never see cheek pads.
        if (attachmentKey.contains("cheek_pad")) {
            return cat == GunCategory.SHOTGUN || cat == GunCategory.SNIPER || cat == GunCategory.DMR;
        }

        // "mk14" and "sks" are treated as DMRs by catalog id whatever their behavior. Because this
        // returns, such guns never reach the switch.
        if (behavior == GunBehavior.DMR || "mk14".equals(catalogId) || "sks".equals(catalogId)) {
            return attachmentCategory == AttachmentType.AttachmentCategory.RIFLE_ATTACHMENT
                    || attachmentCategory == AttachmentType.AttachmentCategory.SNIPER_ATTACHMENT;
        }

        // This rule can only allow an attachment. Anything that does not match falls through to
        // the category switch.
        if ((behavior == GunBehavior.LMG || "negev".equals(catalogId) || "aa12".equals(catalogId))
                && attachmentKey.contains("mag")
                && attachmentCategory == AttachmentType.AttachmentCategory.RIFLE_ATTACHMENT) {
            return true;
        }

        // Any category not listed falls to default and accepts nothing.
        switch (cat) {
            case PISTOL:
                return attachmentCategory == AttachmentType.AttachmentCategory.PISTOL_ATTACHMENT;
            case RIFLE:
                return attachmentCategory == AttachmentType.AttachmentCategory.RIFLE_ATTACHMENT;
            case SHOTGUN:
                return attachmentCategory == AttachmentType.AttachmentCategory.SHOTGUN_ATTACHMENT;
            case SNIPER:
                return attachmentCategory == AttachmentType.AttachmentCategory.SNIPER_ATTACHMENT;
            case SMG:
                return attachmentCategory == AttachmentType.AttachmentCategory.SMG_ATTACHMENT;
            case LMG:
                return attachmentCategory == AttachmentType.AttachmentCategory.RIFLE_ATTACHMENT;
            case DMR:
                return attachmentCategory == AttachmentType.AttachmentCategory.RIFLE_ATTACHMENT
                        || attachmentCategory == AttachmentType.AttachmentCategory.SNIPER_ATTACHMENT;
            default:
                return false;
        }
    }
    
    /**
     * addItem returns the leftovers that did not fit. These are dropped at the player's location,
     * so a full inventory does not swallow the attachment.
     */
    private void giveAttachmentToPlayer(Player player, AttachmentType attachment) {
        ItemStack attachmentItem = buildAttachmentItemStack(attachment);
        HashMap<Integer, ItemStack> excess = player.getInventory().addItem(attachmentItem);
        if (!excess.isEmpty()) {
            for (ItemStack item : excess.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), item);
            }
        }
    }
    
    /**
     * Removes a single unit from the first matching slot in slot order, then stops. If no slot
     * matches, nothing changes.
     */
    private void removeAttachmentFromInventory(Player player, AttachmentType attachment) {
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            AttachmentType t = resolveAttachmentType(item);
            if (t == attachment) {
                if (item.getAmount() > 1) {
                    item.setAmount(item.getAmount() - 1);
                } else {
                    inv.setItem(i, null);
                }
                return;
            }
        }
    }
    
    /**
     * Custom model data is 2000 plus the enum ordinal, so ordinal 3 gives 2003. Reordering
     * AttachmentType changes the model data of newly built items.
     */
    public ItemStack buildAttachmentItemStack(AttachmentType attachment) {
        ItemStack item = new ItemStack(attachment.getMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(attachment.getLocalizedDisplayName());
            List<String> lore = new ArrayList<>();
            lore.add(attachment.getLocalizedDescription());
            meta.setLore(lore);

            meta.setCustomModelData(2000 + attachment.ordinal());

            // The tags are applied to meta before setItemMeta, so they are stored with the item.
            CatalogTags.applyAttachment(meta, plugin, attachment);
            item.setItemMeta(meta);
        }
        return item;
    }
    
    /**
     * Requires the kind tag "attachment" and a non-empty type id. The id is uppercased before
     * valueOf. The tagged type's material must equal the stack's material, otherwise the result is
     * null. Unknown ids also give null.
     */
    public AttachmentType resolveAttachmentType(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        String kind = meta.getPersistentDataContainer().get(GunKeys.pluginItemKind(plugin), PersistentDataType.STRING);
        if (!"attachment".equals(kind)) {
            return null;
        }
        String id = meta.getPersistentDataContainer().get(GunKeys.attachmentTypeId(plugin), PersistentDataType.STRING);
        if (id == null || id.isEmpty()) {
            return null;
        }
        try {
            AttachmentType tagged = AttachmentType.valueOf(id.toUpperCase(Locale.ROOT));
            if (tagged.getMaterial() != item.getType()) {
                return null;
            }
            return tagged;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    
    /**
     * Adds one entry per matching stack, so the same type appears once for each slot that holds
     * it. Order follows the inventory contents.
     */
    public List<AttachmentType> getAvailableAttachments(Player player, GunResolveResult gun, AttachmentSlot slot) {
        List<AttachmentType> available = new ArrayList<>();
        
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() != Material.AIR) {
                AttachmentType att = resolveAttachmentType(item);
                if (att != null && isAttachmentCompatible(gun, att)) {
                    if (slot.canInstall(att)) {
                        available.add(att);
                    }
                }
            }
        }
        
        return available;
    }

    /** 迁移背包/末影箱中与旧版 modifications 映射匹配的枪 */
    private void migrateInventorySlots(Inventory inventory) {
        if (inventory == null) {
            return;
        }
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            ItemStack migrated = migrateSingleStack(stack);
            if (migrated != stack) {
                inventory.setItem(i, migrated);
            }
        }
    }

    /**
     * Returns the same reference whenever there is nothing to migrate, and migrateInventorySlots
     * relies on that. Each legacy entry is removed on first use, so only the first stack with a
     * given ID receives it.
     */
    private ItemStack migrateSingleStack(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return stack;
        }
        if (GunItemResolver.resolve(plugin, stack) == null) {
            return stack;
        }
        String itemId = getItemId(stack);
        if (itemId == null) {
            return stack;
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            if (pdc.has(attachmentsKey, PersistentDataType.STRING)) {
                // Both branches return the stack unchanged. The remove call is only there to
                // discard a legacy entry already superseded by the tag, which the tag outranks.
                if (legacyModificationsByItemId.remove(itemId) != null) {
                    return stack;
                }
                return stack;
            }
        }
        if (!legacyModificationsByItemId.containsKey(itemId)) {
            return stack;
        }
        GunModification legacy = legacyModificationsByItemId.remove(itemId);
        return applyModificationToStack(stack, legacy);
    }

    /**
     * Covers the player inventory and the ender chest. Items stored anywhere else are not
     * migrated.
     */
    public void migrateLegacyModificationsForPlayer(Player player) {
        migrateInventorySlots(player.getInventory());
        migrateInventorySlots(player.getEnderChest());
    }

    /**
     * Saving runs even when the map is empty, because saveModifications then deletes the leftover
     * file. After migration, entries for guns not found online are written back for later.
     */
    public void migrateLegacyModificationsFromOnlinePlayers() {
        if (legacyModificationsByItemId.isEmpty()) {
            saveModifications();
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            migrateLegacyModificationsForPlayer(player);
        }
        saveModifications();
    }

    /**
     * When the map is empty the file is deleted and nothing is written. Otherwise the file is
     * rebuilt from a blank YamlConfiguration, so entries removed from the map disappear from disk.
     * The layout is modifications.<itemId>.gunMaterial plus an attachments map of slot name to
     * type name. Failures are logged, not thrown.
     */
    public void saveModifications() {
        try {
            File modificationsFile = new File(plugin.getDataFolder(), "modifications.yml");
            if (legacyModificationsByItemId.isEmpty()) {
                if (modificationsFile.exists()) {
                    modificationsFile.delete();
                }
                return;
            }
            if (!modificationsFile.exists()) {
                // Creates the data folder on the first write, in case it does not exist yet.
                modificationsFile.getParentFile().mkdirs();
                modificationsFile.createNewFile();
            }
            
            YamlConfiguration config = new YamlConfiguration();
            
            for (Map.Entry<String, GunModification> entry : legacyModificationsByItemId.entrySet()) {
                String itemId = entry.getKey();
                GunModification modification = entry.getValue();
                
                config.set("modifications." + itemId + ".gunMaterial", modification.getGunMaterial().name());
                
                Map<String, String> attachments = new HashMap<>();
                for (Map.Entry<AttachmentSlot, AttachmentType> attEntry : 
                     modification.getAllInstalledAttachments().entrySet()) {
                    attachments.put(attEntry.getKey().name(), attEntry.getValue().name());
                }
                config.set("modifications." + itemId + ".attachments", attachments);
            }
            
            config.save(modificationsFile);
            
        } catch (Exception e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.getLogger().severe(plugin.getLanguageManager().getMessage("plugin.startup.save_modification_data_error", placeholders));
            e.printStackTrace();
        }
    }
    
    /**
     * A missing file leaves the map untouched. The map is cleared only after the file parses. A
     * bad or missing gunMaterial (valueOf throws for null or unknown names) skips that whole
     * entry. A bad slot or type skips only that attachment.
     */
    public void loadModifications() {
        try {
            File modificationsFile = new File(plugin.getDataFolder(), "modifications.yml");
            if (!modificationsFile.exists()) {
                return;
            }
            
            YamlConfiguration config = new YamlConfiguration();
            config.load(modificationsFile);
            
            legacyModificationsByItemId.clear();
            
            if (config.contains("modifications")) {
                ConfigurationSection modificationsSection = config.getConfigurationSection("modifications");
                
                if (modificationsSection != null) {
                    for (String itemId : modificationsSection.getKeys(false)) {
                        try {
                            String gunMaterialName = modificationsSection.getString(itemId + ".gunMaterial");
                            Material gunMaterial = Material.valueOf(gunMaterialName);
                            
                            Map<AttachmentSlot, AttachmentType> installedAttachments = new HashMap<>();
                            
                            if (modificationsSection.contains(itemId + ".attachments")) {
                                ConfigurationSection attachmentsSection = 
                                    modificationsSection.getConfigurationSection(itemId + ".attachments");
                                
                                if (attachmentsSection != null) {
                                    for (String slotName : attachmentsSection.getKeys(false)) {
                                        try {
                                            AttachmentSlot slot = AttachmentSlot.valueOf(slotName);
                                            AttachmentType attachment = AttachmentType.valueOf(
                                                attachmentsSection.getString(slotName)
                                            );
                                            installedAttachments.put(slot, attachment);
                                        } catch (IllegalArgumentException e) {
                                            Map<String, String> placeholders = new HashMap<>();
                                            placeholders.put("slot", slotName);
                                            plugin.getLogger().warning(plugin.getLanguageManager().getMessage(
                                                "plugin.startup.invalid_attachment_slot_or_type", placeholders));
                                        }
                                    }
                                }
                            }
                            
                            GunModification modification = new GunModification(itemId, gunMaterial, installedAttachments);
                            legacyModificationsByItemId.put(itemId, modification);

                        } catch (Exception e) {
                            Map<String, String> placeholders = new HashMap<>();
                            placeholders.put("itemId", itemId);
                            placeholders.put("error", e.getMessage());
                            plugin.getLogger().warning(plugin.getLanguageManager().getMessage(
                                "plugin.startup.load_modification_data_error", placeholders));
                        }
                    }
                }
            }
            
            Map<String, String> placeholders = new HashMap<>();
            // Reports how many entries were kept after invalid ones were skipped.
            placeholders.put("count", String.valueOf(legacyModificationsByItemId.size()));
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("plugin.startup.modifications_loaded", placeholders));
            
        } catch (Exception e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.getLogger().severe(plugin.getLanguageManager().getMessage("plugin.startup.load_modification_data_severe_error", placeholders));
            e.printStackTrace();
        }
    }
    
    /**
     * Clears only the in-memory map. The file on disk is not touched.
     */
    public void cleanup() {
        legacyModificationsByItemId.clear();
    }
}
