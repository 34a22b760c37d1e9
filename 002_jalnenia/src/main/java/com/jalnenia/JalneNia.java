/*
 * Plugin main class that creates the persistent-data keys and the gun, vehicle, stats, telemetry
 * and update-check components on enable, loads gun definitions from the config's "guns" section,
 * and stops or saves those components on disable. Custom items are built here: each gets a display
 * name, lore and a tag under one of the keys, plus an optional custom model number and item model
 * taken from the gun definition or from the first matching config path. Commands routed to this
 * class give those items, show gun specs and player stats, reload or edit the config, and drive
 * telemetry, update checks and the resource pack link. The gun map filled by loadGuns is shared by
 * item building, command handling and tab completion, so a reload changes what all of them see
 * next.
 */
package com.jalnenia;

import com.jalnenia.stats.PlayerStats;
import com.jalnenia.stats.StatsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts both as the plugin main class and as the tab completer for the commands registered in
 * onEnable; command execution arrives through the onCommand override, since no separate executor
 * is set in this class.
 */
public class JalneNia extends JavaPlugin implements TabCompleter {

    /**
     * Gun definitions keyed by their config id lowercased, so "AK47" and "ak47" in the config
     * collapse to one entry; loadGuns empties and refills it, and getGun, the item builders, the
     * command branches and tab completion all read it.
     */
    private final Map<String, GunType> loadedGuns = new HashMap<>();
    /**
     * Per-player mutable state keyed by UUID; getPlayerState creates an entry on the first request
     * and hands back the same object afterwards, so changes made by callers, such as the reloading
     * flag checked by gun_reload, persist between calls.
     */
    private final Map<UUID, PlayerState> playerStates = new HashMap<>();
    
    // NamespacedKeys for custom item meta
    public NamespacedKey gunIdKey;
    /**
     * Tag holding a gun item's current magazine count as an INTEGER; createGunItem writes the full
     * magazine size, and gun_reload reads it with a default of 0 when it is absent.
     */
    public NamespacedKey ammoKey;
    /**
     * Holds "FRAG", "FLASH" or "SMOKE" as a STRING on grenade items, written both by
     * createGrenadeItem and by the /grenade command branch.
     */
    public NamespacedKey grenadeKey;
    /**
     * Stores the modifier string exactly as it was passed to createModifiedAmmoItem, including its
     * original letter case.
     */
    public NamespacedKey ammoModifierKey;
    public NamespacedKey gunModifierKey;
    /**
     * Ammo type name written on both plain and modified ammo items, so the two kinds carry the
     * same type value.
     */
    public NamespacedKey ammoTypeKey;
    
    // AA Gun / Biplane / Vehicles related keys
    public NamespacedKey aaGunKey;
    /**
     * These vehicle and special-item keys, together with aaGunKey, are written with the STRING
     * value "true" by the matching create method; the tag's presence marks the item, and the value
     * carries no other data.
     */
    public NamespacedKey planeKey;
    public NamespacedKey fighterKey;
    public NamespacedKey motorcycleKey;
    public NamespacedKey bomberKey;
    public NamespacedKey medkitKey;
    public NamespacedKey adrenalineKey;
    public NamespacedKey missileSiloCoreKey;
    public NamespacedKey missileItemKey;

    /**
     * Component fields stay null until onEnable reaches their assignment; onDisable and several
     * command branches check for null before using them.
     */
    private RegionSupport regionSupport;
    private StatsManager statsManager;
    private BiplaneMechanics biplaneMechanics;
    private GunMechanics gunMechanics;
    private GunWorkbench gunWorkbench;
    private TelemetryManager telemetryManager;
    private UpdateChecker updateChecker;

    /**
     * Fallback resource pack address, used when the "resource-pack-url" config entry is missing or
     * blank.
     */
    private static final String DEFAULT_RESOURCE_PACK_URL = "http://packs.example/pack.zip";


    /**
     * Order matters: the default config is saved before anything reads getConfig, the keys are
     * created before any component or item builder is constructed, and the stats manager is
     * initialized before it is registered as a listener.
     */
    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the plugin folder only when no file exists yet, so
        // edits already made on the server are kept.
        saveDefaultConfig();

        // Initialize keys
        gunIdKey = new NamespacedKey(this, "gun_id");
        // Namespaces come from this plugin's name; changing any key string here means tags already
        // stored on items under the old key are no longer found by lookups that use the new one.
        ammoKey = new NamespacedKey(this, "ammo");
        grenadeKey = new NamespacedKey(this, "grenade_type");
        ammoModifierKey = new NamespacedKey(this, "ammo_modifier");
        gunModifierKey = new NamespacedKey(this, "gun_modifier");
        ammoTypeKey = new NamespacedKey(this, "ammo_type");
        
        // Init Vehicle and special item keys
        aaGunKey = new NamespacedKey(this, "aa_gun");
        planeKey = new NamespacedKey(this, "biplane");
        fighterKey = new NamespacedKey(this, "fighter_plane");
        motorcycleKey = new NamespacedKey(this, "motorcycle");
        bomberKey = new NamespacedKey(this, "bomber_plane");
        medkitKey = new NamespacedKey(this, "medkit");
        adrenalineKey = new NamespacedKey(this, "adrenaline");
        missileSiloCoreKey = new NamespacedKey(this, "missile_silo_core");
        missileItemKey = new NamespacedKey(this, "missile_item");

        // Region protection support
        regionSupport = new RegionSupport(this);

        // Init StatsManager
        statsManager = new StatsManager(this);
        // init runs before loadGuns and before the listener registration further down, so the
        // manager is set up by the time it receives events.
        statsManager.init();

        // Load guns from config
        loadGuns();

        // Register tab completers
        if (getCommand("gun") != null) {
            // getCommand returns null for a name not declared in the plugin's command list, so
            // each registration is guarded to avoid a NullPointerException when a command is left
            // out of that list.
            getCommand("gun").setTabCompleter(this);
        }
        if (getCommand("ammo") != null) {
            getCommand("ammo").setTabCompleter(this);
        }
        if (getCommand("guninfo") != null) {
            getCommand("guninfo").setTabCompleter(this);
        }
        if (getCommand("stats") != null) {
            getCommand("stats").setTabCompleter(this);
        }
        if (getCommand("gunreload") != null) {
            getCommand("gunreload").setTabCompleter(this);
        }
        if (getCommand("gun_reload") != null) {
            getCommand("gun_reload").setTabCompleter(this);
        }
        if (getCommand("gunsettings") != null) {
            getCommand("gunsettings").setTabCompleter(this);
        }
        if (getCommand("aagun") != null) {
            getCommand("aagun").setTabCompleter(this);
        }
        if (getCommand("biplane") != null) {
            getCommand("biplane").setTabCompleter(this);
        }
        if (getCommand("fighter") != null) {
            getCommand("fighter").setTabCompleter(this);
        }
        if (getCommand("motorcycle") != null) {
            getCommand("motorcycle").setTabCompleter(this);
        }
        if (getCommand("bomber") != null) {
            getCommand("bomber").setTabCompleter(this);
        }
        if (getCommand("missilesilocore") != null) {
            getCommand("missilesilocore").setTabCompleter(this);
        }
        if (getCommand("missile") != null) {
            getCommand("missile").setTabCompleter(this);
        }

        // Register Mechanics Listeners
        gunMechanics = new GunMechanics(this);
        // The gun mechanics instance is kept in a field because gun_reload calls its startReload;
        // registering it hands its event handlers to the server's plugin manager.
        getServer().getPluginManager().registerEvents(gunMechanics, this);
        // The stats manager doubles as a listener, registered as the same instance that
        // getStatsManager returns to other code.
        getServer().getPluginManager().registerEvents(statsManager, this);
        
        gunWorkbench = new GunWorkbench(this);
        getServer().getPluginManager().registerEvents(gunWorkbench, this);
        
        // The AA gun and missile silo mechanics are not stored in fields; after registration, the
        // plugin manager holds the only reference shown here.
        getServer().getPluginManager().registerEvents(new AAGunMechanics(this), this);
        // Kept in a field so onDisable can call cleanupAllPlanes on the same instance that handled
        // the plane events.
        biplaneMechanics = new BiplaneMechanics(this);
        getServer().getPluginManager().registerEvents(biplaneMechanics, this);
        getServer().getPluginManager().registerEvents(new MissileSiloMechanics(this), this);
        
        // Started after all listeners are registered; onDisable stops it through shutdown, and the
        // telemetry command calls sendNow and reload on this same instance.
        telemetryManager = new TelemetryManager(this);
        telemetryManager.start();

        updateChecker = new UpdateChecker(this);
        getServer().getPluginManager().registerEvents(updateChecker, this);
        // Registered as a listener before start is called, and later driven by the updatecheck
        // command through checkAsync, reload and sendStatus.
        updateChecker.start();

