/*
 * Catalogues every purchasable gun attachment. Each constant fixes a key, the item material that
 * represents it, the weapon family it belongs to, a price and five stat modifiers. The key drives
 * both the language lookups under buy.attachment.<key> and AttachmentSlot.canInstall, which tests
 * it by substring, so renaming a key can change which slot accepts it. getByMaterial turns a held
 * item back into an attachment only when its material is unique in the table. The nested
 * AttachmentCategory groups the constants by weapon family.
 */
package com.Jalnenia.JalneNia.enums;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.managers.LanguageManager;

import org.bukkit.Material;

/**
 * 配件类型枚举
 */
public enum AttachmentType {
    // 步枪配件
    RIFLE_MAG_LEVEL2("rifle_mag_level2", Material.CANDLE, AttachmentCategory.RIFLE_ATTACHMENT, 90000, 0.2, 0.1, 0.0, 0.0, 0.0),
    /**
     * Arguments are positional: key, material, category, price, then the magazine, reload, sound,
     * recoil and spread modifiers. Here the price is 40000, the magazine bonus 0.1 and the reload
     * bonus 0.03, with all others 0.0. Swapping two doubles still compiles and silently moves a
     * stat.
     */
    RIFLE_MAG_LEVEL1("rifle_mag_level1", Material.RED_CANDLE, AttachmentCategory.RIFLE_ATTACHMENT, 40000, 0.1, 0.03, 0.0, 0.0, 0.0),
    RIFLE_SILENCER_LEVEL1("rifle_silencer_level1", Material.ORANGE_CANDLE, AttachmentCategory.RIFLE_ATTACHMENT, 30000, 0.0, 0.0, 0.5, 0.01, 0.0),
    RIFLE_SILENCER_LEVEL2("rifle_silencer_level2", Material.WHITE_CANDLE, AttachmentCategory.RIFLE_ATTACHMENT, 80000, 0.0, 0.0, 0.75, 0.05, 0.0),
    RIFLE_COMPENSATOR_LEVEL1("rifle_compensator_level1", Material.SHULKER_SHELL, AttachmentCategory.RIFLE_ATTACHMENT, 25000, 0.0, 0.0, 0.0, 0.03, 0.0),
    RIFLE_COMPENSATOR_LEVEL2("rifle_compensator_level2", Material.POPPED_CHORUS_FRUIT, AttachmentCategory.RIFLE_ATTACHMENT, 70000, 0.0, 0.0, 0.0, 0.13, 0.0),
    /**
     * Lasers are the only entries with a non-zero spread reduction (0.2). Their key contains
     * laser, so canInstall lets them into either the side or the under rail.
     */
    RIFLE_LASER("rifle_laser", Material.BIRCH_BUTTON, AttachmentCategory.RIFLE_ATTACHMENT, 50000, 0.0, 0.0, 0.0, 0.0, 0.2),
    /**
     * Grip keys contain grip and so pass canInstall only for UNDER_RAIL. Grips carry nothing but a
     * recoil reduction of 0.08.
     */
    RIFLE_GRIP("rifle_grip", Material.OAK_BUTTON, AttachmentCategory.RIFLE_ATTACHMENT, 40000, 0.0, 0.0, 0.0, 0.08, 0.0),
    RIFLE_STOCK_LEVEL1("rifle_stock_level1", Material.GRAY_CANDLE, AttachmentCategory.RIFLE_ATTACHMENT, 10000, 0.0, 0.0, 0.0, 0.02, 0.0),
    RIFLE_STOCK_LEVEL2("rifle_stock_level2", Material.BROWN_CANDLE, AttachmentCategory.RIFLE_ATTACHMENT, 90000, 0.0, 0.0, 0.0, 0.1, 0.0),
    
    // 冲锋枪配件
    SMG_MAG_LEVEL2("smg_mag_level2", Material.WHITE_BANNER, AttachmentCategory.SMG_ATTACHMENT, 80000, 0.15, 0.09, 0.0, 0.0, 0.0),
    /**
     * For SMG magazines, level 2 (above) gives a 0.15 magazine bonus and a 0.09 reload bonus,
     * while level 1 gives 0.08 and 0.03.
     */
    SMG_MAG_LEVEL1("smg_mag_level1", Material.LIGHT_GRAY_BANNER, AttachmentCategory.SMG_ATTACHMENT, 30000, 0.08, 0.03, 0.0, 0.0, 0.0),
    SMG_SILENCER_LEVEL1("smg_silencer_level1", Material.GRAY_BANNER, AttachmentCategory.SMG_ATTACHMENT, 20000, 0.0, 0.0, 0.5, 0.01, 0.0),
    SMG_SILENCER_LEVEL2("smg_silencer_level2", Material.BLACK_BANNER, AttachmentCategory.SMG_ATTACHMENT, 70000, 0.0, 0.0, 0.75, 0.05, 0.0),
    SMG_GRIP("smg_grip", Material.OAK_BUTTON, AttachmentCategory.SMG_ATTACHMENT, 40000, 0.0, 0.0, 0.0, 0.08, 0.0),
    SMG_STOCK_LEVEL1("smg_stock_level1", Material.BROWN_BANNER, AttachmentCategory.SMG_ATTACHMENT, 9000, 0.0, 0.0, 0.0, 0.02, 0.0),
    SMG_STOCK_LEVEL2("smg_stock_level2", Material.ORANGE_BANNER, AttachmentCategory.SMG_ATTACHMENT, 20000, 0.0, 0.0, 0.0, 0.05, 0.0),

