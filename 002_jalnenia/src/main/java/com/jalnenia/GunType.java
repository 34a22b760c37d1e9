/*
 * Holds one gun's settings, read once from a configuration section, each with a built-in default
 * so that a sparse section still yields a complete type. Materials, particles and sounds are kept
 * as plain strings and are not checked here, so whatever uses them must resolve the names. Several
 * optional keys accept alternative spellings, and the first one present wins. The model values
 * stay null when no spelling is present.
 */
package com.jalnenia;

import org.bukkit.configuration.ConfigurationSection;

public class GunType {
    private final String id;
    private final String itemMaterial;
    private final String itemName;
    private final String weight;
    private final String itemCategory;
    private final boolean adsEnabled;
    private final double adsWalkSpeed;
    private final double fireRate;
    private final double reloadSpeed;
    private final String reloadType;
    private final int magSize;
    private final String ammoType;
    private final String ammoItem;
    private final double damage;
    private final double minDamage;
    private final double headshotMultiplier;
    private final double maxRange;
    private final float verticalRecoil;
    private final float horizontalRecoil;
    private final int pelletCount;
    private final double spread;
    private final String tracerParticle;
    private final String fireSound; // Minecraft sound name
    private final String reloadSound; // Minecraft sound name
    private final double drawSpeed;
    private final String drawSound; // Minecraft sound name
    /**
     * Null means no spelling of the key was present, which an int field could not tell apart from
     * zero.
     */
    private final Integer customModelData;
    private final Integer ammoCustomModelData;
    private final String itemModel;
    private final String ammoItemModel;

    /**
     * The id is supplied by the caller rather than read from the section.
     */
    public GunType(ConfigurationSection section, String id) {
        this.id = id;
        // With an empty section the defaults give a crossbow item named Gun, a 30-round magazine
        // reload and iron nugget ammo.
        this.itemMaterial = section.getString("item", "CROSSBOW");
        this.itemName = section.getString("itemName", "Gun");
        this.weight = section.getString("weight", "MEDIUM");
        this.itemCategory = section.getString("itemCategory", "rifle");
        this.adsEnabled = section.getBoolean("adsEnabled", true);
        this.adsWalkSpeed = section.getDouble("adsWalkSpeed", 0.1);
        this.fireRate = section.getDouble("fireRate", 10.0);
        this.reloadSpeed = section.getDouble("reloadSpeed", 2.0);
        this.reloadType = section.getString("reloadType", "MAGAZINE");
        this.magSize = section.getInt("magSize", 30);
        this.ammoType = section.getString("ammoType", "RIFLE_MAGAZINE");
        this.ammoItem = section.getString("ammoItem", "IRON_NUGGET");
        this.damage = section.getDouble("damage", 8.0);
        // Defaults to half of the damage already read, so damage must be assigned first. With no
        // keys this gives 8.0 and 4.0, and damage 10 alone gives minDamage 5.0.
        this.minDamage = section.getDouble("minDamage", this.damage * 0.5);
        this.headshotMultiplier = section.getDouble("headshotMultiplier", 1.5);
        this.maxRange = section.getDouble("maxRange", 100.0);
        // Recoil is read as a double and narrowed to float.
        this.verticalRecoil = (float) section.getDouble("verticalRecoil", 2.0);
        this.horizontalRecoil = (float) section.getDouble("horizontalRecoil", 0.5);
        this.pelletCount = section.getInt("pelletCount", 1);
        this.spread = section.getDouble("spread", 0.0);
        this.tracerParticle = section.getString("tracerParticle", "CRIT");
        this.fireSound = section.getString("fireSound", "ENTITY_FIREWORK_ROCKET_BLAST");
        this.reloadSound = section.getString("reloadSound", "ITEM_FLINTANDSTEEL_USE");
        // Checks drawSpeed, then draw_speed, then equipDelay, falling back to 0.0; the inner
        // defaults are evaluated even when the outer key exists.
        this.drawSpeed = section.getDouble("drawSpeed", section.getDouble("draw_speed", section.getDouble("equipDelay", 0.0)));
        // Null when neither drawSound nor draw_sound is set.
        this.drawSound = section.getString("drawSound", section.getString("draw_sound", null));

        // Accept several key spellings (camelCase, snake_case, etc.)
        if (section.contains("customModelData")) {
            // The three spellings are tried in order, so when both customModelData and customModel
            // are present the first one is used.
            this.customModelData = section.getInt("customModelData");
        } else if (section.contains("custom_model_data")) {
            this.customModelData = section.getInt("custom_model_data");
        } else if (section.contains("customModel")) {
            this.customModelData = section.getInt("customModel");
        } else {
            this.customModelData = null;
        }

        // Same order of precedence as the gun's own custom model data.
        if (section.contains("ammoCustomModelData")) {
            this.ammoCustomModelData = section.getInt("ammoCustomModelData");
        } else if (section.contains("ammo_custom_model_data")) {
            this.ammoCustomModelData = section.getInt("ammo_custom_model_data");
        } else if (section.contains("ammoCustomModel")) {
            this.ammoCustomModelData = section.getInt("ammoCustomModel");
        } else {
            this.ammoCustomModelData = null;
        }

        // Tries itemModel, then item_model, then custom_item_model, and is null if none is set.
        this.itemModel = section.getString("itemModel", section.getString("item_model", section.getString("custom_item_model", null)));
        // Same chain for the ammo item's model.
        this.ammoItemModel = section.getString("ammoItemModel", section.getString("ammo_item_model", section.getString("ammo_custom_item_model", null)));
    }

    public String getId() { return id; }
    public String getItemMaterial() { return itemMaterial; }
    public String getItemName() { return itemName; }
    public String getWeight() { return weight; }
    public String getItemCategory() { return itemCategory; }
    public boolean isAdsEnabled() { return adsEnabled; }
    public double getAdsWalkSpeed() { return adsWalkSpeed; }
    public double getFireRate() { return fireRate; }
    public double getReloadSpeed() { return reloadSpeed; }
    public String getReloadType() { return reloadType; }
    public int getMagSize() { return magSize; }
    public String getAmmoType() { return ammoType; }
    public String getAmmoItem() { return ammoItem; }
    public double getDamage() { return damage; }
    public double getMinDamage() { return minDamage; }
    public double getHeadshotMultiplier() { return headshotMultiplier; }
    public double getMaxRange() { return maxRange; }
    public float getVerticalRecoil() { return verticalRecoil; }
    public float getHorizontalRecoil() { return horizontalRecoil; }
    public int getPelletCount() { return pelletCount; }
    public double getSpread() { return spread; }
    public String getTracerParticle() { return tracerParticle; }
    public String getFireSound() { return fireSound; }
    public String getReloadSound() { return reloadSound; }
    public Integer getCustomModelData() { return customModelData; }
    public Integer getAmmoCustomModelData() { return ammoCustomModelData; }
    public String getItemModel() { return itemModel; }
    public String getAmmoItemModel() { return ammoItemModel; }
    public double getDrawSpeed() { return drawSpeed; }
    public String getDrawSound() { return drawSound; }
}
