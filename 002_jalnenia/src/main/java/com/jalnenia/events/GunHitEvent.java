/*
 * A Bukkit event carrying the shooter, the target and the gun, a damage value listeners may
 * change, a fixed headshot flag, and a cancelled flag.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a shot hits a living target; listeners may cancel the hit or change its damage.
 */
public class GunHitEvent extends Event implements Cancellable {

    /**
     * Shared by every instance and returned by both accessors, as Bukkit's event registration
     * requires.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player shooter;
    private final LivingEntity target;
    private final GunType gun;
    /**
     * Starts at the constructor's value, and each listener sees what the listener before it set.
     */
    private double damage;
    /**
     * Final: a listener can change the damage but not whether the hit counts as a headshot.
     */
    private final boolean headshot;
    private boolean cancelled = false;

    public GunHitEvent(Player shooter, LivingEntity target, GunType gun, double damage, boolean headshot) {
        this.shooter = shooter;
        this.target = target;
        this.gun = gun;
        this.damage = damage;
        this.headshot = headshot;
    }

    public Player getShooter() {
        return shooter;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public GunType getGun() {
        return gun;
    }

    public double getDamage() {
        return damage;
    }

    /**
     * No range check, so a listener may set zero or a negative value.
     */
    public void setDamage(double damage) {
        this.damage = damage;
    }

    public boolean isHeadshot() {
        return headshot;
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
