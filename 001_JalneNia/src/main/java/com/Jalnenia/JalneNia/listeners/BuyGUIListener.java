/*
 * Handles clicks and closes for the 45-slot buy chest. A click is recognized by chest type, size
 * and the localized title, then cancelled and routed by raw slot to category paging, category
 * selection, item paging or a purchase. Each player's category, page and category page are stored
 * in BuyGUI. Each handler writes the new state first and then redraws the affected regions from
 * it. A successful purchase redraws every region, and closing the chest when no one else is
 * viewing it clears the player's state.
 */
package com.Jalnenia.JalneNia.listeners;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.enums.AttachmentType;
import com.Jalnenia.JalneNia.enums.GrenadeType;
import com.Jalnenia.JalneNia.gui.BuyGUI;
import com.Jalnenia.JalneNia.util.GunKeys;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class BuyGUIListener implements Listener {

    private final JalneNia plugin;
    private final BuyGUI buyGUI;

    /**
     * The BuyGUI is fetched once here, so the plugin must create it before this listener is
     * constructed.
     */
    public BuyGUIListener(JalneNia plugin) {
        this.plugin = plugin;
        this.buyGUI = plugin.getBuyGUI();
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        // getInventory returns the top inventory of the view, so clicks in the player's own
        // inventory also pass the checks below and are cancelled while the buy chest is open.
        Inventory inventory = event.getInventory();

        // 检查库存视图是否包含玩家
        if (!inventory.getViewers().contains(player)) {
            return;
        }

        // 检查是否是我们的 GUI
        if (inventory.getType().toString().contains("CHEST") && inventory.getSize() == 45) {
            String title = event.getView().getTitle();
            // The title only has to contain the buy.gui_title message, so a longer title that
            // includes it also qualifies.
            if (!title.contains(plugin.getLanguageManager().getMessage("buy.gui_title"))) {
                return;
            }

            event.setCancelled(true);

            // Raw slots 0 to 44 address the chest itself; higher values belong to the player's
            // inventory.
            int slot = event.getRawSlot();

            // The order of the tests matters: navigation slots are tested before category slots,
            // so a slot in both sets goes to category paging.
            if (buyGUI.isCategoryNavigationSlot(slot)) {
                // 分类导航
                handleCategoryNavigationClick(player, slot, inventory);
            } else if (buyGUI.isCategorySlot(slot)) {
                // 分类按钮
                handleCategoryClick(player, slot, inventory);
            } else if (buyGUI.isNavigationSlot(slot)) {
                // 页面翻页
                handleNavigationClick(player, slot, inventory);
            } else if (buyGUI.isGunSlot(slot)) {
                // 枪械购买
                handleGunPurchaseClick(player, slot, inventory);
            }
        }
    }

    private void handleCategoryNavigationClick(Player player, int slot, Inventory inventory) {
        int currentCategoryPage = buyGUI.getPlayerCurrentCategoryPage(player);
        BuyGUI.GunCategory[] allCategories = BuyGUI.GunCategory.values();
        // This is ceiling division: for example, 7 categories at 3 per page give 3 pages, numbered
        // 0 to 2.
        int totalCategoryPages = (int) Math.ceil((double) allCategories.length / BuyGUI.CATEGORIES_PER_PAGE);

        // On the first or last page the click does nothing. Otherwise the stored page is updated
        // before the buttons and navigation are redrawn for it.
        if (slot == 9) { // 上一页导航
            if (currentCategoryPage > 0) {
                buyGUI.setPlayerCategoryPage(player, currentCategoryPage - 1);
                buyGUI.placeCategoryButtons(inventory, player, currentCategoryPage - 1);
                buyGUI.placeCategoryNavigation(inventory, player, currentCategoryPage - 1);
            }
        } else if (slot == 17) { // 下一页导航
            if (currentCategoryPage < totalCategoryPages - 1) {
                buyGUI.setPlayerCategoryPage(player, currentCategoryPage + 1);
                buyGUI.placeCategoryButtons(inventory, player, currentCategoryPage + 1);
                buyGUI.placeCategoryNavigation(inventory, player, currentCategoryPage + 1);
            }
        }
    }

    private void handleCategoryClick(Player player, int slot, Inventory inventory) {
        // 处理分类导航点击
        if (slot == 9 || slot == 13 || slot == 17) {
            handleCategoryNavigationClick(player, slot, inventory);
            return;
        }

        int categoryPage = buyGUI.getPlayerCurrentCategoryPage(player);
        // A slot is mapped to a category relative to the current category page, so the same slot
        // can select different categories on different pages.
        BuyGUI.GunCategory category = buyGUI.getCategoryBySlot(slot, categoryPage);

        // Switching category redraws the items and the separator for page 0. A slot that maps to
        // no category is ignored.
        if (category != null) {
            buyGUI.setPlayerCategory(player, category);
            // 切换分类时显示第一页（0），并重新放置所有相关按钮
            buyGUI.placeGunsByCategory(inventory, category, player, 0);
            // 重新布局分类按钮
            buyGUI.placeCategoryButtons(inventory, player, categoryPage);
            // 重新布局分类导航
            buyGUI.placeCategoryNavigation(inventory, player, categoryPage);
            // 更新分隔栏与翻页导航
            buyGUI.placeSeparatorAndNavigation(inventory, player, category, 0);
            player.sendMessage(plugin.getLanguageManager().getMessage("buy.category_switched",
                Collections.singletonMap("category", category.getLocalizedDisplayName())));
        }
    }

    private void handleNavigationClick(Player player, int slot, Inventory inventory) {
        BuyGUI.GunCategory category = buyGUI.getPlayerCurrentCategory(player);
        int currentPage = buyGUI.getPlayerCurrentPage(player);

        // Previous page is raw slot 36 and next page is raw slot 44; at either end nothing
        // happens.
        if (slot == 36) { // 上一页
            if (currentPage > 0) {
                buyGUI.setPlayerPage(player, currentPage - 1);
                buyGUI.placeGunsByCategory(inventory, category, player, currentPage - 1);
                // 更新导航按钮
                buyGUI.placeSeparatorAndNavigation(inventory, player, category, currentPage - 1);
            }
        } else if (slot == 44) { // 下一页
            List<Object> allItems = buyGUI.getAllItemsByCategory(category);
            // The last page index is totalPages - 1, and an empty category gives 0 pages, so next
            // never advances. If ITEMS_PER_PAGE were 21, 25 items would give 2 pages, and next
            // would work only from page 0.
            int totalPages = (int) Math.ceil((double) allItems.size() / BuyGUI.ITEMS_PER_PAGE);

            if (currentPage < totalPages - 1) {
                buyGUI.setPlayerPage(player, currentPage + 1);
                buyGUI.placeGunsByCategory(inventory, category, player, currentPage + 1);
                // 更新导航按钮
                buyGUI.placeSeparatorAndNavigation(inventory, player, category, currentPage + 1);
            }
        }
    }

    /**
     * Matching runs in a fixed order: gun by tag, gun by material, ammo, grenade, then attachment.
     * The first type that matches ends the method whether or not the purchase succeeds, and only a
     * success redraws the GUI.
     */
    private void handleGunPurchaseClick(Player player, int slot, Inventory inventory) {
        if (inventory.getItem(slot) == null) {
            return;
        }

        ItemStack clickedItem = inventory.getItem(slot);
        Material material = clickedItem.getType();

        // 检查是否是枪械
        ItemMeta clickedMeta = clickedItem.getItemMeta();
        if (clickedMeta != null) {
            String catalogId = clickedMeta.getPersistentDataContainer()
                    .get(GunKeys.gunCatalogId(plugin), PersistentDataType.STRING);
            // A tag with no usable definition falls through to the material checks instead of
            // stopping here.
            if (catalogId != null && !catalogId.isEmpty()) {
                GunDefinition def = plugin.getConfigManager().getGunDefinition(catalogId);
                if (def != null && def.getBehavior() != null) {
                    boolean success = buyGUI.purchaseGun(player, def);
                    if (success) {
                        refreshGUI(player, inventory);
                    }
                    return;
                }
            }
        }
        // 按材质回退匹配枪械
        GunDefinition byMat = plugin.getConfigManager().getGunDefinitionByMaterial(material);
        if (byMat != null && byMat.getBehavior() != null) {
            boolean success = buyGUI.purchaseGun(player, byMat);
            if (success) {
                refreshGUI(player, inventory);
            }
            return;
        }

        // 检查是否是弹药
        AmmoType ammoType = AmmoType.getByMaterial(material);
        if (ammoType != null) {
            boolean success = buyGUI.purchaseAmmo(player, ammoType);
            if (success) {
                // 刷新GUI
                refreshGUI(player, inventory);
            }
            return;
        }

        // 检查是否是手雷
        GrenadeType grenadeType = plugin.getGrenadeManager().resolveGrenadeType(clickedItem);
        if (grenadeType != null) {
            boolean success = buyGUI.purchaseGrenade(player, grenadeType);
            if (success) {
                // 刷新GUI
                refreshGUI(player, inventory);
            }
            return;
        }

        // 检查是否是配件
        AttachmentType attachmentType = plugin.getModificationManager().resolveAttachmentType(clickedItem);
        if (attachmentType != null) {
            boolean success = buyGUI.purchaseAttachment(player, attachmentType);
            if (success) {
                // 刷新GUI
                refreshGUI(player, inventory);
            }
            return;
        }
    }

    /**
     * Redraws all four regions from the stored category, page and category page, without changing
     * that state.
     */
    private void refreshGUI(Player player, Inventory inventory) {
        BuyGUI.GunCategory category = buyGUI.getPlayerCurrentCategory(player);
        int page = buyGUI.getPlayerCurrentPage(player);
        int categoryPage = buyGUI.getPlayerCurrentCategoryPage(player);

        buyGUI.placeCategoryButtons(inventory, player, categoryPage);
        buyGUI.placeCategoryNavigation(inventory, player, categoryPage);
        buyGUI.placeGunsByCategory(inventory, category, player, page);
        buyGUI.placeSeparatorAndNavigation(inventory, player, category, page);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        Inventory inventory = event.getInventory();

        // State is cleared only when no viewers but the closing player are left and the title
        // matches, so any other 45-slot inventory is left alone.
        if (inventory.getSize() == 45 && inventory.getViewers().stream().allMatch(player::equals)) {
            String title = event.getView().getTitle();
            if (title.contains(plugin.getLanguageManager().getMessage("buy.gui_title"))) {
                buyGUI.clearPlayerState(player);
            }
        }
    }

}