    // 霰弹枪配件
    SHOTGUN_SILENCER_LEVEL1("shotgun_silencer_level1", Material.SKELETON_SKULL, AttachmentCategory.SHOTGUN_ATTACHMENT, 10000, 0.0, 0.0, 0.55, 0.01, 0.0),
    /**
     * Shotgun silencers have the highest sound reductions in the table, 0.55 and 0.85, against 0.5
     * and 0.75 for every other family.
     */
    SHOTGUN_SILENCER_LEVEL2("shotgun_silencer_level2", Material.WITHER_SKELETON_SKULL, AttachmentCategory.SHOTGUN_ATTACHMENT, 50000, 0.0, 0.0, 0.85, 0.05, 0.0),
    SHOTGUN_STOCK_LEVEL1("shotgun_stock_level1", Material.ZOMBIE_HEAD, AttachmentCategory.SHOTGUN_ATTACHMENT, 9000, 0.0, 0.0, 0.0, 0.1, 0.0),
    /**
     * The key contains cheek_pad, which canInstall accepts for STOCK alongside the stock keys.
     */
    SHOTGUN_CHEEK_PAD("shotgun_cheek_pad", Material.PRISMARINE_SHARD, AttachmentCategory.SHOTGUN_ATTACHMENT, 15000, 0.0, 0.0, 0.0, 0.1, 0.0),

    // 手枪配件
    PISTOL_MAG_LEVEL2("pistol_mag_level2", Material.PINK_CANDLE, AttachmentCategory.PISTOL_ATTACHMENT, 10000, 0.4, 0.15, 0.0, 0.0, 0.0),
    /**
     * Pistol magazines give the largest magazine bonuses: 0.4 at level 2 (above) and 0.2 here.
     * Their reload bonuses are 0.15 and 0.1.
     */
    PISTOL_MAG_LEVEL1("pistol_mag_level1", Material.MAGENTA_CANDLE, AttachmentCategory.PISTOL_ATTACHMENT, 5000, 0.2, 0.1, 0.0, 0.0, 0.0),
    PISTOL_SILENCER_LEVEL1("pistol_silencer_level1", Material.PURPLE_CANDLE, AttachmentCategory.PISTOL_ATTACHMENT, 20000, 0.0, 0.0, 0.5, 0.01, 0.0),
    PISTOL_SILENCER_LEVEL2("pistol_silencer_level2", Material.BLUE_CANDLE, AttachmentCategory.PISTOL_ATTACHMENT, 70000, 0.0, 0.0, 0.75, 0.05, 0.0),
    PISTOL_GRIP("pistol_grip", Material.OAK_BUTTON, AttachmentCategory.PISTOL_ATTACHMENT, 40000, 0.0, 0.0, 0.0, 0.08, 0.0),
    PISTOL_STOCK_LEVEL1("pistol_stock_level1", Material.LIGHT_BLUE_CANDLE, AttachmentCategory.PISTOL_ATTACHMENT, 3000, 0.0, 0.0, 0.0, 0.02, 0.0),

