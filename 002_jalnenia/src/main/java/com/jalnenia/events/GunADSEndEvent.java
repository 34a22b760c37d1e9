/*
 * A Bukkit event carrying the player and the gun they were aiming with, plus a cancelled flag that
 * listeners set.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player stops aiming down sights; cancelling it keeps the player aiming.
 */
public class GunADSEndEvent extends Event implements Cancellable {

    /**
     * Shared by every instance; Bukkit reaches it through the static getHandlerList, so both
     * accessors must return this same list.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final GunType gun;
    /**
     * Starts false, so the event proceeds unless a listener calls setCancelled(true).
     */
    private boolean cancelled = false;

    public GunADSEndEvent(Player player, GunType gun) {
        this.player = player;
        this.gun = gun;
    }

    public Player getPlayer() {
        return player;
    }

    public GunType getGun() {
        return gun;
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
     * Bukkit looks up this static method by name when it registers listeners for the class.
     */
    public static HandlerList getHandlerList() {
        return handlers;
    }
}
