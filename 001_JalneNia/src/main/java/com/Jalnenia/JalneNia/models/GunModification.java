/*
 * Holds the attachment state of one weapon item: an identifier and material fixed at construction,
 * plus a map that holds at most one attachment type per slot. Installing, removing and querying
 * all go through that map. The total-bonus methods stream over its values and sum one stat getter
 * from each installed attachment type. The map is never handed out directly, because both the
 * copying constructor and getAllInstalledAttachments build new HashMaps, so the installed set
 * changes only through installAttachment and uninstallAttachment.
 */
package com.Jalnenia.JalneNia.models;

import com.Jalnenia.JalneNia.enums.AttachmentSlot;
import com.Jalnenia.JalneNia.enums.AttachmentType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * 總槍支模組化系統 - 單個槍支的改裝狀態
 *
 * 每個GunModification實例代表一個武器及其當前的配件改裝
 */
public class GunModification {

    private final String itemId;                          // 物品唯一標識
    private final Material gunMaterial;                   // 武器材質
    /**
     * Keyed by slot, so each slot holds at most one attachment; the map is created in the
     * constructors and is changed only by the install and uninstall methods.
     */
    private final Map<AttachmentSlot, AttachmentType> installedAttachments;

    /**
     * 創建新的槍支改裝實例
     *
     * @param itemId 物品唯一標識
     * @param gunMaterial 武器材質
     */
    public GunModification(String itemId, Material gunMaterial) {
        this.itemId = itemId;
        this.gunMaterial = gunMaterial;
        this.installedAttachments = new HashMap<>();
    }

    /**
     * 從現有數據創建槍支改裝實例
     *
     * @param itemId 物品ID
     * @param gunMaterial 武器材質
     * @param attachments 已安裝的配件
     */
    public GunModification(String itemId, Material gunMaterial, Map<AttachmentSlot, AttachmentType> attachments) {
        this.itemId = itemId;
        this.gunMaterial = gunMaterial;
        // Copies the given map so later changes by the caller do not alter this weapon; passing a
        // null map throws NullPointerException from the HashMap copy constructor.
        this.installedAttachments = new HashMap<>(attachments);
    }

    /**
     * 獲取物品ID
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * 獲取武器材質
     */
    public Material getGunMaterial() {
        return gunMaterial;
    }

    /**
     * 獲取指定槽位已安裝的配件
     *
     * @param slot 配件槽位
     * @return 安裝的配件類型，如果沒有則返回null
     */
    public AttachmentType getInstalledAttachment(AttachmentSlot slot) {
        return installedAttachments.get(slot);
    }

    /**
     * 在指定槽位安裝配件
     *
     * @param slot 配件槽位
     * @param attachment 配件類型
     */
    public void installAttachment(AttachmentSlot slot, AttachmentType attachment) {
        // put replaces whatever the slot already held, so installing over an occupied slot drops
        // the old attachment without returning it; call uninstallAttachment first if the old one
        // must be recovered.
        installedAttachments.put(slot, attachment);
    }

    /**
     * 卸載指定槽位的配件
     *
     * @param slot 配件槽位
     * @return 被卸載的配件，如果沒有則返回null
     */
    public AttachmentType uninstallAttachment(AttachmentSlot slot) {
        // Returns null when the slot held nothing, so a null result means no removal took place.
        return installedAttachments.remove(slot);
    }

    /**
     * 獲取所有已安裝的配件
     *
     * @return 配件映射的副本
     */
    public Map<AttachmentSlot, AttachmentType> getAllInstalledAttachments() {
        // A fresh copy on each call, so edits to the returned map never reach this weapon.
        return new HashMap<>(installedAttachments);
    }

    /**
     * 檢查是否有任何配件安裝
     */
    public boolean hasAnyAttachment() {
        return !installedAttachments.isEmpty();
    }

    /**
     * 獲取已安裝配件數量
     */
    public int getAttachmentCount() {
        return installedAttachments.size();
    }

    // ========== 配件總加成計算方法 ==========

    /**
     * 獲取總彈匣加成
     */
    public double getTotalMagazineBonus() {
        // Bonuses from different slots add linearly: two attachments giving 5 and 10 yield 15, and
        // a weapon with nothing installed yields 0.0 because an empty stream sums to zero.
        return installedAttachments.values().stream()
            .mapToDouble(AttachmentType::getMagazineBonus)
            .sum();
    }

    /**
     * 獲取總換彈速度加成
     */
    public double getTotalReloadSpeedBonus() {
        return installedAttachments.values().stream()
            .mapToDouble(AttachmentType::getReloadSpeedBonus)
            .sum();
    }

    /**
     * 獲取總聲音減少
     */
    public double getTotalSoundReduction() {
        return installedAttachments.values().stream()
            .mapToDouble(AttachmentType::getSoundReduction)
            .sum();
    }

    /**
     * 獲取總後座力減少
     */
    public double getTotalRecoilReduction() {
        return installedAttachments.values().stream()
            .mapToDouble(AttachmentType::getRecoilReduction)
            .sum();
    }

    /**
     * 獲取總散布減少
     */
    public double getTotalSpreadReduction() {
        // Like the other totals this is a plain sum; nothing here caps the result, so reductions
        // from several attachments simply add together.
        return installedAttachments.values().stream()
            .mapToDouble(AttachmentType::getSpreadReduction)
            .sum();
    }
}