        getLogger().info("JalneNia has been enabled!");
    }

    /**
     * Each component is checked for null because onEnable may have stopped before creating it; the
     * background senders are shut down first, then stats are saved, and planes are cleaned up
     * last.
     */
    @Override
    public void onDisable() {
        if (telemetryManager != null) {
            telemetryManager.shutdown();
        }
        if (updateChecker != null) {
            updateChecker.shutdown();
        }
        if (statsManager != null) {
            statsManager.saveAll(false);
        }
        if (biplaneMechanics != null) {
            biplaneMechanics.cleanupAllPlanes();
        }
        getLogger().info("JalneNia has been disabled!");
    }

    public StatsManager getStatsManager() {
        return statsManager;
    }

    public RegionSupport getRegionSupport() {
        return regionSupport;
    }
    
    public GunMechanics getGunMechanics() {
        return gunMechanics;
    }

    /**
     * Size of the gun map after the last loadGuns, so it counts lowercase-collapsed ids rather
     * than the raw number of config keys.
     */
    public int getLoadedGunCount() {
        return loadedGuns.size();
    }

    public TelemetryManager getTelemetryManager() {
        return telemetryManager;
    }

    /**
     * Rebuilds the gun map from the config's "guns" section, one GunType per direct child key; it
     * runs at enable and from the gun-related reload commands.
     */
    private void loadGuns() {
        // Clearing first means a gun removed from the config disappears after a reload instead of
        // lingering from the previous load.
        loadedGuns.clear();
        if (getConfig().contains("guns")) {
            for (String id : getConfig().getConfigurationSection("guns").getKeys(false)) {
                GunType gun = new GunType(getConfig().getConfigurationSection("guns." + id), id);
                // The GunType keeps the id in its original case while the map key is lowercased;
                // of two config ids that differ only in case, the one the key iteration returns
                // last remains.
                loadedGuns.put(id.toLowerCase(), gun);
            }
        }
        getLogger().info("Loaded " + loadedGuns.size() + " guns.");
    }

    /**
     * Lowercases the lookup id to match the map keys, so /gun AK47 and /gun ak47 resolve to the
     * same gun; returns null when no such gun is loaded.
     */
    public GunType getGun(String id) {
        return loadedGuns.get(id.toLowerCase());
    }

    /**
     * Returns the live map rather than a copy, so callers see the contents of the latest loadGuns.
     */
    public Map<String, GunType> getLoadedGuns() {
        return loadedGuns;
    }

    public PlayerState getPlayerState(Player player) {
        // computeIfAbsent creates a fresh PlayerState only on the first call for a UUID; later
        // calls return the stored one.
        return playerStates.computeIfAbsent(player.getUniqueId(), k -> new PlayerState());
    }

    /**
     * Returns the integer at the first listed path that is present in the config, or null if none
     * is. Presence alone decides: with paths a and b, where a is absent and b is 1234, the result
     * is 1234, but if a holds a non-number, getInt yields 0, which applyCustomModel then ignores.
     */
    public Integer getCustomModelDataFromConfig(String... paths) {
        for (String path : paths) {
            if (getConfig().contains(path)) {
                return getConfig().getInt(path);
            }
        }
        return null;
    }

    /**
     * Unlike the custom model lookup, a value that is present but blank does not stop the search:
     * with a = "  " and b = " pack:rifle", it skips a and returns "pack:rifle" trimmed. Null means
     * no path held text.
     */
    public String getItemModelFromConfig(String... paths) {
        for (String path : paths) {
            if (getConfig().contains(path)) {
                String val = getConfig().getString(path);
                if (val != null && !val.trim().isEmpty()) {
                    return val.trim();
                }
            }
        }
        return null;
    }

    /**
     * Applies a positive custom model number directly, then tries to set an item model by finding
     * a one-argument method named setItemModel on the meta's class through reflection. Every
     * failure is swallowed, leaving the meta with whatever had been applied before the failure.
     */
    public void applyCustomModel(ItemMeta meta, Integer customModelData, String itemModel) {
        // A null meta, as Bukkit returns for items that carry no meta, leaves nothing to modify.
        if (meta == null) return;

        // Apply Custom Model Data
        if (customModelData != null && customModelData > 0) {
            // Zero and negative numbers are treated as unset, which is also how a 0 from a
            // non-numeric config value is filtered out.
            meta.setCustomModelData(customModelData);
        }

        // Apply Item Model via reflection, since setItemModel is not available on every server version
        if (itemModel != null && !itemModel.trim().isEmpty()) {
            try {
                // The model string is trimmed and lowercased; without a colon, it is taken as a
                // key in the minecraft namespace. For "MyPack:Guns/Rifle" this yields namespace
                // "mypack" and key "guns/rifle".
                String val = itemModel.trim().toLowerCase();
                String namespace = "minecraft";
                String key = val;
                if (val.contains(":")) {
                    // A split limit of 2 keeps any later colons inside the key part, so only the
                    // first colon separates namespace from key.
                    String[] parts = val.split(":", 2);
                    namespace = parts[0];
                    key = parts[1];
                }

                // Create a NamespacedKey using bukkit API if available
                NamespacedKey nKey;
                // If the two-argument constructor rejects the namespace or key, the key is retried
                // in the minecraft namespace; should that also throw, the outer catch ends the
                // method with no model set.
                try {
                    nKey = new NamespacedKey(namespace, key);
                } catch (Throwable t) {
                    nKey = NamespacedKey.minecraft(key);
                }

                // Shared by the public-method pass and the fallback pass, so the second pass runs
                // only when the first set nothing.
                boolean applied = false;
                // First check public methods (covers interface/public API)
                for (Method method : meta.getClass().getMethods()) {
                    if (method.getName().equalsIgnoreCase("setItemModel") && method.getParameterCount() == 1) {
                        try {
                            // Needed because invoking a public method reached through a non-public
                            // implementation class can otherwise throw IllegalAccessException.
                            method.setAccessible(true);
                            Class<?> paramType = method.getParameterTypes()[0];
                            // Parameter types that NamespacedKey can be assigned to receive the
                            // key object; a String parameter gets the "namespace:key" text, and
                            // any other type is still tried with the key, its failure caught so
                            // the loop moves on to the next candidate.
                            if (paramType.isAssignableFrom(NamespacedKey.class)
                                    || paramType.isAssignableFrom(nKey.getClass())) {
                                method.invoke(meta, nKey);
                                applied = true;
                                break;
                            } else if (paramType.equals(String.class)) {
                                // For namespace "mypack" and key "guns/rifle", the argument passed
                                // is "mypack:guns/rifle".
                                method.invoke(meta, namespace + ":" + key);
                                applied = true;
                                break;
                            } else {
                                // Try passing the NamespacedKey anyway
                                try {
                                    method.invoke(meta, nKey);
                                    applied = true;
                                    break;
                                } catch (Throwable inner) {
                                    // ignore
                                }
                            }
                        } catch (Throwable e) {
                            // continue
                        }
                    }
                }

                // Fallback: search declared methods through class hierarchy (includes private/protected)
                if (!applied) {
                    // Starts at the meta's runtime class and moves up one superclass per step; the
                    // !applied part of the loop condition stops the walk as soon as a call
                    // succeeds.
                    for (Class<?> cls = meta.getClass(); cls != null && !applied; cls = cls.getSuperclass()) {
                        for (Method method : cls.getDeclaredMethods()) {
                            if (method.getName().equalsIgnoreCase("setItemModel") && method.getParameterCount() == 1) {
                                try {
                                    method.setAccessible(true);
                                    Class<?> paramType = method.getParameterTypes()[0];
                                    // Same parameter dispatch as the public pass, except that the
                                    // final branch invokes directly and relies on the surrounding
                                    // catch when the argument type does not fit.
                                    if (paramType.isAssignableFrom(NamespacedKey.class)
                                            || paramType.isAssignableFrom(nKey.getClass())) {
                                        method.invoke(meta, nKey);
                                        applied = true;
                                        break;
                                    } else if (paramType.equals(String.class)) {
                                        method.invoke(meta, namespace + ":" + key);
                                        applied = true;
                                        break;
                                    } else {
                                        // try anyway
                                        method.invoke(meta, nKey);
                                        applied = true;
                                        break;
                                    }
                                } catch (Throwable e) {
                                    // ignore and continue
                                }
                            }
                        }

                        // Also check implemented interfaces for default methods
                        if (!applied) {
                            // getInterfaces returns only the interfaces a class itself declares,
                            // so each level of the hierarchy contributes its own direct interfaces
                            // to the search.
                            for (Class<?> iface : cls.getInterfaces()) {
                                for (Method method : iface.getDeclaredMethods()) {
                                    if (method.getName().equalsIgnoreCase("setItemModel") && method.getParameterCount() == 1) {
                                        try {
                                            method.setAccessible(true);
                                            // Try passing NamespacedKey
                                            method.invoke(meta, nKey);
                                            applied = true;
                                            break;
                                        } catch (Throwable e) {
                                            // ignore
                                        }
                                    }
                                }
                                // Stops scanning further interfaces at this level; the outer for
                                // condition then ends the class walk.
                                if (applied) break;
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Ignore if NamespacedKey or API not available
            }
        }
    }

    /**
     * Resolves the gun's material name case-insensitively, writes the gun id and a full magazine
     * into the item's tags, and attaches the model chosen from the gun definition or the config.
     */
    public ItemStack createGunItem(GunType gun) {
        Material mat;
        try {
            String matName = gun.getItemMaterial().toUpperCase();
            // NETHERITE_HORSE_ARMOR has its own fallback to DIAMOND_HORSE_ARMOR when that constant
            // is missing on the running server; any other unknown name drops to the outer catch
            // and becomes IRON_HORSE_ARMOR, e.g. "rifle_body" gives IRON_HORSE_ARMOR.
            if (matName.equals("NETHERITE_HORSE_ARMOR")) {
                try {
                    mat = Material.valueOf("NETHERITE_HORSE_ARMOR");
                } catch (IllegalArgumentException e) {
                    mat = Material.DIAMOND_HORSE_ARMOR;
                }
            } else {
                mat = Material.valueOf(matName);
            }
        } catch (IllegalArgumentException e) {
            mat = Material.IRON_HORSE_ARMOR;
        }

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // & colour codes in the configured name are turned into section-sign codes here; the gun
        // listings use the same translation.
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', gun.getItemName()));
        
        // The stored id keeps the gun's original case; getGun lowercases it on lookup, so reading
        // it back in gun_reload finds the same entry.
        meta.getPersistentDataContainer().set(gunIdKey, PersistentDataType.STRING, gun.getId());
        // A newly created gun starts loaded: a gun with magazine size 30 is tagged with 30 rounds.
        meta.getPersistentDataContainer().set(ammoKey, PersistentDataType.INTEGER, gun.getMagSize());
        
        // Apply custom model data or item model
        Integer custModel = gun.getCustomModelData();
        // Values set on the GunType win; only when it has none are the config paths tried, in
        // order, covering the camelCase, snake_case and short spellings under guns.<id>.
        if (custModel == null) {
            custModel = getCustomModelDataFromConfig("guns." + gun.getId() + ".customModelData", "guns." + gun.getId() + ".custom_model_data", "guns." + gun.getId() + ".customModel");
        }
        String itemModelVal = gun.getItemModel();
        if (itemModelVal == null) {
            itemModelVal = getItemModelFromConfig("guns." + gun.getId() + ".itemModel", "guns." + gun.getId() + ".item_model", "guns." + gun.getId() + ".custom_item_model");
        }
        applyCustomModel(meta, custModel, itemModelVal);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds a stack of the gun's ammo material tagged with its ammo type; any exception, such as
     * an unknown material name, yields null, which the ammo and giveall branches check for.
     */
    public ItemStack createAmmoItem(GunType gun, int amount) {
        try {
            Material mat = Material.valueOf(gun.getAmmoItem().toUpperCase());
            ItemStack item = new ItemStack(mat, amount);
            ItemMeta meta = item.getItemMeta();
            // The ammo type is shown in white because "&f" is prepended before translation.
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&f" + gun.getAmmoType()));
            meta.getPersistentDataContainer().set(ammoTypeKey, PersistentDataType.STRING, gun.getAmmoType());
            
            // Apply custom model data / item model
            Integer ammoCustomModel = gun.getAmmoCustomModelData();
            if (ammoCustomModel == null) {
                // The fallback order runs from gun-specific paths to shared ammo sections: for gun
                // id "rifle" with ammo type "9mm" and item "IRON_NUGGET", it tries
                // guns.rifle.ammoCustomModelData, guns.rifle.ammo_custom_model_data,
                // guns.rifle.ammoCustomModel, ammo.9mm.customModelData and then
                // ammo.IRON_NUGGET.customModelData.
                ammoCustomModel = getCustomModelDataFromConfig(
                        "guns." + gun.getId() + ".ammoCustomModelData",
                        "guns." + gun.getId() + ".ammo_custom_model_data",
                        "guns." + gun.getId() + ".ammoCustomModel",
                        "ammo." + gun.getAmmoType() + ".customModelData",
                        "ammo." + gun.getAmmoItem() + ".customModelData"
                );
            }
            String ammoItemModelVal = gun.getAmmoItemModel();
            if (ammoItemModelVal == null) {
                // The item model lookup follows the same gun-then-ammo-section order, with two
                // gun-level spellings before the two ammo sections.
                ammoItemModelVal = getItemModelFromConfig(
                        "guns." + gun.getId() + ".ammoItemModel",
                        "guns." + gun.getId() + ".ammo_item_model",
                        "ammo." + gun.getAmmoType() + ".itemModel",
                        "ammo." + gun.getAmmoItem() + ".itemModel"
                );
            }
            applyCustomModel(meta, ammoCustomModel, ammoItemModelVal);
            
            item.setItemMeta(meta);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the placeable AA gun item; its display name and lore use section-sign codes directly,
     * and the aaGunKey tag is the only custom data written besides the model.
     */
    public ItemStack createAAGunItem() {
        ItemStack item = new ItemStack(Material.FURNACE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§6Anti-Aircraft Gun");
        meta.setLore(Arrays.asList(
                "§7Place on the ground to deploy an AA Gun.",
                "§7Right-click the block to mount and operate.",
                "§7Left-click while riding to fire homing missiles!",
                "§7Sneak-right-click with an empty hand to pick up."
        ));
        meta.getPersistentDataContainer().set(aaGunKey, PersistentDataType.STRING, "true");
        
        // Checked in order: the vehicles section first, then recipes, then a top-level aagun
        // section; the first path present wins.
        Integer custModel = getCustomModelDataFromConfig(
                "vehicles.aagun.customModelData",
                "vehicles.aagun.custom_model_data",
                "recipes.aagun.customModelData",
                "aagun.customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "vehicles.aagun.itemModel",
                "vehicles.aagun.item_model",
                "recipes.aagun.itemModel",
                "aagun.itemModel"
        );
        applyCustomModel(meta, custModel, itemModel);
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Same pattern as the AA gun item, with the planeKey tag; the lore text is only displayed to
     * players.
     */
    public ItemStack createBiplaneItem() {
        ItemStack item = new ItemStack(Material.MANGROVE_BOAT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§d§lRedwood Biplane");
        meta.setLore(Arrays.asList(
                "§7A beautifully crafted wooden biplane.",
                "§7Place on the ground to deploy.",
                "§eRight-click to board.",
                "§eRight-click or press F (Swap Key) to toggle engine.",
                "§eLeft-click while riding to fire dual machine guns!",
                "§eShift-sneak to land / dismantle."
        ));
        meta.getPersistentDataContainer().set(planeKey, PersistentDataType.STRING, "true");
        
        // The biplane accepts model numbers from the vehicles, planes, recipes or a top-level
        // biplane section, tried in that order.
        Integer custModel = getCustomModelDataFromConfig(
                "vehicles.biplane.customModelData",
                "vehicles.biplane.custom_model_data",
                "planes.biplane.customModelData",
                "planes.biplane.custom_model_data",
                "recipes.biplane.customModelData",
                "biplane.customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "vehicles.biplane.itemModel",
                "vehicles.biplane.item_model",
                "planes.biplane.itemModel",
                "recipes.biplane.itemModel",
                "biplane.itemModel"
        );
        applyCustomModel(meta, custModel, itemModel);
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Fighter item tagged with fighterKey; the missile limit in its lore is text only and is not
     * enforced in this class.
     */
    public ItemStack createFighterItem() {
        ItemStack item = new ItemStack(Material.OAK_BOAT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§8§lIron Fighter Jet");
        meta.setLore(Arrays.asList(
                "§7An armor-plated military fighter jet.",
                "§7Place on the ground to deploy.",
                "§eRight-click to board.",
                "§eRight-click or press F (Swap Key) to toggle engine.",
                "§eLeft-click while riding to fire homing missiles! (Max 6)",
                "§eClick with Gunpowder on the landed jet to replenish missiles.",
                "§eShift-sneak to land / dismantle."
        ));
        meta.getPersistentDataContainer().set(fighterKey, PersistentDataType.STRING, "true");
        
        // The model lookup mirrors the biplane's, with fighter in place of biplane in each path.
        Integer custModel = getCustomModelDataFromConfig(
                "vehicles.fighter.customModelData",
                "vehicles.fighter.custom_model_data",
                "planes.fighter.customModelData",
                "planes.fighter.custom_model_data",
                "recipes.fighter.customModelData",
                "fighter.customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "vehicles.fighter.itemModel",
                "vehicles.fighter.item_model",
                "planes.fighter.itemModel",
                "recipes.fighter.itemModel",
                "fighter.itemModel"
        );
        applyCustomModel(meta, custModel, itemModel);
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Motorcycle item tagged with motorcycleKey, built on a minecart material rather than a boat.
     */
    public ItemStack createMotorcycleItem() {
        ItemStack item = new ItemStack(Material.MINECART);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§6§lIron Motorcycle");
        meta.setLore(Arrays.asList(
                "§7A powerful, fast land vehicle.",
                "§7Place on the ground to deploy.",
                "§eRight-click to board.",
                "§eRight-click or press F (Swap Key) to toggle engine.",
                "§eLeft-click while riding to hop/jump!",
                "§eShift-sneak to stop / dismantle."
        ));
        meta.getPersistentDataContainer().set(motorcycleKey, PersistentDataType.STRING, "true");
        
        // Includes a vehicles.motorcycle.customModel spelling but, unlike the planes, no planes
        // section.
        Integer custModel = getCustomModelDataFromConfig(
                "vehicles.motorcycle.customModelData",
                "vehicles.motorcycle.custom_model_data",
                "vehicles.motorcycle.customModel",
                "recipes.motorcycle.customModelData",
                "motorcycle.customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "vehicles.motorcycle.itemModel",
                "vehicles.motorcycle.item_model",
                "recipes.motorcycle.itemModel",
                "motorcycle.itemModel"
        );
        applyCustomModel(meta, custModel, itemModel);
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Bomber item tagged with bomberKey; the bomb capacity in its lore is display text only.
     */
    public ItemStack createBomberItem() {
        ItemStack item = new ItemStack(Material.DARK_OAK_BOAT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lHeavy Bomber");
        meta.setLore(Arrays.asList(
                "§7A heavy military bomber aircraft.",
                "§7Place on the ground to deploy.",
                "§eRight-click to board.",
                "§eRight-click or press F (Swap Key) to toggle engine.",
                "§eRight-click landed plane with TNT to load bombs! (Max 16)",
                "§eLeft-click while flying to drop TNT bombs!",
                "§eShift-sneak to land / dismantle."
        ));
        meta.getPersistentDataContainer().set(bomberKey, PersistentDataType.STRING, "true");
        
        // Same six-path order as the other planes, ending with a top-level bomber section.
        Integer custModel = getCustomModelDataFromConfig(
                "vehicles.bomber.customModelData",
                "vehicles.bomber.custom_model_data",
                "planes.bomber.customModelData",
                "planes.bomber.custom_model_data",
                "recipes.bomber.customModelData",
                "bomber.customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "vehicles.bomber.itemModel",
                "vehicles.bomber.item_model",
                "planes.bomber.itemModel",
                "recipes.bomber.itemModel",
                "bomber.itemModel"
        );
        applyCustomModel(meta, custModel, itemModel);
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * A single medkit tagged with medkitKey; the healing amounts in the lore are text and are not
     * applied in this class.
     */
    public ItemStack createMedkitItem() {
        ItemStack item = new ItemStack(Material.GLISTERING_MELON_SLICE, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lTactical Medkit");
        meta.setLore(Arrays.asList(
                "§7A field emergency medical kit.",
                "§eRight-click to use & restore 10 HP (5 Hearts).",
                "§eClears Slowness, Poison, Wither & Fire."
        ));
        meta.getPersistentDataContainer().set(medkitKey, PersistentDataType.STRING, "true");
        
        // Consumable items look in an items section first, then recipes, then a top-level section
        // named after the item.
        Integer custModel = getCustomModelDataFromConfig(
                "items.medkit.customModelData",
                "items.medkit.custom_model_data",
                "recipes.medkit.customModelData",
                "medkit.customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "items.medkit.itemModel",
                "items.medkit.item_model",
                "recipes.medkit.itemModel",
                "medkit.itemModel"
        );
        applyCustomModel(meta, custModel, itemModel);
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Adrenaline item tagged with adrenalineKey; the lore values are descriptive text only.
     */
    public ItemStack createAdrenalineItem() {
        ItemStack item = new ItemStack(Material.END_ROD, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§a§lAdrenaline Syringe");
        meta.setLore(Arrays.asList(
                "§7A combat stimulant syringe.",
                "§eRight-click to inject.",
                "§eInstantly restores 4 HP (2 Hearts).",
                "§eGrants Speed II & Resistance I for 15s."
        ));
        meta.getPersistentDataContainer().set(adrenalineKey, PersistentDataType.STRING, "true");
        
        Integer custModel = getCustomModelDataFromConfig(
                "items.adrenaline.customModelData",
                "items.adrenaline.custom_model_data",
                "recipes.adrenaline.customModelData",
                "adrenaline.customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "items.adrenaline.itemModel",
                "items.adrenaline.item_model",
                "recipes.adrenaline.itemModel",
                "adrenaline.itemModel"
        );
        applyCustomModel(meta, custModel, itemModel);
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Missile silo core item tagged with missileSiloCoreKey; the build instructions live only in
     * the lore.
     */
    public ItemStack createMissileSiloCoreItem() {
        ItemStack item = new ItemStack(Material.SMOKER, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lMissile Silo Core");
        meta.setLore(Arrays.asList(
                "§7Core component for a Tactical Missile Silo.",
                "§eBuild a 3x3 Iron Block base with 2 Iron Bars on each corner.",
                "§ePlace this Smoker in the center above the base to assemble!",
                "§eRight-click assembled silo with a Tactical Missile to load."
        ));
        meta.getPersistentDataContainer().set(missileSiloCoreKey, PersistentDataType.STRING, "true");
        
        Integer custModel = getCustomModelDataFromConfig(
                "items.missile_silo_core.customModelData",
                "items.missile_silo_core.custom_model_data",
                "recipes.missile_silo_core.customModelData",
                "missile_silo_core.customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "items.missile_silo_core.itemModel",
                "items.missile_silo_core.item_model",
                "recipes.missile_silo_core.itemModel",
                "missile_silo_core.itemModel"
        );
        applyCustomModel(meta, custModel, itemModel);
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Missile item tagged with missileItemKey; the power scale in the lore is text, not a value
     * stored on the item.
     */
    public ItemStack createMissileItem() {
        ItemStack item = new ItemStack(Material.FIREWORK_ROCKET, 1);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lTactical Missile");
        meta.setLore(Arrays.asList(
                "§7Heavy explosive ordnance.",
                "§eRight-click on an assembled Missile Silo to load.",
                "§eCustomize explosive strength with TNT (up to 64 TNT = Power 20)!"
        ));
        meta.getPersistentDataContainer().set(missileItemKey, PersistentDataType.STRING, "true");
        
        Integer custModel = getCustomModelDataFromConfig(
                "items.missile.customModelData",
                "items.missile.custom_model_data",
                "recipes.missile.customModelData",
                "missile.customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "items.missile.itemModel",
                "items.missile.item_model",
                "recipes.missile.itemModel",
                "missile.itemModel"
        );
        applyCustomModel(meta, custModel, itemModel);
        
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Maps a type name to one of three grenade items and tags it; "frag"/"grenade" and
     * "flash"/"flashbang" are matched ignoring case, and every other value produces a smoke
     * grenade.
     */
    public ItemStack createGrenadeItem(String type, int amount) {
        ItemStack item;
        ItemMeta meta;

        if (type.equalsIgnoreCase("frag") || type.equalsIgnoreCase("grenade")) {
            item = new ItemStack(Material.CLAY_BALL, amount);
            meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.RED + "M67 Frag Grenade");
            meta.setLore(Arrays.asList(
                ChatColor.GRAY + "A throwable explosive that",
                ChatColor.GRAY + "deals high AOE damage on impact."
            ));
            meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "FRAG");
        } else if (type.equalsIgnoreCase("flash") || type.equalsIgnoreCase("flashbang")) {
            item = new ItemStack(Material.GLOWSTONE_DUST, amount);
            meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.WHITE + "M84 Flashbang");
            meta.setLore(Arrays.asList(
                ChatColor.GRAY + "Blinds and disorients anyone",
                ChatColor.GRAY + "in its blast radius."
            ));
            meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "FLASH");
        } else {
            // Fallthrough case: "smoke", "Smoke" and a misspelling such as "smok" all end up here
            // with the SMOKE tag.
            item = new ItemStack(Material.SLIME_BALL, amount);
            meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.DARK_GRAY + "AN-M8 Smoke Grenade");
            meta.setLore(Arrays.asList(
                ChatColor.GRAY + "Spawns a thick cloud of",
                ChatColor.GRAY + "smoke upon landing."
            ));
            meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "SMOKE");
        }
        
        // Custom Model Data / Item Model for grenades
        Integer custModel = getCustomModelDataFromConfig(
                "items.grenade_" + type.toLowerCase() + ".customModelData",
                "items.grenade_" + type.toLowerCase() + ".custom_model_data",
                "recipes.grenade_" + type.toLowerCase() + ".customModelData",
                "grenades." + type.toLowerCase() + ".customModelData"
        );
        String itemModel = getItemModelFromConfig(
                "items.grenade_" + type.toLowerCase() + ".itemModel",
                "items.grenade_" + type.toLowerCase() + ".item_model",
                "recipes.grenade_" + type.toLowerCase() + ".itemModel",
                "grenades." + type.toLowerCase() + ".itemModel"
        );
        // The config paths use the lowercased argument rather than the resolved grenade kind, so
        // "Flash" reads items.grenade_flash.customModelData while "flashbang" reads
        // items.grenade_flashbang.customModelData.
        applyCustomModel(meta, custModel, itemModel);

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Builds an ammo stack that carries a modifier: the name gets a colour and prefix, the lore
     * describes the effect, and both the modifier and the ammo type are tagged. Exceptions, such
     * as an unknown material, return null.
     */
    public ItemStack createModifiedAmmoItem(GunType gun, String modifier, int amount) {
        try {
            Material mat = Material.valueOf(gun.getAmmoItem().toUpperCase());
            ItemStack item = new ItemStack(mat, amount);
            ItemMeta meta = item.getItemMeta();
            
            // Defaults used when the modifier matches none of the five known names: a white name,
            // no prefix and empty lore, though the modifier is still tagged.
            String prefix = "";
            String colorCode = "§f";
            List<String> lore = new ArrayList<>();
            
            // Modifiers match ignoring case, so "flaming" for ammo type "9mm" produces the name
            // "§cIncendiary 9mm".
            if (modifier.equalsIgnoreCase("FLAMING")) {
                prefix = "Incendiary ";
                colorCode = "§c";
                lore.add("§7Ignites targets on impact.");
                lore.add("§7Sets fire for 4 seconds.");
            } else if (modifier.equalsIgnoreCase("ARMOR_PIERCING")) {
                prefix = "Armor Piercing ";
                colorCode = "§8";
                lore.add("§7Bypasses 30% of armor protection.");
                lore.add("§7Completely bypasses blocking shields!");
            } else if (modifier.equalsIgnoreCase("SHOCK")) {
                prefix = "Shock ";
                colorCode = "§e";
                lore.add("§7Applies high electric static.");
                lore.add("§7Stuns and slows down the target.");
            } else if (modifier.equalsIgnoreCase("GLOWING")) {
                prefix = "Tracker ";
                colorCode = "§a";
                lore.add("§7Highlights the victim with an outline.");
                lore.add("§7Applies Glowing effect for 5 seconds.");
            } else if (modifier.equalsIgnoreCase("PHASE")) {
                prefix = "Phase ";
                colorCode = "§d";
                lore.add("§7Phases through the first solid wall.");
                lore.add("§7Snipes enemies behind 1-block barricades.");
            }

            meta.setDisplayName(colorCode + prefix + gun.getAmmoType());
            meta.setLore(lore);
            
            // Stored as passed, so "flaming" and "FLAMING" give different tag values even though
            // both get the incendiary name and lore.
            meta.getPersistentDataContainer().set(ammoModifierKey, PersistentDataType.STRING, modifier);
            meta.getPersistentDataContainer().set(ammoTypeKey, PersistentDataType.STRING, gun.getAmmoType());
            
            // apply config custom model data / item model
            Integer custModel = getCustomModelDataFromConfig(
                    "guns." + gun.getId() + ".ammoCustomModelData_" + modifier,
                    "guns." + gun.getId() + ".ammo_" + modifier.toLowerCase() + "_custom_model_data"
            );
            // Model number precedence: modifier-specific config paths, then the gun's ammo model,
            // then the gun-level ammo config paths. For gun "rifle" and modifier "SHOCK", the
            // first two paths are guns.rifle.ammoCustomModelData_SHOCK and
            // guns.rifle.ammo_shock_custom_model_data.
            if (custModel == null) {
                custModel = gun.getAmmoCustomModelData();
            }
            if (custModel == null) {
                custModel = getCustomModelDataFromConfig(
                        "guns." + gun.getId() + ".ammoCustomModelData",
                        "guns." + gun.getId() + ".ammo_custom_model_data",
                        "guns." + gun.getId() + ".ammoCustomModel"
                );
            }
            // The item model has no modifier-specific path; it comes from the gun's ammo model or
            // two gun-level config paths, without the shared ammo sections that createAmmoItem
            // also checks.
            String itemModel = gun.getAmmoItemModel();
            if (itemModel == null) {
                itemModel = getItemModelFromConfig(
                        "guns." + gun.getId() + ".ammoItemModel",
                        "guns." + gun.getId() + ".ammo_item_model"
                );
            }
            applyCustomModel(meta, custModel, itemModel);

            item.setItemMeta(meta);
            return item;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adds the item and drops at the player's feet whatever the inventory could not hold; used by
     * giveall. A null item is ignored, so the results of failed builders can be passed straight
     * in.
     */
    private void giveItemToPlayer(Player player, ItemStack item) {
        if (item == null) {
            return;
        }

        // addItem returns the leftover stacks keyed by argument index; an empty map means
        // everything fit.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(item);
        for (ItemStack remaining : overflow.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), remaining);
        }
    }

    /**
     * Dispatches on the command's registered name, not the alias typed, and returns true after
     * each handled branch so Bukkit shows no usage text; only a name that no branch matches
     * reaches the final false.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The vehicle and special-item give commands share one shape: players only, jalnenia.admin
        // required, and one item added to the inventory.
        if (command.getName().equalsIgnoreCase("biplane")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("jalnenia.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            ItemStack biplaneItem = createBiplaneItem();
            player.getInventory().addItem(biplaneItem);
            player.sendMessage(ChatColor.GREEN + "Given Redwood Biplane!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("fighter")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("jalnenia.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            ItemStack fighterItem = createFighterItem();
            player.getInventory().addItem(fighterItem);
            player.sendMessage(ChatColor.GREEN + "Given Iron Fighter Jet!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("motorcycle")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("jalnenia.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            ItemStack bikeItem = createMotorcycleItem();
            player.getInventory().addItem(bikeItem);
            player.sendMessage(ChatColor.GREEN + "Given Iron Motorcycle!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("bomber")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("jalnenia.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            ItemStack bomberItem = createBomberItem();
            player.getInventory().addItem(bomberItem);
            player.sendMessage(ChatColor.GREEN + "Given Heavy Bomber!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("aagun")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("jalnenia.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            ItemStack aaGunItem = createAAGunItem();
            player.getInventory().addItem(aaGunItem);
            player.sendMessage(ChatColor.GREEN + "Given Anti-Aircraft Gun!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("medkit")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("jalnenia.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            ItemStack item = createMedkitItem();
            player.getInventory().addItem(item);
            player.sendMessage(ChatColor.GREEN + "Given Tactical Medkit!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("adrenaline")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("jalnenia.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            ItemStack item = createAdrenalineItem();
            player.getInventory().addItem(item);
            player.sendMessage(ChatColor.GREEN + "Given Adrenaline Syringe!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("missilesilocore")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("jalnenia.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            ItemStack item = createMissileSiloCoreItem();
            player.getInventory().addItem(item);
            player.sendMessage(ChatColor.GREEN + "Given Missile Silo Core!");
            return true;
        }

        if (command.getName().equalsIgnoreCase("missile")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(ChatColor.RED + "Only players can execute this command.");
                return true;
            }
            Player player = (Player) sender;
            if (!player.hasPermission("jalnenia.admin")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            ItemStack item = createMissileItem();
            player.getInventory().addItem(item);
            player.sendMessage(ChatColor.GREEN + "Given Tactical Missile!");
            return true;
        }

        // Reloads the config file and the gun map; unlike /gun reload and /gunsettings reload, it
        // does not call reloadRecipes on the workbench.
        if (command.getName().equalsIgnoreCase("gunreload")) {
            if (!sender.hasPermission("jalnenia.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            reloadConfig();
            loadGuns();
            sender.sendMessage(ChatColor.GREEN + "JalneNia configuration successfully reloaded!");
            return true;
        }

        // Gives one of each loaded gun and one 64-count ammo stack per distinct pair of ammo type
        // and material, either to the sender or to a named online player.
        if (command.getName().equalsIgnoreCase("giveall")) {
            if (!sender.hasPermission("jalnenia.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            Player target;
            // A player who gives no argument targets themselves; the console, or any sender who
            // supplies an argument, must name an online player.
            if (sender instanceof Player && args.length == 0) {
                target = (Player) sender;
            } else {
                if (args.length == 0) {
                    sender.sendMessage(ChatColor.RED + "Usage: /giveall [player]");
                    return true;
                }
                // Bukkit.getPlayer finds online players only; an unknown name ends the command
                // with a message.
                target = Bukkit.getPlayer(args[0]);
                if (target == null) {
                    sender.sendMessage(ChatColor.RED + "Player not found: " + args[0]);
                    return true;
                }
            }

            int gunCount = 0;
            for (GunType gun : loadedGuns.values()) {
                ItemStack gunItem = createGunItem(gun);
                if (gunItem != null) {
                    giveItemToPlayer(target, gunItem);
                    gunCount++;
                }
            }

            int ammoCount = 0;
            // Ammo is de-duplicated on type and material together: two guns keyed
            // "9mm|IRON_NUGGET" give one stack, while the same type on a different material gives
            // a second.
            Set<String> givenAmmo = new HashSet<>();
            for (GunType gun : loadedGuns.values()) {
                // This local string shadows the ammoKey NamespacedKey field for the rest of the
                // loop body.
                String ammoKey = gun.getAmmoType() + "|" + gun.getAmmoItem();
                if (!givenAmmo.add(ammoKey)) {
                    continue;
                }
                ItemStack ammoItem = createAmmoItem(gun, 64);
                // A null from createAmmoItem, such as for a bad material, is skipped and not
                // counted.
                if (ammoItem != null) {
                    giveItemToPlayer(target, ammoItem);
                    ammoCount++;
                }
            }

            // The sender always gets a summary; the target is told separately only when someone
            // else ran the command.
            String inventoryTarget = target.equals(sender) ? "your inventory" : target.getName() + "'s inventory";
            sender.sendMessage(ChatColor.GREEN + "Given " + gunCount + " guns and " + ammoCount + " ammo stacks to " + inventoryTarget + ".");
            if (!target.equals(sender)) {
                target.sendMessage(ChatColor.GREEN + "You were given " + gunCount + " guns and " + ammoCount + " ammo stacks.");
            }
            return true;
        }

        // Handled before the player-only gate, so the console can view gun specs as well.
        if (command.getName().equalsIgnoreCase("guninfo")) {
            if (args.length == 0) {
                sender.sendMessage(ChatColor.RED + "Usage: /guninfo <id>");
                return true;
            }
            GunType gun = getGun(args[0]);
            if (gun == null) {
                sender.sendMessage(ChatColor.RED + "Gun not found.");
                return true;
            }
            showGunInfo(sender, gun);
            return true;
        }

        // Gate for the remaining branches: a non-player sender may continue only for the listed
        // names, whose branches address the sender rather than a player.
        if (!(sender instanceof Player) && !Arrays.asList("gunsettings", "telemetry", "updatecheck", "resorcepack", "resourcepack", "pack").contains(command.getName().toLowerCase())) {
            sender.sendMessage(ChatColor.RED + "Only players can execute these gun commands.");
            return true;
        }

        // Null only when a non-player sender passed the gate above with one of the listed
        // commands.
        Player player = sender instanceof Player ? (Player) sender : null;

        if (command.getName().equalsIgnoreCase("stats")) {
            // Own stats: the cached copy is used if present; otherwise they are loaded off the
            // server thread and the result is delivered back on it.
            if (args.length == 0) {
                PlayerStats stats = statsManager.getStats(player.getUniqueId());
                if (stats != null) {
                    displayStats(player, stats);
                } else {
                    player.sendMessage(ChatColor.YELLOW + "Loading your statistics, please wait...");
                    // getStatsOrLoad runs asynchronously so the main thread is not held while
                    // stats load; the nested runTask moves the reply back onto the main thread
                    // before any message is sent.
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        PlayerStats loaded = statsManager.getStatsOrLoad(player.getUniqueId(), player.getName());
                        Bukkit.getScheduler().runTask(this, () -> {
                            if (loaded == null) {
                                player.sendMessage(ChatColor.RED + "No stats found for this player.");
                            } else {
                                displayStats(player, loaded);
                            }
                        });
                    });
                }
                return true;
            }

            String targetName = args[0];
            // Online targets follow the same cached-then-async path as the sender's own stats; any
            // name not currently online goes to the offline lookup.
            Player targetPlayer = Bukkit.getPlayer(targetName);
            if (targetPlayer != null) {
                PlayerStats stats = statsManager.getStats(targetPlayer.getUniqueId());
                if (stats != null) {
                    displayStats(player, stats);
                } else {
                    player.sendMessage(ChatColor.YELLOW + "Loading statistics, please wait...");
                    Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                        PlayerStats loaded = statsManager.getStatsOrLoad(targetPlayer.getUniqueId(), targetPlayer.getName());
                        Bukkit.getScheduler().runTask(this, () -> {
                            if (loaded == null) {
                                player.sendMessage(ChatColor.RED + "No stats found for this player.");
                            } else {
                                displayStats(player, loaded);
                            }
                        });
                    });
                }
            } else {
                // Offline player handling, check via OfflinePlayer
                player.sendMessage(ChatColor.YELLOW + "Searching database for offline player " + targetName + "...");
                Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
                    // Resolved inside the async task, so the name lookup stays off the main
                    // thread; a name that has never joined and is not online gets a message
                    // instead of a stats load.
                    OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetName);
                    if (offlineTarget == null || !(offlineTarget.hasPlayedBefore() || offlineTarget.isOnline())) {
                        Bukkit.getScheduler().runTask(this, () -> player.sendMessage(ChatColor.RED + "Player " + targetName + " has never played on this server."));
                        return;
                    }
                    
                    PlayerStats loaded = statsManager.getStatsOrLoad(offlineTarget.getUniqueId(), offlineTarget.getName());
                    Bukkit.getScheduler().runTask(this, () -> {
                        if (loaded == null) {
                            player.sendMessage(ChatColor.RED + "No stats found for this player.");
                        } else {
                            displayStats(player, loaded);
                        }
                    });
                });
            }
            return true;
        }

        // Subcommand order matters: reload, list, info and the vehicle aliases are checked before
        // gun ids, so a gun whose id equals one of those words cannot be obtained through /gun.
        if (command.getName().equalsIgnoreCase("gun")) {
            if (args.length == 0) {
                player.sendMessage(ChatColor.RED + "Usage: /gun <id> OR /gun list OR /gun info <id> OR /gun reload");
                return true;
            }

            if (args[0].equalsIgnoreCase("reload")) {
                if (!player.hasPermission("jalnenia.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                // Reloads the config, then the guns, then the workbench recipes when the workbench
                // exists.
                reloadConfig();
                loadGuns();
                if (gunWorkbench != null) {
                    gunWorkbench.reloadRecipes();
                }
                player.sendMessage(ChatColor.GREEN + "JalneNia configuration and recipes successfully reloaded!");
                return true;
            }

            if (args[0].equalsIgnoreCase("list")) {
                player.sendMessage(ChatColor.GREEN + "Available guns:");
                // Ids are the lowercased map keys and appear in HashMap iteration order, which is
                // not alphabetical.
                for (String id : loadedGuns.keySet()) {
                    GunType g = loadedGuns.get(id);
                    player.sendMessage(ChatColor.YELLOW + "- " + id + ChatColor.GRAY + " (" + ChatColor.translateAlternateColorCodes('&', g.getItemName()) + ChatColor.GRAY + ")");
                }
                return true;
            }

            // Needs a second argument; the gun lookup is case-insensitive through getGun, and no
            // permission is checked for viewing.
            if (args[0].equalsIgnoreCase("info")) {
                if (args.length < 2) {
                    player.sendMessage(ChatColor.RED + "Usage: /gun info <id>");
                    return true;
                }
                GunType gun = getGun(args[1]);
                if (gun == null) {
                    player.sendMessage(ChatColor.RED + "Gun not found.");
                    return true;
                }
                showGunInfo(player, gun);
                return true;
            }

            // The vehicle aliases let /gun hand out vehicles with the same admin check as their
            // dedicated commands.
            if (args[0].equalsIgnoreCase("aagun") || args[0].equalsIgnoreCase("aa_gun")) {
                if (!player.hasPermission("jalnenia.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                ItemStack aaGunItem = createAAGunItem();
                player.getInventory().addItem(aaGunItem);
                player.sendMessage(ChatColor.GREEN + "Given Anti-Aircraft Gun!");
                return true;
            }

            if (args[0].equalsIgnoreCase("biplane") || args[0].equalsIgnoreCase("plane")) {
                if (!player.hasPermission("jalnenia.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                ItemStack biplaneItem = createBiplaneItem();
                player.getInventory().addItem(biplaneItem);
                player.sendMessage(ChatColor.GREEN + "Given Redwood Biplane!");
                return true;
            }

            if (args[0].equalsIgnoreCase("fighter") || args[0].equalsIgnoreCase("jet")) {
                if (!player.hasPermission("jalnenia.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                ItemStack fighterItem = createFighterItem();
                player.getInventory().addItem(fighterItem);
                player.sendMessage(ChatColor.GREEN + "Given Iron Fighter Jet!");
                return true;
            }

            if (args[0].equalsIgnoreCase("motorcycle") || args[0].equalsIgnoreCase("bike")) {
                if (!player.hasPermission("jalnenia.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                ItemStack bikeItem = createMotorcycleItem();
                player.getInventory().addItem(bikeItem);
                player.sendMessage(ChatColor.GREEN + "Given Iron Motorcycle!");
                return true;
            }

            if (args[0].equalsIgnoreCase("bomber") || args[0].equalsIgnoreCase("bomber_plane")) {
                if (!player.hasPermission("jalnenia.admin")) {
                    player.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                    return true;
                }
                ItemStack bomberItem = createBomberItem();
                player.getInventory().addItem(bomberItem);
                player.sendMessage(ChatColor.GREEN + "Given Heavy Bomber!");
                return true;
            }

            // The remaining argument is treated as a gun id; obtaining the gun needs
            // jalnenia.gun.<lowercased id> or the jalnenia.gun.* permission, e.g. gun "AK47"
            // checks jalnenia.gun.ak47.
            GunType gun = getGun(args[0]);
            if (gun == null) {
                player.sendMessage(ChatColor.RED + "Gun not found.");
                return true;
            }

            // Permission check for gun
            if (!player.hasPermission("jalnenia.gun." + gun.getId().toLowerCase()) && !player.hasPermission("jalnenia.gun.*")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to obtain this gun (" + gun.getId() + ")!");
                return true;
            }

            ItemStack gunItem = createGunItem(gun);
            player.getInventory().addItem(gunItem);
            player.sendMessage(ChatColor.GREEN + "Given " + gun.getItemName());
            return true;

        } else if (command.getName().equalsIgnoreCase("ammo")) {
            // Resolves the argument as a gun id first, then as an ammo type name, and gives 64
            // rounds under the same per-gun permission as /gun.
            if (args.length == 0) {
                player.sendMessage(ChatColor.RED + "Usage: /ammo <gun_id/ammo_name> OR /ammo list");
                return true;
            }

            if (args[0].equalsIgnoreCase("list")) {
                player.sendMessage(ChatColor.GREEN + "Available ammo types:");
                // The set removes repeats when several guns share both type and material; a type
                // shared across different materials is listed once per material.
                Set<String> shown = new HashSet<>();
                for (GunType g : loadedGuns.values()) {
                    String ammoType = g.getAmmoType();
                    String display = ammoType + " (" + g.getAmmoItem() + ")";
                    shown.add(display);
                }
                for (String s : shown) {
                    player.sendMessage(ChatColor.YELLOW + "- " + s);
                }
                return true;
            }

            GunType gun = getGun(args[0]);
            if (gun == null) {
                // Look by matching ammoType name too
                String joinedWithSpace = String.join(" ", args);
                // Fallback matching for multi-word ammo names. With ammo type "Rifle Round",
                // "/ammo rifle round" matches directly, "/ammo rifle_round" matches once spaces
                // become underscores, and "/ammo RifleRound" matches with spaces removed. The
                // first gun found in map order wins, and its id decides the permission check.
                String joinedWithUnderscores = String.join("_", args);
                for (GunType g : loadedGuns.values()) {
                    String type = g.getAmmoType();
                    if (type.equalsIgnoreCase(joinedWithSpace)
                            || type.replace(" ", "_").equalsIgnoreCase(joinedWithSpace)
                            || type.replace(" ", "_").equalsIgnoreCase(joinedWithUnderscores)
                            || type.replace(" ", "").equalsIgnoreCase(joinedWithSpace.replace(" ", ""))) {
                        gun = g;
                        break;
                    }
                }
            }

            if (gun == null) {
                player.sendMessage(ChatColor.RED + "Gun or ammo type not found.");
                return true;
            }

            // Permission check for ammo
            if (!player.hasPermission("jalnenia.gun." + gun.getId().toLowerCase()) && !player.hasPermission("jalnenia.gun.*")) {
                player.sendMessage(ChatColor.RED + "You do not have permission to obtain ammo for this gun (" + gun.getId() + ")!");
                return true;
            }

            // The stack size is fixed at 64; a null result means the configured ammo material
            // could not be resolved.
            ItemStack ammo = createAmmoItem(gun, 64);
            if (ammo != null) {
                player.getInventory().addItem(ammo);
                player.sendMessage(ChatColor.GREEN + "Given ammo: " + gun.getAmmoType());
            } else {
                player.sendMessage(ChatColor.RED + "Invalid ammo material in config.");
            }
            return true;

        } else if (command.getName().equalsIgnoreCase("guns")) {
            // The same listing as /gun list, reachable as its own command.
            player.sendMessage(ChatColor.GREEN + "Available guns:");
            for (String id : loadedGuns.keySet()) {
                GunType g = loadedGuns.get(id);
                player.sendMessage(ChatColor.YELLOW + "- " + id + ChatColor.GRAY + " (" + ChatColor.translateAlternateColorCodes('&', g.getItemName()) + ChatColor.GRAY + ")");
            }
            return true;

        } else if (command.getName().equalsIgnoreCase("grenade")) {
            // Builds the grenade inline rather than through createGrenadeItem, so only the name,
            // lore and tag are set, and unknown types are refused here instead of becoming smoke.
            if (args.length == 0) {
                player.sendMessage(ChatColor.RED + "Usage: /grenade <frag/flash/smoke> [amount]");
                return true;
            }
            String type = args[0].toLowerCase();
            int amount = 1;
            // A non-numeric amount is ignored and the default of 1 stays, e.g. "/grenade frag
            // lots" gives one frag.
            if (args.length > 1) {
                try {
                    amount = Integer.parseInt(args[1]);
                } catch (NumberFormatException ignored) {}
            }

            ItemStack grenade;
            ItemMeta meta;
            if (type.equals("frag") || type.equals("grenade")) {
                grenade = new ItemStack(Material.CLAY_BALL, amount);
                meta = grenade.getItemMeta();
                meta.setDisplayName(ChatColor.RED + "M67 Frag Grenade");
                meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "A throwable explosive that",
                    ChatColor.GRAY + "deals high AOE damage on impact."
                ));
                meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "FRAG");
                grenade.setItemMeta(meta);
            } else if (type.equals("flash") || type.equals("flashbang")) {
                grenade = new ItemStack(Material.GLOWSTONE_DUST, amount);
                meta = grenade.getItemMeta();
                meta.setDisplayName(ChatColor.WHITE + "M84 Flashbang");
                meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Blinds and disorients anyone",
                    ChatColor.GRAY + "in its blast radius."
                ));
                meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "FLASH");
                grenade.setItemMeta(meta);
            } else if (type.equals("smoke")) {
                grenade = new ItemStack(Material.SLIME_BALL, amount);
                meta = grenade.getItemMeta();
                meta.setDisplayName(ChatColor.DARK_GRAY + "AN-M8 Smoke Grenade");
                meta.setLore(Arrays.asList(
                    ChatColor.GRAY + "Spawns a thick cloud of",
                    ChatColor.GRAY + "smoke upon landing."
                ));
                meta.getPersistentDataContainer().set(grenadeKey, PersistentDataType.STRING, "SMOKE");
                grenade.setItemMeta(meta);
            } else {
                player.sendMessage(ChatColor.RED + "Unknown grenade type. Choose: frag, flash, smoke");
                return true;
            }

            player.getInventory().addItem(grenade);
            // The display name already carries its colour code, so the message shows it coloured.
            player.sendMessage(ChatColor.GREEN + "Given " + meta.getDisplayName());
            return true;

        } else if (command.getName().equalsIgnoreCase("gun_reload")) {
            // Trigger manual reload
            ItemStack item = player.getInventory().getItemInMainHand();
            // The held item must carry a gun id tag; empty hands, items without meta and items
            // with other tags all get the same refusal.
            if (item == null || item.getType() == Material.AIR || !item.hasItemMeta()) {
                player.sendMessage(ChatColor.RED + "You must hold a weapon to reload!");
                return true;
            }
            ItemMeta meta = item.getItemMeta();
            if (!meta.getPersistentDataContainer().has(gunIdKey, PersistentDataType.STRING)) {
                player.sendMessage(ChatColor.RED + "You must hold a weapon to reload!");
                return true;
            }
            String gunId = meta.getPersistentDataContainer().get(gunIdKey, PersistentDataType.STRING);
            GunType gun = getGun(gunId);
            // A tagged id with no loaded gun behind it ends the command without a message.
            if (gun == null) return true;

            // A missing ammo tag counts as an empty magazine.
            int currentAmmo = meta.getPersistentDataContainer().getOrDefault(ammoKey, PersistentDataType.INTEGER, 0);
            // Example: with magazine size 30, an item storing 30 rounds stops here, while one
            // storing 12 rounds continues to the partial-reload check.
            if (currentAmmo >= gun.getMagSize()) {
                player.sendMessage(ChatColor.YELLOW + "Your magazine is already full!");
                return true;
            }

            // Check for partial reload toggle in config
            if (currentAmmo > 0 && !getConfig().getBoolean("settings.allowPartialReload", true)) {
                // With allowPartialReload false, 12 of 30 rounds is refused and only an empty
                // magazine may reload; the setting defaults to true when absent.
                player.sendMessage(ChatColor.RED + "Partial reloads are disabled! You must empty your magazine to reload.");
                return true;
            }

            // Start reloading
            PlayerState state = getPlayerState(player);
            // The per-player reloading flag keeps a second reload from starting while one is in
            // progress.
            if (state.isReloading()) {
                player.sendMessage(ChatColor.RED + "You are already reloading!");
                return true;
            }

            // startReload receives the held item, the resolved gun and the same PlayerState
            // instance, so any state it changes is what the next check here reads.
            gunMechanics.startReload(player, item, gun, state);
            return true;

        } else if (command.getName().equalsIgnoreCase("gunsettings")) {
            // Admin-only and open to the console; with no argument or "list" it prints the
            // selected settings, and otherwise it handles reload or set.
            if (!sender.hasPermission("jalnenia.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }

            if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
                sender.sendMessage(ChatColor.GOLD + "=== " + ChatColor.YELLOW + "Gun Plugin Settings" + ChatColor.GOLD + " ===");
                String[] settingsKeys = {
                    "settings.gunsRequirePermissionPerType",
                    "settings.regionProtectionBypassPermission",
                    "settings.explosionsBreakBlocks",
                    "settings.disabledWorlds",
                    "settings.damageFalloffEnabled",
                    "settings.pvpOnly",
                    "settings.friendlyFire",
                    "settings.reloadInterruptOnDamage",
                    "settings.allowPartialReload",
                    "settings.infiniteAmmoInCreative",
                    "vehicles.fuelSystem.enabled",
                    "vehicles.fuelSystem.fuelItem",
                    "vehicles.despawnWhenUnused",
                    "vehicles.allowMultiplePassengers"
                };
                for (String key : settingsKeys) {
                    // A missing key is displayed with a built-in default that is not written back
                    // to the config; e.g. an absent settings.allowPartialReload shows true,
                    // matching the default gun_reload uses.
                    Object val = getConfig().get(key);
                    if (val == null) {
                        if (key.equals("settings.gunsRequirePermissionPerType")) val = false;
                        else if (key.equals("settings.regionProtectionBypassPermission")) val = "jalnenia.bypass.regions";
                        else if (key.equals("settings.explosionsBreakBlocks")) val = false;
                        else if (key.equals("settings.disabledWorlds")) val = new ArrayList<String>();
                        else if (key.equals("settings.damageFalloffEnabled")) val = true;
                        else if (key.equals("settings.pvpOnly")) val = false;
                        else if (key.equals("settings.friendlyFire")) val = true;
                        else if (key.equals("settings.reloadInterruptOnDamage")) val = true;
                        else if (key.equals("settings.allowPartialReload")) val = true;
                        else if (key.equals("settings.infiniteAmmoInCreative")) val = true;
                        else if (key.equals("vehicles.fuelSystem.enabled")) val = false;
                        else if (key.equals("vehicles.fuelSystem.fuelItem")) val = "COAL";
                        else if (key.equals("vehicles.despawnWhenUnused")) val = 0;
                        else if (key.equals("vehicles.allowMultiplePassengers")) val = true;
                    }
                    sender.sendMessage(ChatColor.YELLOW + key + ChatColor.GRAY + ": " + ChatColor.WHITE + val);
                }
                return true;
            }

            // The same reload as /gun reload, available to the console.
            if (args[0].equalsIgnoreCase("reload")) {
                reloadConfig();
                loadGuns();
                if (gunWorkbench != null) {
                    gunWorkbench.reloadRecipes();
                }
                sender.sendMessage(ChatColor.GREEN + "JalneNia configuration and recipes successfully reloaded!");
                return true;
            }

            if (args[0].equalsIgnoreCase("set")) {
                if (args.length < 3) {
                    sender.sendMessage(ChatColor.RED + "Usage: /gunsettings set <setting_path> <value>");
                    return true;
                }
                String path = args[1];
                // Only the third argument is used, so a value containing spaces keeps just its
                // first word.
                String valArgs = args[2];
                Object typedVal;
                // Type inference order: true/false in any case become booleans, then an int parse
                // is tried, then a double parse, and otherwise the raw text is kept. "5" gives
                // Integer 5, "2.5" gives Double 2.5, and "COAL" gives a String.
                if (valArgs.equalsIgnoreCase("true")) {
                    typedVal = true;
                } else if (valArgs.equalsIgnoreCase("false")) {
                    typedVal = false;
                } else {
                    try {
                        typedVal = Integer.parseInt(valArgs);
                    } catch (NumberFormatException e) {
                        try {
                            typedVal = Double.parseDouble(valArgs);
                        } catch (NumberFormatException e2) {
                            typedVal = valArgs;
                        }
                    }
                }
                // Any path may be written, not only the listed settings; the file is saved at
                // once, but the gun map is not rebuilt until a reload command runs.
                getConfig().set(path, typedVal);
                saveConfig();
                sender.sendMessage(ChatColor.GREEN + "Setting " + ChatColor.YELLOW + path + ChatColor.GREEN + " has been set to " + ChatColor.YELLOW + typedVal + ChatColor.GREEN + " and saved!");
                return true;
            }

            // Reached for any first argument other than list, reload or set.
            sender.sendMessage(ChatColor.RED + "Usage: /gunsettings [list | set <path> <value> | reload]");
            return true;

        } else if (command.getName().equalsIgnoreCase("telemetry")) {
            // Admin-only; a null manager means telemetry was never created during enable.
            if (!sender.hasPermission("jalnenia.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            if (telemetryManager == null) {
                sender.sendMessage(ChatColor.RED + "Telemetry is not available.");
                return true;
            }

            // With no argument the subcommand defaults to status, which is also what any
            // unrecognised word shows.
            String sub = args.length > 0 ? args[0].toLowerCase() : "status";
            if (sub.equals("test") || sub.equals("now")) {
                // sendNow receives true for "test" and false for "now"; its return value decides
                // which reply is sent.
                boolean queued = telemetryManager.sendNow(sub.equals("test"));
                if (queued) {
                    sender.sendMessage(ChatColor.GREEN + "Telemetry " + (sub.equals("test") ? "test" : "heartbeat") + " queued to Supabase.");
                } else {
                    sender.sendMessage(ChatColor.RED + "Telemetry is disabled or no valid secret is loaded.");
                }
                return true;
            }

            if (sub.equals("reload")) {
                // The config is reloaded before the manager, so the manager's reload reads the new
                // file.
                reloadConfig();
                telemetryManager.reload();
                sender.sendMessage(ChatColor.GREEN + "Telemetry configuration reloaded.");
                return true;
            }

            // The status view reads state through the manager's getters and changes nothing.
            sender.sendMessage(ChatColor.GOLD + "--- Telemetry ---");
            sender.sendMessage(ChatColor.GRAY + "Status: " + (telemetryManager.isEnabled() ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            sender.sendMessage(ChatColor.GRAY + "Sink: " + ChatColor.YELLOW + "Supabase Edge Function");
            sender.sendMessage(ChatColor.GRAY + "Endpoint host: " + ChatColor.YELLOW + telemetryManager.getEndpointHost());
            sender.sendMessage(ChatColor.GRAY + "Secret: " + (telemetryManager.isConfigured() ? ChatColor.GREEN + "loaded" : ChatColor.RED + "missing"));
            sender.sendMessage(ChatColor.GRAY + "Heartbeat every: " + ChatColor.YELLOW + telemetryManager.getIntervalMinutes() + " minute(s)");
            sender.sendMessage(ChatColor.GRAY + "Collected: " + ChatColor.WHITE + telemetryManager.getDataSummary());
            sender.sendMessage(ChatColor.GRAY + "Commands: /telemetry [status | test | now | reload]");
            return true;
        } else if (command.getName().equalsIgnoreCase("updatecheck")) {
            if (!sender.hasPermission("jalnenia.admin")) {
                sender.sendMessage(ChatColor.RED + "You do not have permission to execute this command.");
                return true;
            }
            if (updateChecker == null) {
                sender.sendMessage(ChatColor.RED + "Update checking is not available.");
                return true;
            }

            // Same status default as telemetry: no argument, or an unknown word, falls through to
            // sendStatus.
            String sub = args.length > 0 ? args[0].toLowerCase() : "status";
            if (sub.equals("check") || sub.equals("now")) {
                // The sender is passed along so the asynchronous check can report back to whoever
                // asked.
                updateChecker.checkAsync(sender);
                return true;
            }
            if (sub.equals("reload")) {
                reloadConfig();
                updateChecker.reload();
                sender.sendMessage(ChatColor.GREEN + "Update checker configuration reloaded.");
                return true;
            }

            updateChecker.sendStatus(sender);
            return true;
        } else if (command.getName().equalsIgnoreCase("resorcepack")
                || command.getName().equalsIgnoreCase("resourcepack")
                || command.getName().equalsIgnoreCase("pack")) {
            // All three command names lead to the same message and need no permission.
            sendResourcePackMessage(sender);
            return true;
        }

        return false;
    }

    /**
     * Sends the pack download address, as plain text to non-players and as a clickable, hoverable
     * chat link to players.
     */
    private void sendResourcePackMessage(CommandSender sender) {
        String packUrl = getConfig().getString("resource-pack-url", DEFAULT_RESOURCE_PACK_URL);
        // A blank configured value is replaced by the default, just like a missing one.
        if (packUrl == null || packUrl.trim().isEmpty()) {
            packUrl = DEFAULT_RESOURCE_PACK_URL;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.GOLD + "[JalneNia] " + ChatColor.GRAY + "RedsGuns resource pack: " + ChatColor.YELLOW + packUrl);
            return;
        }

        // If building or sending the component message throws, the catch below sends the same
        // plain-text line the console gets.
        try {
            BaseComponent[] prefix = TextComponent.fromLegacyText(
                    ChatColor.GOLD + "[JalneNia] " + ChatColor.GRAY + "RedsGuns resource pack: "
            );
            BaseComponent[] link = TextComponent.fromLegacyText(
                    ChatColor.YELLOW + "" + ChatColor.UNDERLINE + "Click here to download pack.zip"
            );
            ClickEvent click = new ClickEvent(
                    ClickEvent.Action.OPEN_URL,
                    packUrl
            );
            HoverEvent hover = new HoverEvent(
                    HoverEvent.Action.SHOW_TEXT,
                    TextComponent.fromLegacyText(ChatColor.GRAY + "Open " + packUrl)
            );
            // fromLegacyText can split formatted text into several components, so the click and
            // hover events are attached to each of them and the whole link responds.
            for (BaseComponent component : link) {
                component.setClickEvent(click);
                component.setHoverEvent(hover);
            }
            // The prefix and link are joined into one array, so they arrive as a single chat line.
            List<BaseComponent> parts = new ArrayList<>();
            parts.addAll(Arrays.asList(prefix));
            parts.addAll(Arrays.asList(link));
            ((Player) sender).spigot().sendMessage(parts.toArray(new BaseComponent[0]));
        } catch (Throwable ex) {
            sender.sendMessage(ChatColor.GOLD + "[JalneNia] " + ChatColor.GRAY + "RedsGuns resource pack: " + ChatColor.YELLOW + packUrl);
        }
    }

    /**
     * Formats the K/D ratio with two decimals and accuracy with one decimal followed by a percent
     * sign, e.g. 1.666 becomes "1.67" and 45.25 becomes "45.3%".
     */
    private void displayStats(Player player, PlayerStats stats) {
        player.sendMessage(ChatColor.DARK_GRAY + "--------------------------------------------------");
        player.sendMessage(ChatColor.GOLD + "Statistics for " + ChatColor.YELLOW + stats.getUsername());
        player.sendMessage(ChatColor.GRAY + " - Kills: " + ChatColor.GREEN + stats.getKills());
        player.sendMessage(ChatColor.GRAY + " - Deaths: " + ChatColor.RED + stats.getDeaths());
        player.sendMessage(ChatColor.GRAY + " - K/D Ratio: " + ChatColor.AQUA + String.format("%.2f", stats.getKDRatio()));
        player.sendMessage(ChatColor.GRAY + " - Shots Fired: " + ChatColor.WHITE + stats.getShotsFired());
        player.sendMessage(ChatColor.GRAY + " - Accuracy: " + ChatColor.YELLOW + String.format("%.1f%%", stats.getAccuracy()));
        player.sendMessage(ChatColor.DARK_GRAY + "--------------------------------------------------");
    }

    /**
     * Public so other code can show the same spec sheet; used here by /guninfo and /gun info.
     * Category and weight are uppercased for display, and the & codes in the name are translated.
     */
    public void showGunInfo(CommandSender sender, GunType gun) {
        sender.sendMessage(ChatColor.DARK_GRAY + "--------------------------------------------------");
        sender.sendMessage(ChatColor.GOLD + "Gun Specifications: " + ChatColor.YELLOW + ChatColor.translateAlternateColorCodes('&', gun.getItemName()) + ChatColor.GRAY + " (" + gun.getId() + ")");
        sender.sendMessage(ChatColor.GRAY + " - Category: " + ChatColor.WHITE + gun.getItemCategory().toUpperCase() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Weight: " + ChatColor.WHITE + gun.getWeight().toUpperCase());
        sender.sendMessage(ChatColor.GRAY + " - Damage: " + ChatColor.RED + gun.getDamage() + ChatColor.DARK_GRAY + " (Min: " + ChatColor.RED + gun.getMinDamage() + ChatColor.DARK_GRAY + ")");
        sender.sendMessage(ChatColor.GRAY + " - Headshot Multiplier: " + ChatColor.YELLOW + "x" + gun.getHeadshotMultiplier());
        sender.sendMessage(ChatColor.GRAY + " - Fire Rate: " + ChatColor.GREEN + gun.getFireRate() + " RPS" + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Reload: " + ChatColor.GREEN + gun.getReloadSpeed() + "s (" + gun.getReloadType() + ")");
        sender.sendMessage(ChatColor.GRAY + " - Magazine Size: " + ChatColor.AQUA + gun.getMagSize() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Ammo: " + ChatColor.AQUA + gun.getAmmoType() + " (" + gun.getAmmoItem() + ")");
        sender.sendMessage(ChatColor.GRAY + " - Max Range: " + ChatColor.LIGHT_PURPLE + gun.getMaxRange() + " blocks");
        sender.sendMessage(ChatColor.GRAY + " - Pellet Count: " + ChatColor.WHITE + gun.getPelletCount() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Spread: " + ChatColor.WHITE + gun.getSpread());
        sender.sendMessage(ChatColor.GRAY + " - Vertical Recoil: " + ChatColor.WHITE + gun.getVerticalRecoil() + ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Horizontal Recoil: " + ChatColor.WHITE + gun.getHorizontalRecoil());
        sender.sendMessage(ChatColor.DARK_GRAY + "--------------------------------------------------");
    }

    /**
     * Filters candidates by the lowercased prefix typed so far and returns an empty list, not
     * null, when nothing matches, so no suggestions are shown.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Returns right away; for set, the third argument suggests only true and false, even
        // though numbers and text are also accepted.
        if (command.getName().equalsIgnoreCase("gunsettings")) {
            if (args.length == 1) {
                String prefix = args[0].toLowerCase();
                if ("list".startsWith(prefix)) completions.add("list");
                if ("set".startsWith(prefix)) completions.add("set");
                if ("reload".startsWith(prefix)) completions.add("reload");
            } else if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
                // Setting paths are compared in lowercase, so typing "settings.pvp" suggests
                // settings.pvpOnly.
                String prefix = args[1].toLowerCase();
                String[] paths = {
                    "settings.gunsRequirePermissionPerType",
                    "settings.regionProtectionBypassPermission",
                    "settings.explosionsBreakBlocks",
                    "settings.disabledWorlds",
                    "settings.damageFalloffEnabled",
                    "settings.pvpOnly",
                    "settings.friendlyFire",
                    "settings.reloadInterruptOnDamage",
                    "settings.allowPartialReload",
                    "settings.infiniteAmmoInCreative",
                    "vehicles.fuelSystem.enabled",
                    "vehicles.fuelSystem.fuelItem",
                    "vehicles.despawnWhenUnused",
                    "vehicles.allowMultiplePassengers"
                };
                for (String p : paths) {
                    if (p.toLowerCase().startsWith(prefix)) {
                        completions.add(p);
                    }
                }
            } else if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
                String prefix = args[2].toLowerCase();
                if ("true".startsWith(prefix)) completions.add("true");
                if ("false".startsWith(prefix)) completions.add("false");
            }
            return completions;
        } else if (command.getName().equalsIgnoreCase("gun")) {
            if (args.length == 1) {
                // Fixed words come first, vehicle words are offered only to admins, and then come
                // the gun ids the sender may obtain.
                String prefix = args[0].toLowerCase();
                if ("list".startsWith(prefix)) completions.add("list");
                if ("info".startsWith(prefix)) completions.add("info");

                // Only the main vehicle names are suggested; aliases such as plane, jet and bike
                // still work when typed.
                if ("aagun".startsWith(prefix) && sender.hasPermission("jalnenia.admin")) completions.add("aagun");
                if ("biplane".startsWith(prefix) && sender.hasPermission("jalnenia.admin")) completions.add("biplane");
                if ("fighter".startsWith(prefix) && sender.hasPermission("jalnenia.admin")) completions.add("fighter");
                if ("motorcycle".startsWith(prefix) && sender.hasPermission("jalnenia.admin")) completions.add("motorcycle");
                if ("bomber".startsWith(prefix) && sender.hasPermission("jalnenia.admin")) completions.add("bomber");

                // Gun suggestions use the same jalnenia.gun.<id> or wildcard check as the give
                // branch, so a player is shown only guns that branch would hand over.
                for (String id : loadedGuns.keySet()) {
                    if (id.toLowerCase().startsWith(prefix)) {
                        if (sender.hasPermission("jalnenia.gun." + id.toLowerCase()) || sender.hasPermission("jalnenia.gun.*")) {
                            completions.add(id);
                        }
                    }
                }
            } else if (args.length == 2 && args[0].equalsIgnoreCase("info")) {
                // Info completions reuse the give permission filter.
                String prefix = args[1].toLowerCase();
                for (String id : loadedGuns.keySet()) {
                    if (id.toLowerCase().startsWith(prefix)) {
                        if (sender.hasPermission("jalnenia.gun." + id.toLowerCase()) || sender.hasPermission("jalnenia.gun.*")) {
                            completions.add(id);
                        }
                    }
                }
            }
        } else if (command.getName().equalsIgnoreCase("guninfo")) {
            if (args.length == 1) {
                String prefix = args[0].toLowerCase();
                for (String id : loadedGuns.keySet()) {
                    if (id.toLowerCase().startsWith(prefix)) {
                        if (sender.hasPermission("jalnenia.gun." + id.toLowerCase()) || sender.hasPermission("jalnenia.gun.*")) {
                            completions.add(id);
                        }
                    }
                }
            }
        } else if (command.getName().equalsIgnoreCase("ammo")) {
            if (args.length == 1) {
                String prefix = args[0].toLowerCase();
                if ("list".startsWith(prefix)) completions.add("list");
                for (String id : loadedGuns.keySet()) {
                    if (id.toLowerCase().startsWith(prefix)) {
                        if (sender.hasPermission("jalnenia.gun." + id.toLowerCase()) || sender.hasPermission("jalnenia.gun.*")) {
                            completions.add(id);
                        }
                    }
                }
                // Ammo types are offered with spaces turned into underscores, the form that the
                // underscore comparison in onCommand accepts; the set removes duplicates shared by
                // several guns.
                Set<String> ammos = new HashSet<>();
                for (GunType g : loadedGuns.values()) {
                    ammos.add(g.getAmmoType().replace(" ", "_"));
                }
                for (String a : ammos) {
                    if (a.toLowerCase().startsWith(prefix)) {
                        completions.add(a);
                    }
                }
            }
        } else if (command.getName().equalsIgnoreCase("stats")) {
            if (args.length == 1) {
                String prefix = args[0].toLowerCase();
                // Only online players are suggested, though the command also looks up offline
                // names.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (p.getName().toLowerCase().startsWith(prefix)) {
                        completions.add(p.getName());
                    }
                }
            }
        } else if (command.getName().equalsIgnoreCase("grenade")) {
            if (args.length == 1) {
                String prefix = args[0].toLowerCase();
                if ("frag".startsWith(prefix)) completions.add("frag");
                if ("flash".startsWith(prefix)) completions.add("flash");
                if ("smoke".startsWith(prefix)) completions.add("smoke");
            }
        } else if (command.getName().equalsIgnoreCase("telemetry") && sender.hasPermission("jalnenia.admin")) {
            // Reached only by admins; everyone else gets the empty list.
            if (args.length == 1) {
                String prefix = args[0].toLowerCase();
                for (String sub : new String[]{"status", "test", "now", "reload"}) {
                    if (sub.startsWith(prefix)) completions.add(sub);
                }
            }
        } else if (command.getName().equalsIgnoreCase("updatecheck") && sender.hasPermission("jalnenia.admin")) {
            if (args.length == 1) {
                String prefix = args[0].toLowerCase();
                for (String sub : new String[]{"status", "check", "now", "reload"}) {
                    if (sub.startsWith(prefix)) completions.add(sub);
                }
            }
        }

        // Commands without a matching branch, and argument positions without suggestions, return
        // the empty list.
        return completions;
    }
}
