/*
 * One timed step in a gun sound sequence: which sound to play, how many ticks to wait, and the
 * volume and pitch. All four values are final and stored as passed, so a step cannot change after
 * it is built.
 */
package com.Jalnenia.JalneNia.config;

import org.bukkit.Sound;

public final class GunSoundStep {
    private final Sound sound;
    private final long delayTicks;
    private final float volume;
    private final float pitch;

    public GunSoundStep(Sound sound, long delayTicks, float volume, float pitch) {
        this.sound = sound;
        this.delayTicks = delayTicks;
        this.volume = volume;
        this.pitch = pitch;
    }

    public Sound getSound() {
        return sound;
    }

    public long getDelayTicks() {
        return delayTicks;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
