/*
 * Builds and runs a 45-slot chest shop where players browse guns, ammo, grenades and attachments
 * by category and buy them. Three UUID-keyed maps keep each player's chosen category, item page
 * and category-button page. openBuyGUI seeds those maps and has createBuyGUI draw four bands:
 * category buttons in slots 0-8, category paging in 9-17, items in 18-35 and item paging in 36-44.
 * The purchase methods recheck the balance, take payment either as currency items from the
 * inventory or through a configured console command, then hand over the goods and drop whatever
 * does not fit. The slot helpers near the end map a clicked slot back to its band or category.
 */
package com.Jalnenia.JalneNia.gui;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.enums.AttachmentType;
import com.Jalnenia.JalneNia.enums.GrenadeType;
import com.Jalnenia.JalneNia.guns.GunItemResolver;
import com.Jalnenia.JalneNia.guns.GunResolveResult;
import com.Jalnenia.JalneNia.managers.LanguageManager;
import com.Jalnenia.JalneNia.util.CatalogTags;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
 * 购买商店图形界面管理器
 * 负责创建、管理和处理购买界面的所有功能
 */
public class BuyGUI {
    /** 插件实例引用 */
    private final JalneNia plugin;
    /** 语言管理器引用 */
    private final LanguageManager languageManager;
    /** 玩家当前选择的分类 */
    private final Map<UUID, GunCategory> playerCurrentCategory;
    /** 玩家当前页码 */
    private final Map<UUID, Integer> playerCurrentPage;
    /** 玩家当前分类选择按钮页码 */
    private final Map<UUID, Integer> playerCurrentCategoryPage;

    /** 每页显示物品数量 */
    public static final int ITEMS_PER_PAGE = 18;
    /** 每页显示分类按钮数量 */
    public static final int CATEGORIES_PER_PAGE = 9;

    /**
     * 枪械分类枚举
     */
    public enum GunCategory {
        /**
         * Constant order matters because placeCategoryButtons and getCategoryBySlot index values()
         * by position. The 14 constants at 9 per page make two category pages. Page 0 holds PISTOL
         * through GRENADE (indexes 0-8). Page 1 holds the five attachment categories (indexes
         * 9-13), followed by four filler panes.
         */
        PISTOL(Material.WOODEN_HOE, ChatColor.GOLD),
        RIFLE(Material.IRON_SWORD, ChatColor.AQUA),
        SHOTGUN(Material.STONE_AXE, ChatColor.RED),
        SNIPER(Material.DIAMOND_SWORD, ChatColor.DARK_PURPLE),
        SMG(Material.IRON_AXE, ChatColor.YELLOW),
        DMR(Material.DIAMOND_AXE, ChatColor.LIGHT_PURPLE),
        LMG(Material.GOLDEN_AXE, ChatColor.RED),
        AMMO(Material.ARROW, ChatColor.GREEN),
        GRENADE(Material.TNT, ChatColor.DARK_RED),
        RIFLE_ATTACHMENT(Material.CANDLE, ChatColor.AQUA),
        SMG_ATTACHMENT(Material.WHITE_BANNER, ChatColor.YELLOW),
        SHOTGUN_ATTACHMENT(Material.SKELETON_SKULL,  ChatColor.RED),
        PISTOL_ATTACHMENT(Material.PINK_CANDLE, ChatColor.GOLD),
        SNIPER_ATTACHMENT(Material.PINK_BANNER, ChatColor.DARK_PURPLE);

        /**
         * Item type used as the icon of this category's button in the top row.
         */
        private final Material material;
        private final ChatColor color;
        /**
         * Enum constants are shared singletons, so this field is one value per constant for the
         * whole JVM, and the last BuyGUI constructed sets it for every caller.
         */
        private LanguageManager languageManager;

        GunCategory(Material material, ChatColor color) {
            this.material = material;
            this.color = color;
        }

        /**
         * 设置语言管理器
         * @param languageManager 语言管理器实例
         */
        public void setLanguageManager(LanguageManager languageManager) {
            // Called from the BuyGUI constructor for every constant; until that runs,
            // getLocalizedDisplayName falls back to the raw constant name.
            this.languageManager = languageManager;
        }

        /**
         * 获取本地化显示名称
         * @return 本地化显示名称
         */
        public String getLocalizedDisplayName() {
            // The message key is built from the lower-cased constant name, e.g. RIFLE_ATTACHMENT
            // becomes "buy.category.rifle_attachment". Locale.ROOT keeps that lower-casing the
            // same whatever the server's default locale is.
            if (languageManager != null) {
                return languageManager.getMessage("buy.category." + name().toLowerCase(Locale.ROOT));
            }
            return name();
        }

        public Material getMaterial() { return material; }
        public ChatColor getColor() { return color; }
    }

    /**
     * 构造函数
     * @param plugin 插件实例
     */
    public BuyGUI(JalneNia plugin) {
        // The language manager is taken once here and reused by every rendering and message method
        // in this class.
        this.plugin = plugin;
        this.languageManager = plugin.getLanguageManager(); // 获取语言管理器
        // Plain HashMaps with no locking. Entries persist after the GUI closes until
        // clearPlayerState removes them.
        this.playerCurrentCategory = new HashMap<>();
        this.playerCurrentPage = new HashMap<>();
        this.playerCurrentCategoryPage = new HashMap<>();

        // 设置分类的本地化显示名称
        for (GunCategory category : GunCategory.values()) {
            // Injects the language manager into the shared enum constants so category buttons
            // render localized names.
            category.setLanguageManager(languageManager);
        }
    }

    /**
     * 打开购买商店GUI
     * @param player 玩家实例
     */
    public void openBuyGUI(Player player) {
        // Opens the shop for a player, reusing any state left from an earlier visit.
        UUID playerId = player.getUniqueId();

        // 初始化状态
        if (!playerCurrentCategory.containsKey(playerId)) {
            playerCurrentCategory.put(playerId, GunCategory.PISTOL);
            playerCurrentPage.put(playerId, 0);
            playerCurrentCategoryPage.put(playerId, 0);
        }

        // A fresh inventory is built on every open; no inventory object is cached between visits.
        Inventory gui = createBuyGUI(player);
        player.openInventory(gui);
    }

    /**
     * 创建购买GUI界面
     * @param player 玩家实例
     * @return 创建的库存界面
     */
    private Inventory createBuyGUI(Player player) {
        // Reads the stored state with the same defaults openBuyGUI seeds (PISTOL, page 0), so it
        // still renders if the maps were cleared.
        UUID playerId = player.getUniqueId();
        GunCategory category = playerCurrentCategory.getOrDefault(playerId, GunCategory.PISTOL);
        int page = playerCurrentPage.getOrDefault(playerId, 0);
        // The four placement calls below must keep their order. placeGunsByCategory clears slots
        // 18-44, which includes the bottom navigation row, so placeSeparatorAndNavigation has to
        // run after it or its buttons would be wiped. placeCategoryButtons also clamps and stores
        // the category page before the navigation row is drawn.
        int categoryPage = playerCurrentCategoryPage.getOrDefault(playerId, 0);

        // 创建45格的GUI (5行 x 9列)
        Inventory gui = Bukkit.createInventory(null, 45, languageManager.getMessage("buy.gui_title"));

        // 放置分类按钮（0-8）
        placeCategoryButtons(gui, player, categoryPage);

        // 在分隔线中间添加分类按钮页码导航（9-17）
        placeCategoryNavigation(gui, player, categoryPage);

        // 放置选中分类的枪械（18-35）
        placeGunsByCategory(gui, category, player, page);

        // 放置分隔线和物品页码导航（36-44）
        placeSeparatorAndNavigation(gui, player, category, page);

        // Returned unopened; openBuyGUI shows it to the player.
        return gui;
    }

