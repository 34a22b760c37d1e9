/*
 * A Bukkit event carrying the player, the gun and the ammo count at the time of the shot, plus a
 * cancelled flag that listeners set.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a shot; cancelling it spends no ammo and sets no cooldown.
 */
public class GunShootEvent extends Event implements Cancellable {

    /**
     * Shared by every instance and returned by both accessors, as Bukkit's event registration
     * requires.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player player;
    private final GunType gun;
    /**
     * Final and read-only, so listeners can see the ammo count but cannot change it.
     */
    private final int ammo;
    /**
     * Starts false, so the shot goes ahead unless a listener calls setCancelled(true).
     */
    private boolean cancelled = false;

    public GunShootEvent(Player player, GunType gun, int ammo) {
        this.player = player;
        this.gun = gun;
        this.ammo = ammo;
    }

    public Player getPlayer() {
        return player;
    }

    public GunType getGun() {
        return gun;
    }

    public int getAmmo() {
        return ammo;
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
