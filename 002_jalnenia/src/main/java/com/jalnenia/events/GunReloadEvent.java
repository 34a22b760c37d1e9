/*
 * A Bukkit event carrying the player, the gun and the item stack being reloaded, plus a cancelled
 * flag that listeners set.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/**
 * Fired before a reload starts; cancelling it leaves the gun and the player as they were.
 */
public class GunReloadEvent extends Event implements Cancellable {

    /**
     * Shared by every instance and returned by both accessors, as Bukkit's event registration
     * requires.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final GunType gun;
    /**
     * The field is final, but it holds the ItemStack reference passed in, so changes made to that
     * stack through getItem reach the stack itself.
     */
    private final ItemStack item;
    /**
     * Starts false, so the reload goes ahead unless a listener calls setCancelled(true).
     */
    private boolean cancelled = false;

    public GunReloadEvent(Player player, GunType gun, ItemStack item) {
        this.player = player;
        this.gun = gun;
        this.item = item;
    }

    public Player getPlayer() {
        return player;
    }

    public GunType getGun() {
        return gun;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    /**
     * Bukkit looks up this static method by name when it registers listeners.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