    // 狙击枪配件
    SNIPER_MAG_LEVEL2("sniper_mag_level2", Material.PINK_BANNER, AttachmentCategory.SNIPER_ATTACHMENT, 100000, 0.1, 0.1, 0.0, 0.0, 0.0),
    /**
     * The sniper level 1 magazine gives a 0.05 magazine bonus and a 0.03 reload bonus at a price
     * of 40000.
     */
    SNIPER_MAG_LEVEL1("sniper_mag_level1", Material.MAGENTA_BANNER, AttachmentCategory.SNIPER_ATTACHMENT, 40000, 0.05, 0.03, 0.0, 0.0, 0.0),
    SNIPER_SILENCER_LEVEL1("sniper_silencer_level1", Material.PURPLE_BANNER, AttachmentCategory.SNIPER_ATTACHMENT, 30000, 0.0, 0.0, 0.5, 0.01, 0.0),
    SNIPER_SILENCER_LEVEL2("sniper_silencer_level2", Material.BLUE_BANNER, AttachmentCategory.SNIPER_ATTACHMENT, 80000, 0.0, 0.0, 0.75, 0.05, 0.0),
    SNIPER_COMPENSATOR_LEVEL1("sniper_compensator_level1", Material.NAUTILUS_SHELL, AttachmentCategory.SNIPER_ATTACHMENT, 35000, 0.0, 0.0, 0.0, 0.05, 0.0),
    /**
     * Compensators change only recoil. This 0.15 is exceeded only by the sniper level 2 stock's
     * 0.2.
     */
    SNIPER_COMPENSATOR_LEVEL2("sniper_compensator_level2", Material.HEART_OF_THE_SEA, AttachmentCategory.SNIPER_ATTACHMENT, 85000, 0.0, 0.0, 0.0, 0.15, 0.0),
    SNIPER_LASER("sniper_laser", Material.BIRCH_BUTTON, AttachmentCategory.SNIPER_ATTACHMENT, 50000, 0.0, 0.0, 0.0, 0.0, 0.2),
    SNIPER_STOCK_LEVEL1("sniper_stock_level1", Material.LIGHT_BLUE_BANNER, AttachmentCategory.SNIPER_ATTACHMENT, 10000, 0.0, 0.0, 0.0, 0.05, 0.0),
    SNIPER_STOCK_LEVEL2("sniper_stock_level2", Material.CYAN_BANNER, AttachmentCategory.SNIPER_ATTACHMENT, 90000, 0.0, 0.0, 0.0, 0.2, 0.0),
    /**
     * Several materials are reused across constants (OAK_BUTTON, BIRCH_BUTTON, PRISMARINE_SHARD),
     * so getByMaterial returns null for them, e.g. OAK_BUTTON names no single grip.
     */
    SNIPER_CHEEK_PAD("sniper_cheek_pad", Material.PRISMARINE_SHARD, AttachmentCategory.SNIPER_ATTACHMENT, 15000, 0.0, 0.0, 0.0, 0.1, 0.0);

    /**
     * AttachmentSlot.canInstall tests this with substring checks, so words such as mag, stock,
     * laser and grip inside it decide slot placement.
     */
    private final String key;
    private final Material material;
    private final AttachmentCategory category;
    /**
     * Stored as a double, although every price in the table is a whole number, ranging from 3000
     * to 100000.
     */
    private final double price;
    /**
     * Across the table the five modifiers lie between 0.0 and 0.85. For example, the magazine
     * bonus reaches at most 0.4 and the sound reduction at most 0.85.
     */
    private final double magazineBonus; // 弹匣容量加成（百分比）
    private final double reloadSpeedBonus; // 换弹速度加成（百分比）
    private final double soundReduction; // 消音效果（百分比）
    private final double recoilReduction; // 枪械上扬角度减少（百分比）
    private final double spreadReduction; // 子弹散布半径减少（百分比）

    AttachmentType(String key, Material material, AttachmentCategory category, double price,
                  double magazineBonus, double reloadSpeedBonus, double soundReduction,
                  double recoilReduction, double spreadReduction) {
        this.key = key;
        this.material = material;
        this.category = category;
        this.price = price;
        this.magazineBonus = magazineBonus;
        this.reloadSpeedBonus = reloadSpeedBonus;
        this.soundReduction = soundReduction;
        this.recoilReduction = recoilReduction;
        this.spreadReduction = spreadReduction;
    }

    public String getKey() { return key; }
    public Material getMaterial() { return material; }
    public AttachmentCategory getCategory() { return category; }
    public double getPrice() { return price; }
    public double getMagazineBonus() { return magazineBonus; }
    public double getReloadSpeedBonus() { return reloadSpeedBonus; }
    public double getSoundReduction() { return soundReduction; }
    public double getRecoilReduction() { return recoilReduction; }
    public double getSpreadReduction() { return spreadReduction; }

    /**
     * 获取本地化显示名称
     */
    public String getLocalizedDisplayName() {
        // Looks up buy.attachment.<key>.name, for example buy.attachment.rifle_grip.name. When the
        // manager is null, the raw key itself is shown.
        LanguageManager languageManager = JalneNia.getInstance().getLanguageManager();
        if (languageManager != null) {
            return languageManager.getMessage("buy.attachment." + key + ".name");
        }
        return key;
    }

    /**
     * 获取本地化描述
     */
    public String getLocalizedDescription() {
        // Uses buy.attachment.<key>.description and falls back to an empty description, since no
        // built-in text is stored.
        LanguageManager languageManager = JalneNia.getInstance().getLanguageManager();
        if (languageManager != null) {
            return languageManager.getMessage("buy.attachment." + key + ".description");
        }
        return "";
    }

    /**
     * Returns null when no attachment uses the material, and when several do (the material alone
     * cannot tell them apart).
     */
    public static AttachmentType getByMaterial(Material material) {
        // found holds the first match, and meeting a second match returns at once. The whole table
        // is scanned only for unique or absent materials.
        AttachmentType found = null;
        for (AttachmentType type : values()) {
            if (type.getMaterial() == material) {
                if (found != null) {
                    return null;
                }
                found = type;
            }
        }
        return found;
    }

    // 配件分类枚举
    public enum AttachmentCategory {
        RIFLE_ATTACHMENT,
        SMG_ATTACHMENT,
        SHOTGUN_ATTACHMENT,
        PISTOL_ATTACHMENT,
        SNIPER_ATTACHMENT
    }
}
