/*
 * Names the five places an attachment can go on a gun and decides, from an attachment's key alone,
 * whether it fits a slot. Display names come from the language manager under
 * modify.slot.<key>.name. The stored Chinese name is used when no manager is available.
 */
package com.Jalnenia.JalneNia.enums;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.managers.LanguageManager;

/**
 * 配件插槽枚举
 */
public enum AttachmentSlot {
    MUZZLE("muzzle", "枪口"),
    STOCK("stock", "枪托"),
    MAGAZINE("magazine", "弹匣"),
    SIDE_RAIL("side_rail", "侧导轨"),
    UNDER_RAIL("under_rail", "下导轨");

    private final String key;
    private final String chineseName;

    AttachmentSlot(String key, String chineseName) {
        this.key = key;
        this.chineseName = chineseName;
    }

    public String getKey() {
        return key;
    }

    public String getChineseName() {
        return chineseName;
    }

    /**
     * 获取本地化显示名称
     */
    public String getLocalizedDisplayName() {
        LanguageManager languageManager = JalneNia.getInstance().getLanguageManager();
        if (languageManager != null) {
            return languageManager.getMessage("modify.slot." + key + ".name");
        }
        return chineseName;
    }

    /**
     * 检查配件是否可以安装在此插槽
     */
    public boolean canInstall(AttachmentType attachment) {
        // Matching is by substring and ignores the attachment's category, so rifle_silencer_level1
        // and sniper_silencer_level1 both fit MUZZLE. A laser key such as rifle_laser passes both
        // SIDE_RAIL and UNDER_RAIL.
        switch (this) {
            case MUZZLE:
                return attachment.getKey().contains("silencer") || attachment.getKey().contains("compensator");
            case STOCK:
                return attachment.getKey().contains("stock") || attachment.getKey().contains("cheek_pad");
            case MAGAZINE:
                return attachment.getKey().contains("mag");
            case SIDE_RAIL:
                return attachment.getKey().contains("laser");
            case UNDER_RAIL:
                return attachment.getKey().contains("laser") || attachment.getKey().contains("grip");
            default:
                return false;
        }
    }
}
