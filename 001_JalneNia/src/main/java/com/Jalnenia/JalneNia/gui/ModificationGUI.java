/*
 * Builds two inventory menus for modifying the gun in the player's main hand and routes clicks on
 * them to ModificationManager. openModificationGUI shows a 45-slot overview with the gun's current
 * attachments and one button per supported slot. Clicking a button calls openSlotGUI, which
 * records the chosen slot for that player and shows a 54-slot page with the installed attachment
 * and the installable ones. handleGUIClick tells the pages apart by their color-stripped titles
 * and turns clicks at fixed positions into close, back, install or uninstall actions, reopening
 * the slot page after each success. Button positions are hard-coded in both the builders and the
 * click handlers, so the two must change together.
 */
package com.Jalnenia.JalneNia.gui;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.enums.AttachmentSlot;
import com.Jalnenia.JalneNia.enums.AttachmentType;
import com.Jalnenia.JalneNia.guns.GunAttachmentRules;
import com.Jalnenia.JalneNia.guns.GunItemResolver;
import com.Jalnenia.JalneNia.guns.GunResolveResult;
import com.Jalnenia.JalneNia.managers.ModificationManager;
import com.Jalnenia.JalneNia.models.GunModification;
import com.Jalnenia.JalneNia.util.CatalogTags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 枪械改装GUI界面
 * 提供配件安装和卸载的可视化界面
 */
public class ModificationGUI {
    
    private final JalneNia plugin;
    private final ModificationManager modificationManager;
    /**
     * Remembers which slot page each player has open, keyed by UUID. It is set in openSlotGUI,
     * dropped by the back button or clearPlayerState, and rebuilt from the page title when
     * missing.
     */
    private final Map<UUID, AttachmentSlot> playerCurrentSlot; // 记录玩家当前操作的槽位
    
    public ModificationGUI(JalneNia plugin) {
        this.plugin = plugin;
        this.modificationManager = plugin.getModificationManager();
        this.playerCurrentSlot = new HashMap<>();
    }
    
    /**
     * 打开改装主界面
     */
    public void openModificationGUI(Player player) {
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        
        if (gunItem == null || gunItem.getType() == Material.AIR) {
            player.sendMessage(plugin.getLanguageManager().getMessage("modify.no_gun_held"));
            return;
        }
        
        // An empty hand and a non-gun item get the same no_gun_held message. Only an item that
        // passes this check but fails to resolve gets invalid_gun.
        if (!modificationManager.isHoldingGun(player)) {
            player.sendMessage(plugin.getLanguageManager().getMessage("modify.no_gun_held"));
            return;
        }

        // A null result from the resolver is treated as an item that cannot be modified.
        GunResolveResult gr = GunItemResolver.resolve(plugin, gunItem);
        if (gr == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("modify.invalid_gun"));
            return;
        }

