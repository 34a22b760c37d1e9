/*
 * Locks down the modification GUI's inventory views. Every click or drag in a view whose title
 * matches is denied outright, and clicks inside the top inventory go to ModificationGUI for
 * handling. Closing a matching view clears that player's GUI state. The three handlers recognise
 * the GUI by its visible title alone: colour codes are stripped, and the title is compared with
 * the language manager's main title and slot title template. The listener builds and owns its
 * ModificationGUI instance.
 */
package com.Jalnenia.JalneNia.listeners;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.gui.ModificationGUI;

import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;

/**
 * 改装GUI事件监听器
 * 统一处理所有改装GUI相关的事件
 */
public class ModificationGUIListener implements Listener {
    
    private final JalneNia plugin;
    private final ModificationGUI modificationGUI;
    
    public ModificationGUIListener(JalneNia plugin) {
        this.plugin = plugin;
        // A fresh ModificationGUI is built here. Code that needs the same instance this listener
        // dispatches to must get it through getModificationGUI.
        this.modificationGUI = new ModificationGUI(plugin);
    }

    
    /**
     * 处理改装GUI的所有点击事件
     * 使用HIGHEST优先级，在大多数其他处理器之后执行
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        // Matching is by title only, so any other inventory with the same title is also treated as
        // the GUI.
        String title = event.getView().getTitle();
        
        // 首先通过标题检查（最快速也最可靠）
        boolean isModGUI = isModificationGUIByTitle(title);
        if (!isModGUI) {
            return; // 不是改装GUI，不处理
        }
        
        // 获取顶部Inventory（真正的GUI）
        Inventory topInventory = event.getView().getTopInventory();
        Inventory clickedInventory = event.getClickedInventory();
        int slot = event.getSlot();
        
        // 首先取消事件（防止物品被拿走）
        event.setCancelled(true);
        // Every matched click gets both the cancelled flag and the DENY result. Nothing can be
        // moved in the GUI or in the player's own inventory while the GUI is open.
        event.setResult(Event.Result.DENY);
        
        // 只处理顶部Inventory（真正的GUI）中的点击
        if (slot >= 0 && slot < topInventory.getSize()) {
            // 点击在顶部Inventory范围内 - 这是GUI中的点击，必须处理
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
            
            // 如果点击的是顶部Inventory，处理GUI点击
            if (clickedInventory != null && clickedInventory.equals(topInventory)) {
                // getSlot is an index inside the clicked inventory. The clickedInventory check
                // stops a bottom-inventory slot with the same number from being taken as a GUI
                // slot. The click sound plays only when handleGUIClick reports the click as
                // handled.
                boolean handled = modificationGUI.handleGUIClick(player, slot, event.getCurrentItem(), title);
                
                if (handled) {
                    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                }
            }
        } else {
            // 点击在顶部Inventory范围外 - 可能是点击其他地方，也取消事件
            event.setCancelled(true);
            event.setResult(Event.Result.DENY);
        }
        
        // 再次确保事件被取消
        event.setCancelled(true);
        event.setResult(Event.Result.DENY);
    }
    
    /**
     * 阻止拖拽操作
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getWhoClicked();
        String title = event.getView().getTitle();
        
        // 首先通过标题检查（最快速也最可靠）
        boolean isModGUI = isModificationGUIByTitle(title);
        if (!isModGUI) {
            return; // 不是改装GUI，不处理
        }
        
        // 获取顶部Inventory（真正的GUI）
        Inventory topInventory = event.getView().getTopInventory();
        
        // Raw slots below the top inventory's size belong to the GUI. Whether or not one of them
        // is touched, the drag ends up denied.
        event.setCancelled(true); // 阻止所有拖拽
        event.setResult(Event.Result.DENY);

        // 只处理顶部Inventory（真正的GUI）中的拖拽
        for (int slot : event.getRawSlots()) {
            // 如果拖拽的slot在顶部Inventory范围内，取消事件
            if (slot >= 0 && slot < topInventory.getSize()) {

                event.setCancelled(true);
                event.setResult(Event.Result.DENY);
                return; // 一旦发现顶部Inventory中的拖拽，立即取消并返回
            }
        }

        // 如果拖拽不在顶部Inventory范围内，也取消事件（防止物品被拿走）

        event.setCancelled(true);
        event.setResult(Event.Result.DENY);
    }
    
    /**
     * 处理GUI关闭事件
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }
        
        Player player = (Player) event.getPlayer();
        Inventory inventory = event.getInventory();
        String title = event.getView().getTitle();
        
        // 首先通过标题检查（最快速也最可靠）
        boolean isModGUI = isModificationGUIByTitle(title);
        if (isModGUI) {
            // Cleared on every close of a matching view, so per-player GUI state does not outlive
            // the open window.
            modificationGUI.clearPlayerState(player);
        }
    }
    
    /**
     * 判断Inventory是否是改装GUI
     * 先检查大小，再通过标题判断
     */
    private boolean isModificationGUI(Inventory inventory) {
        if (inventory == null) {
            return false;
        }
        
        // 检查库存大小是否为45或54（改装GUI的大小）
        if (inventory.getSize() != 45 && inventory.getSize() != 54) {
            // Only 45- or 54-slot inventories pass. The title then comes from the first viewer's
            // open view; with no viewers it stays empty and the check returns false.
            return false;
        }
        
        // 获取当前打开的窗口标题（更可靠）
        String title = "";
        try {
            if (!inventory.getViewers().isEmpty()) {
                title = inventory.getViewers().get(0).getOpenInventory().getTitle();
            }
        } catch (Exception e) {
            // 如果无法确定，返回false（保守策略）
            return false;
        }
        
        // 通过标题判断（最可靠的方式）
        return isModificationGUIByTitle(title);
    }
    
