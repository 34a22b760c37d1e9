/*
 * Lists the firing behaviours a custom gun can be configured with, parses them from text and maps
 * each one onto a GunCategory.
 */
package com.Jalnenia.JalneNia.enums;

import java.util.Locale;

/**
 * Runtime behavior profile for custom guns.
 */
public enum GunBehavior {
    PISTOL,
    RIFLE,
    SMG,
    SHOTGUN,
    SNIPER,
    DMR,
    LMG,
    RPG;

    /**
     * Parsing is trimmed and case-insensitive, so " sniper " gives SNIPER. Null, blank or unknown
     * text such as sniper_rifle gives null rather than throwing.
     */
    public static GunBehavior parse(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return null;
        }
        String normalized = raw.trim().toUpperCase(Locale.ROOT);
        try {
            return GunBehavior.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Every behaviour maps to the category of the same name except RPG, which becomes OTHER.
     */
    public GunCategory toGunCategory() {
        switch (this) {
            case PISTOL:
                return GunCategory.PISTOL;
            case RIFLE:
                return GunCategory.RIFLE;
            case SMG:
                return GunCategory.SMG;
            case SHOTGUN:
                return GunCategory.SHOTGUN;
            case SNIPER:
                return GunCategory.SNIPER;
            case DMR:
                return GunCategory.DMR;
            case LMG:
                return GunCategory.LMG;
            case RPG:
                return GunCategory.OTHER;
            default:
                throw new IncompatibleClassChangeError();
        }
    }
}