    /**
     * 放置分类按钮（第1行，支持多页）
     * @param gui 库存界面
     * @param player 玩家实例
     * @param categoryPage 分类页码
     */
    public void placeCategoryButtons(Inventory gui, Player player, int categoryPage) {
        // The selected category comes from stored state rather than a parameter, so the check mark
        // follows whatever was last stored.
        UUID playerId = player.getUniqueId();
        GunCategory currentCategory = playerCurrentCategory.getOrDefault(playerId, GunCategory.PISTOL);
        GunCategory[] allCategories = GunCategory.values();
        int totalCategories = allCategories.length;
        // Rounds up partial pages: ceil(14 / 9) = 2 category pages.
        int totalCategoryPages = (int) Math.ceil((double) totalCategories / CATEGORIES_PER_PAGE);

        // 确保页码有效
        if (categoryPage < 0) categoryPage = 0;
        // The totalCategoryPages > 0 guard keeps the page at 0 instead of -1 if there were no
        // categories at all.
        if (categoryPage >= totalCategoryPages && totalCategoryPages > 0) {
            categoryPage = totalCategoryPages - 1;
        }

        // 更新玩家的分类页码
        playerCurrentCategoryPage.put(playerId, categoryPage);

        // 计算当前页的分类范围
        int startIndex = categoryPage * CATEGORIES_PER_PAGE;
        // The clamped page is written back to playerCurrentCategoryPage just above, so later
        // clicks read the corrected value. Example: page 1 gives startIndex 9 and endIndex min(18,
        // 14) = 14.
        int endIndex = Math.min(startIndex + CATEGORIES_PER_PAGE, totalCategories);

        // 第一行槽位：0-8
        int[] categorySlots = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        // slotIndex advances together with i, so after the loop it points at the first unused
        // slot, where filler starts.
        int slotIndex = 0;

        // 放置当前页的分类按钮
        for (int i = startIndex; i < endIndex && slotIndex < categorySlots.length; i++, slotIndex++) {
            GunCategory category = allCategories[i];
            // Compared by identity against the stored category; only that button gets the bold
            // check mark.
            ItemStack categoryItem = createCategoryItem(category, category == currentCategory);
            gui.setItem(categorySlots[slotIndex], categoryItem);
        }

        // 填充剩余的槽位为分隔符
        int categoriesOnThisPage = endIndex - startIndex;
        // A full page of 9 skips this block. On page 1, five categories leave slotIndex at 5, so
        // slots 5-8 get panes.
        if (categoriesOnThisPage < CATEGORIES_PER_PAGE) {
            ItemStack separator = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta meta = separator.getItemMeta();
            if (meta != null) {
                // A single-space name gives the pane a blank tooltip instead of the item's default
                // name.
                meta.setDisplayName(" ");
                separator.setItemMeta(meta);
            }
            for (int fillerSlot = slotIndex; fillerSlot < categorySlots.length; fillerSlot++) {
                // Each slot gets its own clone, so no two slots share one ItemStack instance.
                gui.setItem(categorySlots[fillerSlot], separator.clone());
            }
        }
    }

    /**
     * 放置分类按钮的页码导航（分隔线中间）
     * @param gui 库存界面
     * @param player 玩家实例
     * @param categoryPage 分类页码
     */
    public void placeCategoryNavigation(Inventory gui, Player player, int categoryPage) {
        // Clamps the page the same way placeCategoryButtons does, but does not write the result
        // back to the map.
        GunCategory[] allCategories = GunCategory.values();
        int totalCategories = allCategories.length;
        int totalCategoryPages = (int) Math.ceil((double) totalCategories / CATEGORIES_PER_PAGE);

        // 确保页码有效
        if (categoryPage < 0) categoryPage = 0;
        if (categoryPage >= totalCategoryPages && totalCategoryPages > 0) {
            categoryPage = totalCategoryPages - 1;
        }

        // 创建分隔符物品
        ItemStack separator = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta separatorMeta = separator.getItemMeta();
        if (separatorMeta != null) {
            separatorMeta.setDisplayName(" ");
            separator.setItemMeta(separatorMeta);
        }

        // 填充分隔线（槽位9-17）- 作为导航线
        for (int slot = 9; slot <= 17; slot++) {
            // Slot 9 shows a previous arrow only past the first page, slot 13 shows page info
            // whenever there are two or more pages, and slot 17 shows a next arrow only before the
            // last page. Every other slot is a pane. With 2 pages on page 0: slot 9 is a pane,
            // slot 13 is paper "1/2" and slot 17 is an arrow.
            if (slot == 9 && categoryPage > 0 && totalCategoryPages > 1) {
                // 上一页按钮
                ItemStack prevButton = new ItemStack(Material.ARROW);
                ItemMeta prevMeta = prevButton.getItemMeta();
                if (prevMeta != null) {
                    prevMeta.setDisplayName(ChatColor.YELLOW + languageManager.getMessage("buy.previous_page"));
                    List<String> prevLore = new ArrayList<>();
                    Map<String, String> placeholders = new HashMap<>();
                    // "page" is the 0-based current index, which equals the 1-based number of the
                    // previous page; "next_page" is the current page's 1-based number. On index 1
                    // they are 1 and 2.
                    placeholders.put("page", String.valueOf(categoryPage));
                    placeholders.put("next_page", String.valueOf(categoryPage + 1));
                    prevLore.add(ChatColor.GRAY + languageManager.getMessage("buy.category_page_info", placeholders));
                    prevLore.add("");
                    prevLore.add(ChatColor.YELLOW + languageManager.getMessage("buy.click_to_previous"));
                    prevMeta.setLore(prevLore);
                    prevButton.setItemMeta(prevMeta);
                }
                gui.setItem(slot, prevButton);
            } else if (slot == 13 && totalCategoryPages > 1) {
                // 页码显示（中间位置）
                ItemStack pageInfo = new ItemStack(Material.PAPER);
                ItemMeta pageMeta = pageInfo.getItemMeta();
                if (pageMeta != null) {
                    Map<String, String> placeholders = new HashMap<>();
                    // Converts the 0-based index to the 1-based number shown to players.
                    placeholders.put("current", String.valueOf(categoryPage + 1));
                    placeholders.put("total", String.valueOf(totalCategoryPages));
                    pageMeta.setDisplayName(ChatColor.AQUA + languageManager.getMessage("buy.category_page_display", placeholders));
                    List<String> pageLore = new ArrayList<>();
                    pageLore.add(ChatColor.GRAY + languageManager.getMessage("buy.category_page_info_full", placeholders));
                    pageMeta.setLore(pageLore);
                    pageInfo.setItemMeta(pageMeta);
                }
                gui.setItem(slot, pageInfo);
            } else if (slot == 17 && categoryPage < totalCategoryPages - 1 && totalCategoryPages > 1) {
                // 下一页按钮
                ItemStack nextButton = new ItemStack(Material.ARROW);
                ItemMeta nextMeta = nextButton.getItemMeta();
                if (nextMeta != null) {
                    nextMeta.setDisplayName(ChatColor.YELLOW + languageManager.getMessage("buy.next_page"));
                    List<String> nextLore = new ArrayList<>();
                    Map<String, String> placeholders = new HashMap<>();
                    // categoryPage + 2 is the 1-based number of the following page: from index 0
                    // the lore says page 2.
                    placeholders.put("page", String.valueOf(categoryPage + 2));
                    placeholders.put("total", String.valueOf(totalCategoryPages));
                    nextLore.add(ChatColor.GRAY + languageManager.getMessage("buy.category_page_info_next", placeholders));
                    nextLore.add("");
                    nextLore.add(ChatColor.YELLOW + languageManager.getMessage("buy.click_to_next"));
                    nextMeta.setLore(nextLore);
                    nextButton.setItemMeta(nextMeta);
                }
                gui.setItem(slot, nextButton);
            } else {
                // 普通分隔符
                gui.setItem(slot, separator.clone());
            }
        }
    }

