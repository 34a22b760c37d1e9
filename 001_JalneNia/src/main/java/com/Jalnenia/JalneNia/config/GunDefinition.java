/*
 * Holds one gun's configured settings as read-only values: stats, ammo, fire mode flags, reload
 * mode, sound sequences, recoil settings, shop category, behaviour and attachment limits. The
 * constructor normalises a few inputs: sound lists and recoil points never end up null, the shop
 * category is lower-cased, and the attachment whitelist is copied. Other values are stored as
 * passed. A set of has/is helpers turns these values into yes/no checks, for example whether a
 * recoil pattern or normal recoil applies.
 */
package com.Jalnenia.JalneNia.config;

import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.enums.GunBehavior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.util.Vector;

public final class GunDefinition {
    private final String id;
    private final Material material;
    private final String displayName;
    /**
     * Boxed numeric and Boolean fields are stored as given and can be null, so callers must handle
     * a missing value instead of relying on a default.
     */
    private final Double damage;
    private final Double rate;
    private final Integer magazine;
    private final Double reloadDuration;
    private final Double flySpeed;
    private final Double bulletDrop;
    private final Integer penetrationPower;
    private final Double spread;
    private final AmmoType ammoType;
    private final Boolean automatic;
    private final Boolean shotgun;
    private final Boolean sniper;
    private final GunReloadMode reloadMode;
    private final List<GunSoundStep> fireSounds;
    private final List<GunSoundStep> boltSounds;
    private final List<GunSoundStep> reloadSounds;
    private final Boolean boltAfterShot;
    private final Boolean boltSoundEnabled;
    /**
     * Never null, since a null array is replaced with an empty one. The getter returns this same
     * array, so any change made to it also changes the definition.
     */
    private final Vector[] recoilPoints;
    private final double recoilScale;
    private final boolean recoilRandomize;
    private final NormalRecoilConfig normalRecoil;
    private final Double patternHorizontalMultiplier;
    private final Double patternVerticalMultiplier;
    private final String shopCategory;
    private final GunBehavior behavior;
    private final List<String> attachmentWhitelist;
    private final double holdMoveSpeed;

    public GunDefinition(String id, Material material, String displayName, Double damage, Double rate, Integer magazine,
            Double reloadDuration, Double flySpeed, Double bulletDrop, Integer penetrationPower, Double spread,
            AmmoType ammoType, Boolean automatic, Boolean shotgun, Boolean sniper, GunReloadMode reloadMode,
            List<GunSoundStep> fireSounds, List<GunSoundStep> boltSounds, List<GunSoundStep> reloadSounds,
            Boolean boltAfterShot, Boolean boltSoundEnabled, Vector[] recoilPoints, double recoilScale,
            boolean recoilRandomize, NormalRecoilConfig normalRecoil, Double patternHorizontalMultiplier,
            Double patternVerticalMultiplier, String shopCategory, GunBehavior behavior,
            List<String> attachmentWhitelist, double holdMoveSpeed) {
        this.id = id;
        this.material = material;
        this.displayName = displayName;
        this.damage = damage;
        this.rate = rate;
        this.magazine = magazine;
        this.reloadDuration = reloadDuration;
        this.flySpeed = flySpeed;
        this.bulletDrop = bulletDrop;
        this.penetrationPower = penetrationPower;
        this.spread = spread;
        this.ammoType = ammoType;
        this.automatic = automatic;
        this.shotgun = shotgun;
        this.sniper = sniper;
        this.reloadMode = reloadMode;
        // A null sound list becomes an empty list, so the has*Sounds checks and loops over these
        // lists need no null test. Non-null lists are kept as passed, not copied.
        this.fireSounds = fireSounds != null ? fireSounds : Collections.emptyList();
        this.boltSounds = boltSounds != null ? boltSounds : Collections.emptyList();
        this.reloadSounds = reloadSounds != null ? reloadSounds : Collections.emptyList();
        this.boltAfterShot = boltAfterShot;
        this.boltSoundEnabled = boltSoundEnabled;
        this.recoilPoints = recoilPoints != null ? recoilPoints : new Vector[0];
        this.recoilScale = recoilScale;
        this.recoilRandomize = recoilRandomize;
        this.normalRecoil = normalRecoil;
        this.patternHorizontalMultiplier = patternHorizontalMultiplier;
        this.patternVerticalMultiplier = patternVerticalMultiplier;
        // Null or empty gives null. Anything else is trimmed and lower-cased, so " Rifles "
        // becomes "rifles". A blank-only value such as "  " passes the isEmpty test and ends up as
        // "" rather than null.
        this.shopCategory = (shopCategory == null || shopCategory.isEmpty()) ? null : shopCategory.trim().toLowerCase(Locale.ROOT);
        this.behavior = behavior;
        // The list is copied into an unmodifiable one, so later changes to the caller's list do
        // not show here. Null stays null, meaning there is no whitelist, while an empty list is a
        // whitelist that exists but contains nothing.
        this.attachmentWhitelist = attachmentWhitelist != null ? Collections.unmodifiableList(new ArrayList<>(attachmentWhitelist)) : null;
        this.holdMoveSpeed = holdMoveSpeed;
    }