    /**
     * 通过标题判断是否是改装GUI
     * 支持多种语言和格式
     */
    private boolean isModificationGUIByTitle(String title) {
        if (title == null || title.isEmpty()) {
            return false;
        }
        
        // 获取改装GUI的标题模式（支持不同语言）
        String mainTitle = plugin.getLanguageManager().getMessage("modify.gui_title");
        HashMap<String, String> placeholders = new HashMap<>();
        placeholders.put("slot", "");
        // The slot title is rendered with an empty slot placeholder, leaving only its fixed text
        // for matching.
        String slotTitleTemplate = plugin.getLanguageManager().getMessage("modify.slot_gui_title", placeholders);
        
        // 去除颜色代码进行比较（包括所有颜色代码和格式代码）
        String titleNoColor = ChatColor.stripColor(title);
        String mainTitleNoColor = ChatColor.stripColor(mainTitle);
        String slotTitleTemplateNoColor = ChatColor.stripColor(slotTitleTemplate);
        
        // 检查标题是否为改装界面的标题（整个主标题，或含槽位标题的固定部分）
        boolean containsMain = titleNoColor.equals(mainTitleNoColor);
        // The main title must match exactly once colour codes are stripped. An empty slot template
        // turns the slot check off.
        boolean containsSlot = false;
        if (slotTitleTemplateNoColor.length() > 0) {
            String slotSuffix = "";
            // 尝试找到 " - " 后面的部分
            if (slotTitleTemplateNoColor.contains(" - ")) {
                // Only the part from " - " onward has to appear in the title. For a template
                // "Modify - Slot", any title containing " - Slot" counts as a slot view, whatever
                // precedes it.
                slotSuffix = slotTitleTemplateNoColor.substring(slotTitleTemplateNoColor.indexOf(" - "));
                containsSlot = titleNoColor.contains(slotSuffix);
            } else {
                // 如果没有 " - "，直接检查整个模板
                containsSlot = titleNoColor.contains(slotTitleTemplateNoColor);
            }
        }
        
        // 主标题或槽位标题才认为是改装GUI；只含"改装"/"Modification"等字样的其他容器（如改名的箱子）不算
        return containsMain || containsSlot;
    }
    
    /**
     * 获取改装GUI管理器（用于外部调用）
     */
    public ModificationGUI getModificationGUI() {
        return modificationGUI;
    }
}
