/*
 * A Bukkit event naming the shooter, the dead target and the gun; it has no damage and no
 * cancelled flag, so listeners can only react to it.
 */
package com.jalnenia.events;

import com.jalnenia.GunType;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a shot leaves its target dead.
 */
public class GunKillEvent extends Event {

    /**
     * Shared by every instance and returned by both accessors, as Bukkit's event registration
     * requires.
     */
    private static final HandlerList handlers = new HandlerList();

    private final Player shooter;
    private final LivingEntity target;
    /**
     * Every field is final, so each listener sees the same shooter, target and gun.
     */
    private final GunType gun;

    public GunKillEvent(Player shooter, LivingEntity target, GunType gun) {
        this.shooter = shooter;
        this.target = target;
        this.gun = gun;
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