    /**
     * 放置分类按钮（第1行，支持多页），使用玩家当前的分类页码
     * @param gui 库存界面
     * @param player 玩家实例
     */
    public void placeCategoryButtons(Inventory gui, Player player) {
        // 获取玩家当前的分类页码
        int categoryPage = playerCurrentCategoryPage.getOrDefault(player.getUniqueId(), 0);
        // Because the three-argument overload clamps and stores the page, an out-of-range stored
        // page is corrected on this redraw.
        placeCategoryButtons(gui, player, categoryPage);
    }

    /**
     * 创建分类物品
     * @param category 枪械分类
     * @param isSelected 是否被选中
     * @return 分类物品
     */
    private ItemStack createCategoryItem(GunCategory category, boolean isSelected) {
        // The button's item type comes from the category constant. The meta block is skipped if
        // the item type has no meta.
        ItemStack item = new ItemStack(category.getMaterial());
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            String categoryName = category.getLocalizedDisplayName();
            String displayName = category.getColor() + categoryName;

            if (isSelected) {
                // A selected button is bolded and gets a green check mark after its colored name.
                displayName = ChatColor.BOLD + displayName + " " + ChatColor.GREEN + "✓";
            }

            meta.setDisplayName(displayName);

            List<String> lore = new ArrayList<>();
            Map<String, String> placeholders = new HashMap<>();
            // The placeholder receives the localized name without color codes; the color is
            // applied only to the display name.
            placeholders.put("category", categoryName);
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.category_click", placeholders));
            lore.add("");
            if (isSelected) {
                lore.add(ChatColor.GREEN + languageManager.getMessage("buy.category_selected"));
            } else {
                lore.add(ChatColor.YELLOW + languageManager.getMessage("buy.category_switch"));
            }

            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * 放置分隔线和页码导航（第5行）
     * @param gui 库存界面
     * @param player 玩家实例
     * @param category 当前选中的分类
     * @param page 当前页码
     */
    public void placeSeparatorAndNavigation(Inventory gui, Player player, GunCategory category, int page) {
        // 计算总页数
        List<Object> allItems = getAllItemsByCategory(category);
        // The item list is rebuilt here, separately from placeGunsByCategory, so each render scans
        // the gun definitions twice.
        int totalItems = allItems.size();
        // An empty category still counts as one page, so the bottom row renders as plain panes.
        // With 20 items, ceil(20 / 18) = 2 pages. The page argument is used as passed, with no
        // clamping here.
        int totalPages = (totalItems > 0) ? (int) Math.ceil((double) totalItems / ITEMS_PER_PAGE) : 1;

        // 确保页码有效
        if (totalPages < 1) totalPages = 1;

        // 创建分隔符物品
        ItemStack separator = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta separatorMeta = separator.getItemMeta();
        if (separatorMeta != null) {
            separatorMeta.setDisplayName(" ");
            separator.setItemMeta(separatorMeta);
        }

        // 填充分隔线（槽位36-44）- 作为导航线
        for (int slot = 36; slot <= 44; slot++) {
            // Same three-button layout as the category row, on slots 36, 40 and 44. With 2 pages
            // on index 1: slot 36 is a previous arrow, slot 40 reads "2/2" and slot 44 is a pane.
            if (slot == 36 && page > 0 && totalPages > 1) {
                // 上一页按钮（左边）
                gui.setItem(slot, createPreviousPageButton(page));
            } else if (slot == 40 && totalPages > 1) {
                // 页码显示（中间）
                gui.setItem(slot, createPageInfoButton(page + 1, totalPages));
            } else if (slot == 44 && page < totalPages - 1 && totalPages > 1) {
                // 下一页按钮（右边）
                gui.setItem(slot, createNextPageButton(page, totalPages));
            } else {
                // 普通分隔符
                gui.setItem(slot, separator.clone());
            }
        }
    }

    /**
     * 创建上一页按钮
     * @param currentPage 当前页码
     * @return 上一页按钮物品
     */
    private ItemStack createPreviousPageButton(int currentPage) {
        // Builds the item-area previous arrow; its placeholder meanings match the category-row
        // arrow.
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + languageManager.getMessage("buy.previous_page"));
            List<String> lore = new ArrayList<>();
            Map<String, String> placeholders = new HashMap<>();
            // On index 2, "page" is 2 (the previous page's 1-based number) and "next_page" is 3
            // (the current page's number).
            placeholders.put("page", String.valueOf(currentPage));
            placeholders.put("next_page", String.valueOf(currentPage + 1));
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.page_info", placeholders));
            lore.add("");
            lore.add(ChatColor.YELLOW + languageManager.getMessage("buy.click_to_previous"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * 创建下一页按钮
     * @param currentPage 当前页码
     * @param totalPages 总页数
     * @return 下一页按钮物品
     */
    private ItemStack createNextPageButton(int currentPage, int totalPages) {
        // Builds the item-area next arrow, which is only placed when a later page exists.
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + languageManager.getMessage("buy.next_page"));
            List<String> lore = new ArrayList<>();
            Map<String, String> placeholders = new HashMap<>();
            // From index 0 this shows page 2 of totalPages.
            placeholders.put("page", String.valueOf(currentPage + 2));
            placeholders.put("total", String.valueOf(totalPages));
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.page_info_next", placeholders));
            lore.add("");
            lore.add(ChatColor.YELLOW + languageManager.getMessage("buy.click_to_next"));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * 创建页码信息按钮
     * @param currentPage 当前页码
     * @param totalPages 总页数
     * @return 页码信息按钮物品
     */
    private ItemStack createPageInfoButton(int currentPage, int totalPages) {
        // Builds the page-info button; the caller passes currentPage already 1-based.
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            Map<String, String> placeholders = new HashMap<>();
            // The same placeholder map feeds both the title and the lore message.
            placeholders.put("current", String.valueOf(currentPage));
            placeholders.put("total", String.valueOf(totalPages));
            meta.setDisplayName(ChatColor.AQUA + languageManager.getMessage("buy.page_display", placeholders));
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.page_info_full", placeholders));
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * 获取所有物品（枪械、弹药、手雷、配件）按分类
     * @param category 枪械分类
     * @return 合并后的物品列表
     */
    public List<Object> getAllItemsByCategory(GunCategory category) {
        // The result is the concatenation of guns, then built-in ammo, then grenades, then
        // attachments, and paging slices this one list. A gun whose configured shop category is
        // AMMO, GRENADE or an attachment category is therefore listed before that category's
        // built-in entries.
        List<Object> allItems = new ArrayList<>();

        // 添加枪械
        allItems.addAll(getGunsByCategory(category));

        // 添加弹药（仅在预定义分类中）
        List<AmmoType> ammoInCategory = getAmmoByCategory(category);
        allItems.addAll(ammoInCategory);

        // 添加手雷（仅在预定义分类中）
        List<GrenadeType> grenadesInCategory = getGrenadesByCategory(category);
        allItems.addAll(grenadesInCategory);

        // 添加配件（根据分类）
        List<AttachmentType> attachmentsInCategory = getAttachmentsByCategory(category);
        allItems.addAll(attachmentsInCategory);

        return allItems;
    }

    /**
     * 放置指定分类的物品（枪械、弹药、手雷、配件）
     * @param gui 库存界面
     * @param category 枪械分类
     * @param player 玩家实例
     * @param page 当前页码
     */
    public void placeGunsByCategory(Inventory gui, GunCategory category, Player player, int page) {
        // Stores the page argument before it is clamped below, so the map holds the value as
        // passed.
        UUID playerId = player.getUniqueId();
        // 保存玩家状态
        playerCurrentCategory.put(playerId, category);
        playerCurrentPage.put(playerId, page);

        // 清空物品显示区域（第3-5行）
        for (int slot = 18; slot < 45; slot++) {
            // Clears slots 18-44, including the bottom navigation row, which must be drawn again
            // afterwards.
            gui.setItem(slot, null);
        }

        // 获取所有物品（枪械+弹药+手雷+配件）
        List<Object> allItems = getAllItemsByCategory(category);
        int totalItems = allItems.size();
        // An empty category gives 0 pages. Then only the negative clamp applies and endIndex is 0,
        // so no item is placed.
        int totalPages = (int) Math.ceil((double) totalItems / ITEMS_PER_PAGE);

        // 确保页码有效
        if (page < 0) page = 0;
        if (page >= totalPages && totalPages > 0) page = totalPages - 1;

        // Example with 25 items on page 1: startIndex 18, endIndex 25, so seven entries go into
        // slots 18-24.
        int startIndex = page * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, totalItems);
        int slot = 18; // 从第三行开始

        // The slot < 36 bound keeps items out of the bottom navigation row even if a slice were
        // longer than 18.
        for (int i = startIndex; i < endIndex && slot < 36; i++) {
            Object item = allItems.get(i);
            ItemStack displayItem = null;

            // Chooses the builder by runtime type; an object of any other type yields null and is
            // skipped.
            if (item instanceof GunDefinition) {
                displayItem = createBuyableGunDefinitionItem((GunDefinition) item, player);
            } else if (item instanceof AmmoType) {
                displayItem = createBuyableAmmoItem((AmmoType) item, player);
            } else if (item instanceof GrenadeType) {
                displayItem = createBuyableGrenadeItem((GrenadeType) item, player);
            } else if (item instanceof AttachmentType) {
                displayItem = createBuyableAttachmentItem((AttachmentType) item, player);
            }

            // slot advances only for non-null items, so an entry skipped before it shifts later
            // items left. A slot then maps to startIndex plus offset only when nothing earlier on
            // the page was skipped.
            if (displayItem != null) {
                gui.setItem(slot, displayItem);
                slot++;
            }
        }
    }

    /**
     * 放置指定分类的物品（枪械、弹药、手雷、配件），使用玩家当前的页码
     * @param gui 库存界面
     * @param category 枪械分类
     * @param player 玩家实例
     */
    public void placeGunsByCategory(Inventory gui, GunCategory category, Player player) {
        // Uses the stored page for this player, defaulting to 0.
        UUID playerId = player.getUniqueId();
        int page = playerCurrentPage.getOrDefault(playerId, 0);
        placeGunsByCategory(gui, category, player, page);
    }

    /**
     * 根据分类获取枪械
     * @param category 枪械分类
     * @return 该分类的枪械列表
     */
    private List<Object> getGunsByCategory(GunCategory category) {
        // Walks definitions in the order listGunDefinitionIds returns them. Missing definitions
        // and definitions with no behavior are left out.
        List<Object> guns = new ArrayList<>();
        for (String id : plugin.getConfigManager().listGunDefinitionIds()) {
            GunDefinition def = plugin.getConfigManager().getGunDefinition(id);
            if (def == null || def.getBehavior() == null) {
                continue;
            }
            // An entry is kept only when its resolved shop category is exactly the requested one.
            GunCategory defCat = resolveShopCategory(def);
            if (defCat == category) {
                guns.add(def);
            }
        }
        return guns;
    }

    /**
     * A non-empty shopCategory wins when it names a constant; the match is trimmed and
     * case-insensitive, e.g. " sniper " gives SNIPER. An unknown name logs a warning and falls
     * back to the behavior's core category. Returns null only when there is no behavior, which
     * getGunsByCategory already filters out.
     */
    private GunCategory resolveShopCategory(GunDefinition def) {
        String raw = def.getShopCategory();
        if (raw != null && !raw.isEmpty()) {
            try {
                return GunCategory.valueOf(raw.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                // Logged on every resolution, so an invalid value warns each time a category list
                // is built, which is at least twice per render.
                plugin.getLogger().warning("[BuyGUI] 无效 category「" + raw + "」枪械 id=" + def.getId());
            }
        }
        if (def.getBehavior() != null) {
            return mapCoreCategoryToShop(def.getBehavior().toGunCategory());
        }
        return null;
    }

    /**
     * Translates the core gun-category enum, a different type with the same-named values, into the
     * shop enum. Null, or any core value not listed below, ends up in RIFLE.
     */
    private static GunCategory mapCoreCategoryToShop(com.Jalnenia.JalneNia.enums.GunCategory gc) {
        if (gc == null) {
            return GunCategory.RIFLE;
        }
        switch (gc) {
            case PISTOL:
                return GunCategory.PISTOL;
            case RIFLE:
                return GunCategory.RIFLE;
            case SHOTGUN:
                return GunCategory.SHOTGUN;
            case SNIPER:
                return GunCategory.SNIPER;
            case SMG:
                return GunCategory.SMG;
            case DMR:
                return GunCategory.DMR;
            case LMG:
                return GunCategory.LMG;
            default:
                return GunCategory.RIFLE;
        }
    }

    /**
     * 根据分类获取弹药
     * @param category 枪械分类
     * @return 该分类的弹药列表
     */
    private List<AmmoType> getAmmoByCategory(GunCategory category) {
        // A fixed list of six ammo types, used only for the AMMO category; the order written here
        // is the order shown in the shop.
        List<AmmoType> ammo = new ArrayList<>();

        if (category == GunCategory.AMMO) {
            ammo.add(AmmoType.AMMO_9MM);
            ammo.add(AmmoType.AMMO_762);
            ammo.add(AmmoType.AMMO_556);
            ammo.add(AmmoType.AMMO_12);
            ammo.add(AmmoType.AMMO_50);
            ammo.add(AmmoType.AMMO_45);
        }

        return ammo;
    }

    /**
     * 根据分类获取手雷
     * @param category 枪械分类
     * @return 该分类的手雷列表
     */
    private List<GrenadeType> getGrenadesByCategory(GunCategory category) {
        List<GrenadeType> grenades = new ArrayList<>();

        // A fixed list of three grenade types, used only for the GRENADE category.
        if (category == GunCategory.GRENADE) {
            grenades.add(GrenadeType.HIGH_EXPLOSIVE);
            grenades.add(GrenadeType.MOLOTOV);
            grenades.add(GrenadeType.SMOKE);
        }

        return grenades;
    }

    /**
     * 根据分类获取配件
     * @param category 枪械分类
     * @return 该分类的配件列表
     */
    private List<AttachmentType> getAttachmentsByCategory(GunCategory category) {
        // Collects attachments whose own category matches the selected shop tab, in AttachmentType
        // declaration order.
        List<AttachmentType> attachments = new ArrayList<>();
        AttachmentType.AttachmentCategory attachmentCategory = null;

        // 将GUI分类映射到AttachmentCategory
        switch (category) {
            case RIFLE_ATTACHMENT:
                attachmentCategory = AttachmentType.AttachmentCategory.RIFLE_ATTACHMENT;
                break;
            case SMG_ATTACHMENT:
                attachmentCategory = AttachmentType.AttachmentCategory.SMG_ATTACHMENT;
                break;
            case SHOTGUN_ATTACHMENT:
                attachmentCategory = AttachmentType.AttachmentCategory.SHOTGUN_ATTACHMENT;
                break;
            case PISTOL_ATTACHMENT:
                attachmentCategory = AttachmentType.AttachmentCategory.PISTOL_ATTACHMENT;
                break;
            case SNIPER_ATTACHMENT:
                attachmentCategory = AttachmentType.AttachmentCategory.SNIPER_ATTACHMENT;
                break;
        }

        if (attachmentCategory != null) {
            for (AttachmentType attachment : AttachmentType.values()) {
                if (attachment.getCategory() == attachmentCategory) {
                    attachments.add(attachment);
                }
            }
        }

        return attachments;
    }

    /**
     * 创建可购买的枪械物品
     * @param def 枪械配置
     * @param player 玩家实例（用于显示购买相关信息）
     * @return 枪械物品
     */
    private ItemStack createBuyableGunDefinitionItem(GunDefinition def, Player player) {
        // Returns null for undefined or unresolvable guns; placeGunsByCategory then skips the
        // entry without leaving a gap.
        if (def == null || def.getBehavior() == null) {
            return null;
        }
        // The resolver supplies the display material, name and stats shown in the lore.
        GunResolveResult stats = GunItemResolver.fromDefinition(plugin, def);
        if (stats == null) {
            return null;
        }
        ItemStack item = new ItemStack(stats.getEffectiveMaterial(), 1);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + stats.getDisplayNameForUi());

            List<String> lore = new ArrayList<>();
            Map<String, String> placeholders = new HashMap<>();

            placeholders.put("damage", String.valueOf(stats.getDamage()));
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.damage") + ": " +
                    ChatColor.RED + stats.getDamage());
            placeholders.put("magazine", String.valueOf(stats.getMagazineSize()));
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.magazine") + ": " +
                    ChatColor.YELLOW + stats.getMagazineSize());
            // The fire rate is truncated to an int, e.g. 599.9 is shown as 599 RPM.
            placeholders.put("fire_rate", String.valueOf((int) stats.getFireRate()));
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.fire_rate") + ": " +
                    ChatColor.AQUA + (int) stats.getFireRate() + " RPM");
            placeholders.put("reload_time", String.valueOf(stats.getReloadTime()));
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.reload_time") + ": " +
                    ChatColor.LIGHT_PURPLE + stats.getReloadTime() + languageManager.getMessage("buy.unit_seconds"));
            placeholders.put("bullet_speed", String.valueOf(stats.getBulletSpeed()));
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.bullet_speed") + ": " +
                    ChatColor.GREEN + stats.getBulletSpeed() + languageManager.getMessage("buy.unit_meters_per_second"));

            lore.add("");

            // The price is looked up by gun id. The balance is read once for each displayed item,
            // so in PlaceholderAPI mode every render calls it once per gun on the page.
            double price = plugin.getConfigManager().getGunPrice(def.getId());
            double playerBalance = getPlayerBalance(player);
            placeholders.put("price", String.valueOf(price));
            placeholders.put("balance", String.valueOf(playerBalance));
            lore.add(ChatColor.GOLD + languageManager.getMessage("buy.price") + ": " +
                    ChatColor.YELLOW + price + getCurrencyUnitLabel());
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.balance") + ": " +
                    ChatColor.GREEN + playerBalance + getCurrencyUnitLabel());

            lore.add("");
            // The affordability line reflects the balance at render time only; the purchase
            // methods check the balance again.
            if (playerBalance >= price) {
                lore.add(ChatColor.GREEN + languageManager.getMessage("buy.click_to_buy"));
            } else {
                lore.add(ChatColor.RED + languageManager.getMessage("buy.insufficient_balance"));
            }

            meta.setLore(lore);
            // Marks the meta through CatalogTags with the gun id, and sets custom model data
            // computed from that same id.
            CatalogTags.applyGun(meta, plugin, def.getId());
            meta.setCustomModelData(CatalogTags.gunCustomModelData(def.getId()));
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * 创建可购买的弹药物品
     * @param ammoType 弹药类型
     * @param player 玩家实例（用于显示购买相关信息）
     * @return 弹药物品
     */
    private ItemStack createBuyableAmmoItem(AmmoType ammoType, Player player) {
        // The stack of 64 matches the amount purchaseAmmo hands out.
        ItemStack item = new ItemStack(ammoType.getMaterial(), 64);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + ammoType.getLocalizedDisplayName());

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + ammoType.getLocalizedDescription());
            lore.add("");

            double price = getAmmoPrice(ammoType);
            double playerBalance = getPlayerBalance(player);
            lore.add(ChatColor.GOLD + languageManager.getMessage("buy.price") + ": " +
                    ChatColor.YELLOW + price + getCurrencyUnitLabel());
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.balance") + ": " +
                    ChatColor.GREEN + playerBalance + getCurrencyUnitLabel());

            lore.add("");
            if (playerBalance >= price) {
                lore.add(ChatColor.GREEN + languageManager.getMessage("buy.click_to_buy"));
            } else {
                lore.add(ChatColor.RED + languageManager.getMessage("buy.insufficient_balance"));
            }

            meta.setLore(lore);
            CatalogTags.applyAmmo(meta, plugin, ammoType);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * 创建可购买的手雷物品
     * @param grenadeType 手雷类型
     * @param player 玩家实例（用于显示购买相关信息）
     * @return 手雷物品
     */
    private ItemStack createBuyableGrenadeItem(GrenadeType grenadeType, Player player) {
        // The stack of 16 matches the count purchaseGrenade requests from the grenade manager.
        ItemStack item = new ItemStack(grenadeType.getMaterial(), 16);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.RED + grenadeType.getLocalizedDisplayName());

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + grenadeType.getLocalizedDescription());
            lore.add("");

            double price = getGrenadePrice(grenadeType);
            double playerBalance = getPlayerBalance(player);
            lore.add(ChatColor.GOLD + languageManager.getMessage("buy.price") + ": " +
                    ChatColor.YELLOW + price + getCurrencyUnitLabel());
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.balance") + ": " +
                    ChatColor.GREEN + playerBalance + getCurrencyUnitLabel());

            lore.add("");
            if (playerBalance >= price) {
                lore.add(ChatColor.GREEN + languageManager.getMessage("buy.click_to_buy"));
            } else {
                lore.add(ChatColor.RED + languageManager.getMessage("buy.insufficient_balance"));
            }

            meta.setLore(lore);
            CatalogTags.applyGrenade(meta, plugin, grenadeType);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * 创建可购买的配件物品
     * @param attachmentType 配件类型
     * @param player 玩家实例（用于显示购买相关信息）
     * @return 配件物品
     */
    private ItemStack createBuyableAttachmentItem(AttachmentType attachmentType, Player player) {
        // A single item, matching the one attachment stack purchaseAttachment gives.
        ItemStack item = new ItemStack(attachmentType.getMaterial());
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + attachmentType.getLocalizedDisplayName());

            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + attachmentType.getLocalizedDescription());
            lore.add("");

            // 显示配件效果
            if (attachmentType.getMagazineBonus() > 0) {
                lore.add(ChatColor.GREEN + "+" + (int)(attachmentType.getMagazineBonus() * 100) + "% " + 
                         languageManager.getMessage("buy.attachment.magazine"));
            }
            if (attachmentType.getReloadSpeedBonus() > 0) {
                lore.add(ChatColor.GREEN + "+" + (int)(attachmentType.getReloadSpeedBonus() * 100) + "% " + 
                         languageManager.getMessage("buy.attachment.reload_speed"));
            }
            if (attachmentType.getSoundReduction() > 0) {
                lore.add(ChatColor.BLUE + "-" + (int)(attachmentType.getSoundReduction() * 100) + "% " + 
                         languageManager.getMessage("buy.attachment.sound"));
            }
            if (attachmentType.getRecoilReduction() > 0) {
                lore.add(ChatColor.YELLOW + "-" + (int)(attachmentType.getRecoilReduction() * 100) + "% " + 
                         languageManager.getMessage("buy.attachment.recoil"));
            }
            if (attachmentType.getSpreadReduction() > 0) {
                lore.add(ChatColor.YELLOW + "-" + (int)(attachmentType.getSpreadReduction() * 100) + "% " + 
                         languageManager.getMessage("buy.attachment.spread"));
            }                

            lore.add("");

            double price = getAttachmentPrice(attachmentType);
            double playerBalance = getPlayerBalance(player);
            lore.add(ChatColor.GOLD + languageManager.getMessage("buy.price") + ": " +
                    ChatColor.YELLOW + price + getCurrencyUnitLabel());
            lore.add(ChatColor.GRAY + languageManager.getMessage("buy.balance") + ": " +
                    ChatColor.GREEN + playerBalance + getCurrencyUnitLabel());

            lore.add("");
            if (playerBalance >= price) {
                lore.add(ChatColor.GREEN + languageManager.getMessage("buy.click_to_buy"));
            } else {
                lore.add(ChatColor.RED + languageManager.getMessage("buy.insufficient_balance"));
            }

            meta.setLore(lore);
            // Model data is 2000 plus the enum ordinal, e.g. ordinal 3 gives 2003. Inserting or
            // reordering AttachmentType constants shifts the value for every later attachment.
            meta.setCustomModelData(2000 + attachmentType.ordinal());
            CatalogTags.applyAttachment(meta, plugin, attachmentType);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * 获取弹药价格
     * @param ammoType 弹药类型
     * @return 价格
     */
    public double getAmmoPrice(AmmoType ammoType) {
        // 将弹药类型映射到配置文件中的键
        String ammoKey = ammoType.name().toLowerCase();
        // The key is the lower-cased constant name, e.g. AMMO_9MM becomes "ammo_9mm". It is looked
        // up in the same getGunPrice table that gun ids use.
        return plugin.getConfigManager().getGunPrice(ammoKey);
    }

    /**
     * 获取手雷价格
     * @param grenadeType 手雷类型
     * @return 手雷价格
     */
    public double getGrenadePrice(GrenadeType grenadeType) {
        // 将手雷类型映射到配置文件中的键
        String grenadeKey = grenadeType.name().toLowerCase(Locale.ROOT);
        // The key is the lower-cased constant name, e.g. HIGH_EXPLOSIVE becomes "high_explosive",
        // looked up in the gun price table.
        return plugin.getConfigManager().getGunPrice(grenadeKey);
    }

    /**
     * In item-currency mode the label is the material name with spaces, so GOLD_INGOT gives "100.0
     * × GOLD INGOT" after a price of 100. Otherwise the localized coin unit is appended.
     */
    private String getCurrencyUnitLabel() {
        if (plugin.getConfigManager().isItemBuyCurrency()) {
            return " × " + plugin.getConfigManager().getBuyCurrencyItemMaterial().name().replace('_', ' ');
        }
        return languageManager.getMessage("buy.unit_coins");
    }

    /**
     * In item mode the balance is the count of the currency material. Otherwise the configured
     * placeholder is resolved through PlaceholderAPI by reflection, so that library is never
     * referenced at compile time.
     */
    private double getPlayerBalance(Player player) {
        if (plugin.getConfigManager().isItemBuyCurrency()) {
            return countMaterial(player, plugin.getConfigManager().getBuyCurrencyItemMaterial());
        }
        String balancePlaceholder = plugin.getConfigManager().getBalancePlaceholder();
        String balanceString = "0";
        // Without PlaceholderAPI installed, or when the reflective call throws, the string stays
        // "0" and the balance is 0.0.
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                Class<?> placeholderAPI = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                Method setPlaceholders = placeholderAPI.getMethod("setPlaceholders", Player.class, String.class);
                balanceString = (String) setPlaceholders.invoke(null, player, balancePlaceholder);
            } catch (Exception e) {
                balanceString = "0";
            }
        }
        try {
            // Only plain numbers parse: "1500.5" works, but a formatted "1,500" throws and yields
            // 0.0.
            return Double.parseDouble(balanceString);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Sums the amount of every stack whose type matches exactly; names and other meta are ignored,
     * so any item of that material counts.
     */
    private int countMaterial(Player player, Material mat) {
        int n = 0;
        for (ItemStack it : player.getInventory().getContents()) {
            if (it != null && it.getType() == mat) {
                n += it.getAmount();
            }
        }
        return n;
    }

    /**
     * Walks slots in order, taking from each matching stack until the amount is covered. Example:
     * taking 10 from stacks of 4 and 64 clears the first and leaves the second at 58. Returns true
     * only when the full amount was removed.
     */
    private boolean removeMaterial(Player player, Material mat, int amount) {
        int remaining = amount;
        ItemStack[] contents = player.getInventory().getContents();
        for (int i = 0; i < contents.length && remaining > 0; i++) {
            ItemStack stack = contents[i];
            if (stack != null && stack.getType() == mat) {
                int take = Math.min(remaining, stack.getAmount());
                int left = stack.getAmount() - take;
                remaining -= take;
                if (left <= 0) {
                    contents[i] = null;
                } else {
                    stack.setAmount(left);
                }
            }
        }
        // Nulling an array element does not by itself touch the inventory, so the edited array is
        // written back in one call.
        player.getInventory().setContents(contents);
        return remaining <= 0;
    }

    /**
     * 扣款：道具经济时扣背包物；否则执行配置中的钱包指令。
     */
    private boolean deductPurchase(Player player, double price) {
        // Item mode rounds the price up to whole items, e.g. 12.5 needs 13. The result of
        // removeMaterial decides success.
        if (plugin.getConfigManager().isItemBuyCurrency()) {
            int need = (int) Math.ceil(price);
            return removeMaterial(player, plugin.getConfigManager().getBuyCurrencyItemMaterial(), need);
        }
        String command = plugin.getConfigManager().getDeductCommand()
                .replace("{player}", player.getName())
                .replace("{amount}", String.valueOf(price));
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        return true;
    }

    /**
     * 购买枪械（使用配置表中的键）
     * @param player 玩家实例
     * @param def 枪械配置
     * @return 购买是否成功
     */
    public boolean purchaseGun(Player player, GunDefinition def) {
        // Order is price, balance check, payment, item creation, delivery, then message. The
        // insufficient-funds path returns before anything is taken.
        if (def == null) {
            return false;
        }
        double price = plugin.getConfigManager().getGunPrice(def.getId());
        double playerBalance = getPlayerBalance(player);

        if (playerBalance < price) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("price", String.valueOf(price));
            placeholders.put("balance", String.valueOf(playerBalance));
            player.sendMessage(languageManager.getMessage("buy.insufficient_funds", placeholders));
            return false;
        }

        if (!deductPurchase(player, price)) {
            return false;
        }

        // The gun item is built by the gun command after payment has been taken.
        ItemStack gunItem = plugin.getGunCommand().createGunItemStack(def);
        if (gunItem == null) {
            return false;
        }
        // addItem returns the stacks that did not fit; each one is dropped at the player's feet.
        player.getInventory().addItem(gunItem).values()
                .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));

        // Stats are resolved again only for the display name, falling back to the definition's own
        // name when resolution fails.
        GunResolveResult stats = GunItemResolver.fromDefinition(plugin, def);
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("gun", stats != null ? stats.getDisplayNameForUi() : def.getDisplayName());
        placeholders.put("price", String.valueOf(price));
        player.sendMessage(languageManager.getMessage("buy.purchase_success", placeholders));

        return true;
    }

    /**
     * 购买弹药
     * @param player 玩家实例
     * @param ammoType 弹药类型
     * @return 购买是否成功
     */
    public boolean purchaseAmmo(Player player, AmmoType ammoType) {
        // Same flow as purchaseGun. The 64-stack gets the same name, description and CatalogTags
        // ammo marking as the shop icon, but no price lore.
        double price = getAmmoPrice(ammoType);
        double playerBalance = getPlayerBalance(player);

        if (playerBalance < price) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("price", String.valueOf(price));
            placeholders.put("balance", String.valueOf(playerBalance));
            player.sendMessage(languageManager.getMessage("buy.insufficient_funds", placeholders));
            return false;
        }

        if (!deductPurchase(player, price)) {
            return false;
        }

        ItemStack ammoItem = new ItemStack(ammoType.getMaterial(), 64);
        ItemMeta meta = ammoItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.YELLOW + ammoType.getLocalizedDisplayName());
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + ammoType.getLocalizedDescription());
            meta.setLore(lore);
            CatalogTags.applyAmmo(meta, plugin, ammoType);
            ammoItem.setItemMeta(meta);
        }
        player.getInventory().addItem(ammoItem).values()
                .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));

        Map<String, String> placeholders = new HashMap<>();
        // The success message reuses the "gun" placeholder for the ammo name.
        placeholders.put("gun", ammoType.getLocalizedDisplayName());
        placeholders.put("price", String.valueOf(price));
        player.sendMessage(languageManager.getMessage("buy.purchase_success", placeholders));

        return true;
    }

    /**
     * 购买手雷
     * @param player 玩家实例
     * @param grenadeType 手雷类型
     * @return 购买是否成功
     */
    public boolean purchaseGrenade(Player player, GrenadeType grenadeType) {
        // Same check-then-pay flow; the grenade manager builds a stack of 16 after payment.
        double price = getGrenadePrice(grenadeType);
        double playerBalance = getPlayerBalance(player);

        if (playerBalance < price) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("price", String.valueOf(price));
            placeholders.put("balance", String.valueOf(playerBalance));
            player.sendMessage(languageManager.getMessage("buy.insufficient_funds", placeholders));
            return false;
        }

        if (!deductPurchase(player, price)) {
            return false;
        }

        // 给玩家手雷
        ItemStack grenadeItem = plugin.getGrenadeManager().createGrenadeItem(grenadeType, 16);
        player.getInventory().addItem(grenadeItem).values()
                .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("gun", grenadeType.getLocalizedDisplayName());
        placeholders.put("price", String.valueOf(price));
        player.sendMessage(languageManager.getMessage("buy.purchase_success", placeholders));

        return true;
    }

    /**
     * 获取配件价格
     * @param attachmentType 配件类型
     * @return 配件价格
     */
    public double getAttachmentPrice(AttachmentType attachmentType) {
        // The configured price for the attachment's key wins; the attachment's own price is the
        // default passed to the config lookup.
        String attachmentKey = attachmentType.getKey();
        // 使用配件自身的价格作为默认价格
        double defaultPrice = attachmentType.getPrice();
        return plugin.getConfigManager().getAttachmentPrice(attachmentKey, defaultPrice);
    }

    /**
     * 购买配件
     * @param player 玩家实例
     * @param attachmentType 配件类型
     * @return 购买是否成功
     */
    public boolean purchaseAttachment(Player player, AttachmentType attachmentType) {
        double price = getAttachmentPrice(attachmentType);
        double playerBalance = getPlayerBalance(player);

        if (playerBalance < price) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("price", String.valueOf(price));
            placeholders.put("balance", String.valueOf(playerBalance));
            player.sendMessage(languageManager.getMessage("buy.insufficient_funds", placeholders));
            return false;
        }

        if (!deductPurchase(player, price)) {
            return false;
        }

        // The modification manager builds the base stack; setDisplayName and setLore then replace
        // its name and lore with the localized name and a single description line.
        ItemStack attachmentItem = plugin.getModificationManager().buildAttachmentItemStack(attachmentType);
        ItemMeta meta = attachmentItem.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + attachmentType.getLocalizedDisplayName());
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + attachmentType.getLocalizedDescription());
            meta.setLore(lore);
            attachmentItem.setItemMeta(meta);
        }
        player.getInventory().addItem(attachmentItem).values()
                .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("gun", attachmentType.getLocalizedDisplayName());
        placeholders.put("price", String.valueOf(price));
        player.sendMessage(languageManager.getMessage("buy.purchase_success", placeholders));

        return true;
    }

    /**
     * 根据槽位获取分类（第1行，需要考虑分页）
     * @param slot 槽位
     * @param categoryPage 当前分类页码
     * @return 对应的枪械分类，未找到返回null
     */
    public GunCategory getCategoryBySlot(int slot, int categoryPage) {
        // 检查是否是导航按钮位置
        if (slot == 9 || slot == 13 || slot == 17) {
            // Example: category page 1, slot 2 gives index 11, SHOTGUN_ATTACHMENT. Slot 6 on page
            // 1 gives index 15, past the 14 constants, so it returns null because that slot holds
            // a filler pane.
            return null; // 导航按钮位置，不是分类按钮
        }

        // 检查是否是分类按钮位置（0-8）
        if (slot < 0 || slot > 8) {
            return null;
        }

        // categoryPage is not clamped here; a negative page gives a negative index, which the
        // range check turns into null.
        GunCategory[] allCategories = GunCategory.values();
        int startIndex = categoryPage * CATEGORIES_PER_PAGE;
        int categoryIndex = startIndex + slot;

        if (categoryIndex >= 0 && categoryIndex < allCategories.length) {
            return allCategories[categoryIndex];
        }

        return null;
    }

    /**
     * 根据槽位获取分类（第1行，按第一页计算）
     * @param slot 槽位
     * @return 对应的枪械分类，未找到返回null
     */
    public GunCategory getCategoryBySlot(int slot) {
        // Always treats the first category page as shown.
        return getCategoryBySlot(slot, 0);
    }

    /**
     * 检查槽位是否是分类按钮（第1行）
     * @param slot 槽位
     * @return 是否是分类按钮
     */
    public boolean isCategorySlot(int slot) {
        // Also true for filler panes, so getCategoryBySlot is what tells a real button from
        // filler.
        return slot >= 0 && slot <= 8;
    }

    /**
     * 检查槽位是否是分类导航按钮（第2行）
     * @param slot 槽位
     * @return 是否是分类导航按钮
     */
    public boolean isCategoryNavigationSlot(int slot) {
        // 槽位9, 13, 17是分类导航区域
        // 13: 页码信息按钮，9: 上一页按钮，17: 下一页按钮
        return slot == 9 || slot == 13 || slot == 17;
    }

    /**
     * 获取玩家当前的分类页码
     * @param player 玩家实例
     * @return 当前分类页码
     */
    public int getPlayerCurrentCategoryPage(Player player) {
        // Reads the stored page, defaulting to 0.
        return playerCurrentCategoryPage.getOrDefault(player.getUniqueId(), 0);
    }

    /**
     * 设置玩家的分类页码
     * @param player 玩家实例
     * @param categoryPage 分类页码
     */
    public void setPlayerCategoryPage(Player player, int categoryPage) {
        UUID playerId = player.getUniqueId();
        GunCategory[] allCategories = GunCategory.values();
        // Clamped the same way placeCategoryButtons clamps, so a request for page 5 stores page 1.
        int totalCategoryPages = (int) Math.ceil((double) allCategories.length / CATEGORIES_PER_PAGE);

        // 确保页码有效
        if (categoryPage < 0) categoryPage = 0;
        if (categoryPage >= totalCategoryPages && totalCategoryPages > 0) {
            categoryPage = totalCategoryPages - 1;
        }

        playerCurrentCategoryPage.put(playerId, categoryPage);
    }

    /**
     * 检查槽位是否是枪械物品（第3-4行）
     * @param slot 槽位
     * @return 是否是枪械物品
     */
    public boolean isGunSlot(int slot) {
        // Slots 18-35 are exactly the 18 item slots per page.
        return slot >= 18 && slot < 36;
    }

    /**
     * 检查槽位是否是物品页码导航按钮（第5行）
     * @param slot 槽位
     * @return 是否是物品页码导航按钮
     */
    public boolean isItemNavigationSlot(int slot) {
        // Also true when those slots hold plain panes, such as on the first or last page or when
        // there is only one page.
        return slot == 36 || slot == 40 || slot == 44;
    }

    /**
     * 检查槽位是否是物品页码导航按钮
     * @param slot 槽位
     * @return 是否是导航按钮
     */
    public boolean isNavigationSlot(int slot) {
        // Same answer as isItemNavigationSlot; the category navigation slots are not included.
        return isItemNavigationSlot(slot);
    }

    /**
     * 获取玩家当前选择的分类
     * @param player 玩家实例
     * @return 当前选择的分类
     */
    public GunCategory getPlayerCurrentCategory(Player player) {
        // The PISTOL default matches the seed used by openBuyGUI.
        return playerCurrentCategory.getOrDefault(player.getUniqueId(), GunCategory.PISTOL);
    }

    /**
     * 获取玩家当前的页码
     * @param player 玩家实例
     * @return 当前页码
     */
    public int getPlayerCurrentPage(Player player) {
        return playerCurrentPage.getOrDefault(player.getUniqueId(), 0);
    }

    /**
     * 设置玩家当前选择的分类
     * @param player 玩家实例
     * @param category 分类
     */
    public void setPlayerCategory(Player player, GunCategory category) {
        // Resets the item page to 0 so a new category starts at its first page; the
        // category-button page is left unchanged.
        UUID playerId = player.getUniqueId();
        playerCurrentCategory.put(playerId, category);
        // 切换分类时重置页码
        playerCurrentPage.put(playerId, 0);
    }

    /**
     * 设置玩家的页码
     * @param player 玩家实例
     * @param page 页码
     */
    public void setPlayerPage(Player player, int page) {
        // Clamps against the current category's item count, recomputing the full list. For an
        // empty category totalPages is 0 and only the negative clamp applies.
        UUID playerId = player.getUniqueId();
        GunCategory category = playerCurrentCategory.getOrDefault(playerId, GunCategory.PISTOL);
        List<Object> allItems = getAllItemsByCategory(category);
        int totalPages = (int) Math.ceil((double) allItems.size() / ITEMS_PER_PAGE);

        // 确保页码有效
        if (page < 0) page = 0;
        if (page >= totalPages && totalPages > 0) page = totalPages - 1;

        playerCurrentPage.put(playerId, page);
    }

    /**
     * 清理玩家状态
     * @param player 玩家实例
     */
    public void clearPlayerState(Player player) {
        // Removes all three entries together; the next openBuyGUI seeds the player again with
        // PISTOL and page 0.
        UUID playerId = player.getUniqueId();
        playerCurrentCategory.remove(playerId);
        playerCurrentPage.remove(playerId);
        playerCurrentCategoryPage.remove(playerId);
    }
}
