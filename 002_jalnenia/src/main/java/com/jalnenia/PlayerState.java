/*
 * Mutable per-player gun state: reload and aim flags, the next allowed fire time, and a helmet
 * stored while it is replaced.
 */
package com.jalnenia;

import org.bukkit.inventory.ItemStack;

public class PlayerState {
    private boolean isReloading = false;
    private boolean isAds = false;
    private long nextFireTime = 0;
    private ItemStack savedHelmetItem = null;
    /**
     * Kept separately because the saved item may itself be null; setSavedHelmetItem(null) still
     * marks a helmet as saved, and only clearSavedHelmet resets both.
     */
    private boolean hasSavedHelmet = false;
    /** Counts reload starts, so a delayed reload task can tell that a newer reload began. */
    private int reloadStarts = 0;

    public boolean isReloading() { return isReloading; }
    public void setReloading(boolean reloading) { this.isReloading = reloading; }
    public int getReloadStarts() { return reloadStarts; }
    public int nextReloadStart() { return ++reloadStarts; }

    public boolean isAds() { return isAds; }
    public void setAds(boolean ads) { this.isAds = ads; }

    public long getNextFireTime() { return nextFireTime; }
    public void setNextFireTime(long nextFireTime) { this.nextFireTime = nextFireTime; }

    public ItemStack getSavedHelmetItem() { return savedHelmetItem; }
    public void setSavedHelmetItem(ItemStack item) { 
        this.savedHelmetItem = item; 
        this.hasSavedHelmet = true;
    }

    public boolean hasSavedHelmet() { return hasSavedHelmet; }
    public void clearSavedHelmet() {
        this.savedHelmetItem = null;
        this.hasSavedHelmet = false;
    }
}