        Inventory gui = createMainGUI(player, gunItem, gr);
        player.openInventory(gui);
    }
    
    /**
     * 打开指定槽位的安装界面
     */
    public void openSlotGUI(Player player, AttachmentSlot slot) {
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        
        // Fails without any message, unlike openModificationGUI.
        if (gunItem == null || gunItem.getType() == Material.AIR) {
            return;
        }

        GunResolveResult gr = GunItemResolver.resolve(plugin, gunItem);
        if (gr == null) {
            return;
        }
        
        // Recorded before the inventory opens, so the next click on this page finds its slot
        // without parsing the title.
        playerCurrentSlot.put(player.getUniqueId(), slot);
        Inventory gui = createSlotGUI(player, gunItem, gr, slot);
        player.openInventory(gui);
    }
    
    /**
     * 创建主界面
     */
    private Inventory createMainGUI(Player player, ItemStack gunItem, GunResolveResult gr) {
        // Five rows with no owner. The title also identifies the page in handleGUIClick, so a slot
        // page whose stripped title equalled it would be handled as the main page. Background is
        // filled first because fillBackground only fills empty positions, and the placements after
        // it overwrite panes.
        Inventory gui = Bukkit.createInventory(null, 45, plugin.getLanguageManager().getMessage("modify.gui_title"));
        
        // 填充背景
        fillBackground(gui);
        
        // 中央放置枪械信息
        placeGunInCenter(gui, gunItem, gr);
        
        // 放置槽位按钮
        placeSlotButtons(gui, player, gunItem, gr);
        
        // 底部放置关闭按钮
        placeCloseButton(gui);
        
        return gui;
    }
    
    /**
     * 创建槽位界面
     */
    private Inventory createSlotGUI(Player player, ItemStack gunItem, GunResolveResult gr, AttachmentSlot slot) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("slot", slot.getLocalizedDisplayName());
        // Six rows. The localized slot name is substituted into the title, which handleGUIClick
        // can search later to recover the slot.
        Inventory gui = Bukkit.createInventory(null, 54, 
            plugin.getLanguageManager().getMessage("modify.slot_gui_title", placeholders));
        
        // 填充背景
        fillBackground(gui);
        
        // 顶部放置返回按钮
        placeBackButton(gui);
        
        // 顶部中央放置当前安装的配件信息
        placeInstalledAttachment(gui, player, gunItem, slot);
        
        // 下方放置可用配件列表
        placeAvailableAttachments(gui, player, gr, slot);
        
        return gui;
    }
    
    /**
     * 填充背景
     */
    private void fillBackground(Inventory gui) {
        ItemStack background = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = background.getItemMeta();
        meta.setDisplayName(" ");
        background.setItemMeta(meta);
        
        // Only empty positions get a pane. On a fresh inventory every position is filled, and the
        // builders then overwrite the ones they use.
        for (int i = 0; i < gui.getSize(); i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, background);
            }
        }
    }
    
    /**
     * 在中央放置枪械信息
     */
    private void placeGunInCenter(Inventory gui, ItemStack gunItem, GunResolveResult gr) {
        // Works on a clone, so renaming and relabelling the displayed copy leaves the held gun
        // untouched.
        ItemStack displayItem = gunItem.clone();
        ItemMeta meta = displayItem.getItemMeta();
        String gunName = gr.getDisplayNameForUi();
        meta.setDisplayName(ChatColor.GOLD + gunName);
        
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + plugin.getLanguageManager().getMessage("modify.current_attachments"));
        lore.add("");
        
        // Lists one line per installed slot. A missing modification record and one with no
        // attachments both show the no-attachments line.
        GunModification modification = modificationManager.getGunModification(gunItem);
        if (modification != null && modification.hasAnyAttachment()) {
            for (Map.Entry<AttachmentSlot, AttachmentType> entry : modification.getAllInstalledAttachments().entrySet()) {
                lore.add(ChatColor.GREEN + entry.getKey().getLocalizedDisplayName() + ": " + entry.getValue().getLocalizedDisplayName());
            }
        } else {
            lore.add(ChatColor.GRAY + plugin.getLanguageManager().getMessage("modify.no_attachments"));
        }
        
        meta.setLore(lore);
        displayItem.setItemMeta(meta);
        // Position 22 is the centre of the five-by-nine grid (third row, fifth column).
        gui.setItem(22, displayItem);
    }
    
    /**
     * 放置槽位按钮
     */
    private void placeSlotButtons(Inventory gui, Player player, ItemStack gunItem, GunResolveResult gr) {
        // A slot gets a button only if it is returned for this gun's behavior and also present in
        // the position map below. A supported slot missing from the map is skipped without notice.
        List<AttachmentSlot> supportedSlots = GunAttachmentRules.defaultSlots(gr.getBehavior());
        
        // 槽位位置映射
        Map<AttachmentSlot, Integer> slotPositions = new HashMap<>();
        // These positions must match getSlotFromPosition, which maps clicks back to slots.
        slotPositions.put(AttachmentSlot.MUZZLE, 10);
        slotPositions.put(AttachmentSlot.STOCK, 12);
        slotPositions.put(AttachmentSlot.MAGAZINE, 14);
        slotPositions.put(AttachmentSlot.SIDE_RAIL, 16);
        slotPositions.put(AttachmentSlot.UNDER_RAIL, 28);
        
        for (AttachmentSlot slot : supportedSlots) {
            Integer position = slotPositions.get(slot);
            if (position != null) {
                placeSlotButton(gui, player, gunItem, slot, position);
            }
        }
    }
    
    /**
     * 放置单个槽位按钮
     */
    private void placeSlotButton(Inventory gui, Player player, ItemStack gunItem, AttachmentSlot slot, int position) {
        GunModification modification = modificationManager.getGunModification(gunItem);
        // Stays null when the gun has no modification record, so the slot renders as empty.
        AttachmentType installedAttachment = null;
        
        if (modification != null) {
            installedAttachment = modification.getInstalledAttachment(slot);
        }
        
        ItemStack item;
        if (installedAttachment != null) {
            item = new ItemStack(installedAttachment.getMaterial());
        } else {
            // Iron bars mark an empty slot; an installed attachment shows its own material
            // instead.
            item = new ItemStack(Material.IRON_BARS);
        }
        
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.YELLOW + slot.getLocalizedDisplayName());
        
        List<String> lore = new ArrayList<>();
        if (installedAttachment != null) {
            lore.add(ChatColor.GREEN + plugin.getLanguageManager().getMessage("modify.installed") + ": " + installedAttachment.getLocalizedDisplayName());
            lore.add("");
            lore.add(ChatColor.GRAY + plugin.getLanguageManager().getMessage("modify.click_to_manage"));
        } else {
            lore.add(ChatColor.GRAY + plugin.getLanguageManager().getMessage("modify.empty_slot"));
            lore.add("");
            lore.add(ChatColor.GRAY + plugin.getLanguageManager().getMessage("modify.click_to_install"));
        }
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        gui.setItem(position, item);
    }
    
    /**
     * 放置当前安装的配件（在槽位界面顶部中央）
     */
    private void placeInstalledAttachment(Inventory gui, Player player, ItemStack gunItem, AttachmentSlot slot) {
        GunModification modification = modificationManager.getGunModification(gunItem);
        // With nothing installed, position 4 keeps its background pane, so a click there finds
        // nothing to uninstall in handleSlotPageClick.
        if (modification == null) return;
        
        AttachmentType installedAttachment = modification.getInstalledAttachment(slot);
        if (installedAttachment == null) return;
        
        ItemStack item = createAttachmentDisplayItem(installedAttachment, true);
        gui.setItem(4, item); // 顶部中央
    }
    
    /**
     * 放置可用配件列表
     */
    private void placeAvailableAttachments(Inventory gui, Player player, GunResolveResult gr, AttachmentSlot slot) {
        List<AttachmentType> available = modificationManager.getAvailableAttachments(player, gr, slot);
        
        // Entries fill positions 9 to 44 in list order, at most 36 of them, and any further
        // available attachments are not shown. The last row, 45 to 53, stays background.
        int startSlot = 9; // 从第二行开始
        for (int i = 0; i < available.size() && startSlot + i < 45; i++) {
            AttachmentType attachment = available.get(i);
            ItemStack item = createAttachmentDisplayItem(attachment, false);
            gui.setItem(startSlot + i, item);
        }
    }
    
    /**
     * 创建配件显示物品
     */
    private ItemStack createAttachmentDisplayItem(AttachmentType attachment, boolean isInstalled) {
        ItemStack item = new ItemStack(attachment.getMaterial());
        ItemMeta meta = item.getItemMeta();

        String displayName = attachment.getLocalizedDisplayName();
        if (isInstalled) {
            meta.setDisplayName(ChatColor.GREEN + "[" + plugin.getLanguageManager().getMessage("modify.installed") + "] " + ChatColor.WHITE + displayName);
        } else {
            meta.setDisplayName(ChatColor.YELLOW + displayName);
        }
        
        List<String> lore = new ArrayList<>();
        lore.add(attachment.getLocalizedDescription());
        lore.add("");
        // Each bonus is a fraction shown as a truncated whole percent; for example, 0.255 becomes
        // 25%. Only positive values get a line, and reductions are prefixed with a minus sign.
        if (attachment.getMagazineBonus() > 0) {
            lore.add(ChatColor.GREEN + "+" + (int)(attachment.getMagazineBonus() * 100) + "% " + plugin.getLanguageManager().getMessage("modify.magazine_bonus"));
        }
        if (attachment.getReloadSpeedBonus() > 0) {
            lore.add(ChatColor.BLUE + "+" + (int)(attachment.getReloadSpeedBonus() * 100) + "% " + plugin.getLanguageManager().getMessage("modify.reload_speed_bonus"));
        }
        if (attachment.getSoundReduction() > 0) {
            lore.add(ChatColor.AQUA + "-" + (int)(attachment.getSoundReduction() * 100) + "% " + plugin.getLanguageManager().getMessage("modify.sound_reduction"));
        }
        if (attachment.getRecoilReduction() > 0) {
            lore.add(ChatColor.YELLOW + "-" + (int)(attachment.getRecoilReduction() * 100) + "% " + plugin.getLanguageManager().getMessage("modify.recoil_reduction"));
        }
        if (attachment.getSpreadReduction() > 0) {
            lore.add(ChatColor.GOLD + "-" + (int)(attachment.getSpreadReduction() * 100) + "% " + plugin.getLanguageManager().getMessage("modify.spread_reduction"));
        }
        lore.add("");
        if (isInstalled) {
            lore.add(ChatColor.RED + plugin.getLanguageManager().getMessage("modify.click_to_uninstall"));
        } else {
            lore.add(ChatColor.GREEN + plugin.getLanguageManager().getMessage("modify.click_to_install"));
        }
        
        meta.setLore(lore);
        // Model data is 2000 plus the enum ordinal; for example, ordinal 3 gives 2003. Reordering
        // AttachmentType therefore changes the model data of every attachment after the change.
        meta.setCustomModelData(2000 + attachment.ordinal());
        // Applied to the meta before setItemMeta, so the tags end up on the returned item.
        CatalogTags.applyAttachment(meta, plugin, attachment);
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * 放置返回按钮
     */
    private void placeBackButton(Inventory gui) {
        ItemStack backButton = new ItemStack(Material.ARROW);
        ItemMeta meta = backButton.getItemMeta();
        meta.setDisplayName(ChatColor.YELLOW + plugin.getLanguageManager().getMessage("modify.back"));
        backButton.setItemMeta(meta);
        // handleSlotPageClick treats an ARROW at position 0 as the back button.
        gui.setItem(0, backButton);
    }
    
    /**
     * 放置关闭按钮
     */
    private void placeCloseButton(Inventory gui) {
        ItemStack closeButton = new ItemStack(Material.BARRIER);
        ItemMeta meta = closeButton.getItemMeta();
        meta.setDisplayName(ChatColor.RED + plugin.getLanguageManager().getMessage("modify.close"));
        closeButton.setItemMeta(meta);
        // Position 36 starts the bottom row; handleMainPageClick checks it for a BARRIER.
        gui.setItem(36, closeButton);
    }
    
    /**
     * 处理GUI点击事件
     * @return true表示事件已处理，应取消原事件
     */
    public boolean handleGUIClick(Player player, int slot, ItemStack clickedItem, String guiTitle) {
        // Empty clicks, and a hand that no longer holds a resolvable gun, return false. The gun is
        // re-read from the main hand on every click, not taken from the menu.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return false;
        }
        
        ItemStack gunItem = player.getInventory().getItemInMainHand();
        if (gunItem == null || gunItem.getType() == Material.AIR) {
            return false;
        }
        
        GunResolveResult gr = GunItemResolver.resolve(plugin, gunItem);
        if (gr == null) {
            return false;
        }
        
        // 检查是否是主界面（比较去除颜色后的标题）
        String mainTitle = plugin.getLanguageManager().getMessage("modify.gui_title");
        String mainTitleNoColor = ChatColor.stripColor(mainTitle);
        String guiTitleNoColor = ChatColor.stripColor(guiTitle);
        // Titles are compared with colors stripped, so a difference only in color codes still
        // counts as the main page.
        if (guiTitleNoColor.equals(mainTitleNoColor)) {
            return handleMainPageClick(player, gunItem, gr, slot, clickedItem);
        } else {
            // 在槽位界面 - 尝试从playerCurrentSlot获取
            AttachmentSlot currentSlot = playerCurrentSlot.get(player.getUniqueId());
            
            // 如果playerCurrentSlot中没有记录，尝试从GUI标题判断
            if (currentSlot == null) {
                // Without a recorded slot, the title is searched for each slot's localized name or
                // its Chinese name. The first match in enum order wins and is stored for later
                // clicks.
                for (AttachmentSlot slotType : AttachmentSlot.values()) {
                    String localizedName = slotType.getLocalizedDisplayName();
                    String localizedNameNoColor = ChatColor.stripColor(localizedName);
                    String chineseName = slotType.getChineseName();
                    if (guiTitleNoColor.contains(localizedNameNoColor) || guiTitleNoColor.contains(chineseName)) {
                        currentSlot = slotType;
                        // 重新记录到playerCurrentSlot
                        playerCurrentSlot.put(player.getUniqueId(), currentSlot);
                        break;
                    }
                }
            }
            
            // An unrecognised title falls back to main-page handling, which only reacts at the
            // close button and slot button positions.
            if (currentSlot != null) {
                return handleSlotPageClick(player, gunItem, currentSlot, slot, clickedItem);
            } else {
                // 如果无法识别槽位，尝试作为主页处理
                return handleMainPageClick(player, gunItem, gr, slot, clickedItem);
            }
        }
    }
    
    /**
     * 处理主界面点击
     */
    private boolean handleMainPageClick(Player player, ItemStack gunItem, GunResolveResult gr, int slot, ItemStack clickedItem) {
        // 关闭按钮
        if (slot == 36 && clickedItem != null && clickedItem.getType() == Material.BARRIER) {
            player.closeInventory();
            return true;
        }
        
        // 槽位按钮
        AttachmentSlot clickedSlot = getSlotFromPosition(slot);
        // Opens the slot page only if the position maps to a slot that the gun's behavior
        // supports, mirroring placeSlotButtons.
        if (clickedSlot != null && GunAttachmentRules.defaultSlots(gr.getBehavior()).contains(clickedSlot)) {
            openSlotGUI(player, clickedSlot);
            return true;
        }
        
        return false;
    }
    
    /**
     * 处理槽位界面点击
     */
    private boolean handleSlotPageClick(Player player, ItemStack gunItem, AttachmentSlot currentSlot, int slot, ItemStack clickedItem) {
        // 返回按钮
        if (slot == 0 && clickedItem != null && clickedItem.getType() == Material.ARROW) {
            // Clearing first means the main page is handled without a stale slot record.
            playerCurrentSlot.remove(player.getUniqueId());
            openModificationGUI(player);
            return true;
        }
        
        // 卸载按钮（顶部中央的配件物品）
        if (slot == 4) {
            // Acts only when something is installed in this slot. Otherwise a click at position 4
            // goes on to the checks below and ends at return false.
            GunModification modification = modificationManager.getGunModification(gunItem);
            if (modification != null && modification.getInstalledAttachment(currentSlot) != null) {
                boolean success = modificationManager.uninstallAttachment(player, gunItem, currentSlot);
                // On success, openSlotGUI rebuilds the page from the current main-hand item,
                // refreshing both the installed item and the available list.
                if (success) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("modify.uninstall_success"));
                    // 刷新界面
                    openSlotGUI(player, currentSlot);
                } else {
                    player.sendMessage(plugin.getLanguageManager().getMessage("modify.uninstall_failed"));
                }
                return true;
            }
        }
        
        // 安装配件（下方的配件列表）
        if (slot >= 9 && slot < 45) {
            if (clickedItem == null) {
                return false;
            }
            // The clicked menu item is mapped back to an attachment type. Items that resolve to
            // null fall through to return false.
            AttachmentType attachment = modificationManager.resolveAttachmentType(clickedItem);
            if (attachment != null) {
                boolean success = modificationManager.installAttachment(player, gunItem, currentSlot, attachment);
                if (success) {
                    player.sendMessage(plugin.getLanguageManager().getMessage("modify.install_success"));
                    // 刷新界面
                    openSlotGUI(player, currentSlot);
                } else {
                    player.sendMessage(plugin.getLanguageManager().getMessage("modify.install_failed"));
                }
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 根据位置获取槽位
     */
    private AttachmentSlot getSlotFromPosition(int position) {
        // Inverse of the position map in placeSlotButtons. Any other position, including 22 and
        // 36, gives null.
        switch (position) {
            case 10: return AttachmentSlot.MUZZLE;
            case 12: return AttachmentSlot.STOCK;
            case 14: return AttachmentSlot.MAGAZINE;
            case 16: return AttachmentSlot.SIDE_RAIL;
            case 28: return AttachmentSlot.UNDER_RAIL;
            default: return null;
        }
    }
    
    /**
     * 清理玩家状态
     */
    public void clearPlayerState(Player player) {
        // Drops the recorded slot for this player; without this call the entry stays in the map.
        playerCurrentSlot.remove(player.getUniqueId());
    }
}