    public String getId() {
        return id;
    }

    public Material getMaterial() {
        return material;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Double getDamage() {
        return damage;
    }

    public Double getRate() {
        return rate;
    }

    public Integer getMagazine() {
        return magazine;
    }

    public Double getReloadDuration() {
        return reloadDuration;
    }

    public Double getFlySpeed() {
        return flySpeed;
    }

    public Double getBulletDrop() {
        return bulletDrop;
    }

    public Integer getPenetrationPower() {
        return penetrationPower;
    }

    public Double getSpread() {
        return spread;
    }

    public AmmoType getAmmoType() {
        return ammoType;
    }

    public Boolean getAutomatic() {
        return automatic;
    }

    public Boolean getShotgun() {
        return shotgun;
    }

    public Boolean getSniper() {
        return sniper;
    }

    public GunReloadMode getReloadMode() {
        return reloadMode;
    }

    public List<GunSoundStep> getFireSounds() {
        return fireSounds;
    }

    public List<GunSoundStep> getBoltSounds() {
        return boltSounds;
    }

    public List<GunSoundStep> getReloadSounds() {
        return reloadSounds;
    }

    public boolean hasFireSounds() {
        return !fireSounds.isEmpty();
    }

    public boolean hasBoltSounds() {
        return !boltSounds.isEmpty();
    }

    public boolean hasReloadSounds() {
        return !reloadSounds.isEmpty();
    }

    public Boolean getBoltAfterShot() {
        return boltAfterShot;
    }

    public Boolean getBoltSoundEnabled() {
        return boltSoundEnabled;
    }

    /**
     * An unset (null) flag counts as enabled, so only an explicit false turns bolt sounds off.
     */
    public boolean isBoltSoundEnabled() {
        return boltSoundEnabled == null || boltSoundEnabled;
    }

    public Vector[] getRecoilPoints() {
        return recoilPoints;
    }

    public double getRecoilScale() {
        return recoilScale;
    }

    public boolean isRecoilRandomize() {
        return recoilRandomize;
    }

    /**
     * Normal recoil takes precedence. With normalRecoil set this is false even if points exist,
     * and with it null this needs at least one point, so an empty array gives false.
     */
    public boolean hasRecoilPattern() {
        return normalRecoil == null && recoilPoints.length > 0;
    }

    public NormalRecoilConfig getNormalRecoil() {
        return normalRecoil;
    }

    public boolean hasNormalRecoil() {
        return normalRecoil != null;
    }

    public Double getPatternHorizontalMultiplier() {
        return patternHorizontalMultiplier;
    }

    public Double getPatternVerticalMultiplier() {
        return patternVerticalMultiplier;
    }

    public String getShopCategory() {
        return shopCategory;
    }

    public GunBehavior getBehavior() {
        return behavior;
    }

    public List<String> getAttachmentWhitelist() {
        return attachmentWhitelist;
    }

    /**
     * True whenever a list was supplied, including an empty one. A missing whitelist (null) makes
     * this false.
     */
    public boolean hasAttachmentWhitelist() {
        return attachmentWhitelist != null;
    }

    public double getHoldMoveSpeed() {
        return holdMoveSpeed;
    }
}
