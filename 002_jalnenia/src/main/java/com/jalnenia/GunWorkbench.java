/*
 * Runs a custom 3x4 crafting station that opens when a player right-clicks a fletching table, plus
 * a set of read-only recipe-book menus. Recipes are built from the plugin config's recipes
 * section, and defaults then fill in every id the config left out. All recipes sit in one ordered
 * list that both crafting and browsing search, and the first match wins. Every menu is a chest
 * inventory that is recognised later only by its title, so onInventoryClick routes each click by
 * comparing the view title with the title constants. Grid clicks are left to the server and the
 * result slot is recomputed on the next tick; closing or leaving the workbench hands grid items
 * back to the player.
 */
package com.jalnenia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Acts as both the recipe registry and the event listener for the workbench and its menus. The
 * recipes list is shared by registration, updateResult, the craft click and the recipe-book
 * lookups.
 */
public class GunWorkbench implements Listener {

    /**
     * Supplies the config, loaded gun types, item factories and persistent-data keys that recipes
     * and menus depend on.
     */
    private final JalneNia plugin;
    /**
     * Kept in registration order. Every register method skips an id that is already present,
     * compared without regard to case, so the first recipe registered for an id is the one kept.
     * The list order also decides which recipe wins when several match the same grid.
     */
    private final List<GunRecipe> recipes = new ArrayList<>();

    // Inventory slots configurations
    // 3x4 grid (3 rows, 4 columns) starting at slot 10
    // Slots:
    // Row 1: 10, 11, 12, 13
    // Row 2: 19, 20, 21, 22
    // Row 3: 28, 29, 30, 31
    private static final int[] GRID_SLOTS = { 10, 11, 12, 13, 19, 20, 21, 22, 28, 29, 30, 31 };
    /**
     * A 54-slot chest is six rows of nine, so slot = row * 9 + column. The grid occupies rows 1 to
     * 3 and columns 1 to 4. The result sits at row 2, column 6, with the arrow just left of it at
     * column 5. Clear is at row 4, column 2 and the recipe book at row 4, column 4. GRID_SLOTS
     * index i maps to pattern cell row i / 4, column i % 4; for example, index 6 is row 1, column
     * 2, which is slot 21.
     */
    private static final int RESULT_SLOT = 24;
    private static final int CLEAR_SLOT = 38; // Barrier/Trash bin
    private static final int RECIPE_BOOK_SLOT = 40;
    private static final int ARROW_SLOT = 23;

    // Title constants
    private static final String WORKBENCH_TITLE = "§8Gun Workbench";
    /**
     * The titles are how onInventoryClick and onInventoryClose tell the menus apart. Any change
     * here must keep the five fixed titles distinct from each other and from the two prefixes
     * below, because equality and startsWith checks are the only way menus are identified.
     */
    private static final String RECIPES_TITLE = "§8Recipe Book - Categories";
    private static final String GUNS_RECIPES_TITLE = "§8Blueprints: Guns";
    private static final String VEHICLES_RECIPES_TITLE = "§8Blueprints: Vehicles";
    private static final String AMMO_RECIPES_TITLE = "§8Blueprints: Ammunition";
    private static final String MEDICAL_RECIPES_TITLE = "§8Blueprints: Medical & Gear";
    /**
     * Detail and modifier-selection menus append text to these prefixes, so the click handler
     * matches them with startsWith instead of equals.
     */
    private static final String DETAIL_TITLE_PREFIX = "§8Recipe: ";
    private static final String AMMO_SELECT_TITLE_PREFIX = "§8Modify: ";

    /**
     * Loads recipes immediately, so the plugin's gun types and item factories must already be
     * usable when this constructor runs.
     */
    public GunWorkbench(JalneNia plugin) {
        this.plugin = plugin;
        loadRecipesFromConfig();
    }

    /**
     * Rebuilds the whole recipe list from the current config and then reapplies the defaults. It
     * relies on loadRecipesFromConfig clearing the list first.
     */
    public void reloadRecipes() {
        loadRecipesFromConfig();
    }

    /**
     * Turns one config token of the form MATERIAL, MATERIAL:amount or
     * MATERIAL:amount:Required_Name into an ingredient. A null result means the cell must be
     * empty. Blank, "AIR" and "null" tokens, and unknown names that are not shorthands, all give
     * null.
     */
    private RecipeIngredient parseIngredient(String part) {
        if (part == null || part.trim().isEmpty() || part.equalsIgnoreCase("AIR") || part.equalsIgnoreCase("null")) return null;
        // The split is limited to three parts, so any further colons stay inside the required
        // name. For example, "IRON_INGOT:8" gives iron ingot with amount 8, and "PAPER:1:Old_Map"
        // gives paper with amount 1 and the required name "Old Map".
        String[] amtSplit = part.split(":", 3);
        Material mat;
        try {
            // Material names are upper-cased before lookup, so "iron_ingot" works. A failed lookup
            // falls through to the shorthand table in the catch block.
            mat = Material.valueOf(amtSplit[0].toUpperCase());
        } catch (Exception e) {
            // Shorthand tokens are compared without regard to case, except G (gold ingot) and g
            // (gold nugget), and each returns a fixed
            // material and amount. Any amount or name parts written after a shorthand are ignored.
            // For example, "I8" means 8 iron ingots whatever follows it.
            if (amtSplit[0].equalsIgnoreCase("I8")) { return new RecipeIngredient(Material.IRON_INGOT, 8); }
            if (amtSplit[0].equalsIgnoreCase("I6")) { return new RecipeIngredient(Material.IRON_INGOT, 6); }
            if (amtSplit[0].equalsIgnoreCase("I4")) { return new RecipeIngredient(Material.IRON_INGOT, 4); }
            if (amtSplit[0].equalsIgnoreCase("I16")) { return new RecipeIngredient(Material.IRON_INGOT, 16); }
            if (amtSplit[0].equalsIgnoreCase("P")) { return new RecipeIngredient(Material.OAK_PLANKS, 1); }
            if (amtSplit[0].equalsIgnoreCase("R")) { return new RecipeIngredient(Material.REDSTONE, 1); }
            if (amtSplit[0].equalsIgnoreCase("F")) { return new RecipeIngredient(Material.FLINT, 1); }
            if (amtSplit[0].equalsIgnoreCase("L")) { return new RecipeIngredient(Material.GLASS, 1); }
            if (amtSplit[0].equals("G")) { return new RecipeIngredient(Material.GOLD_INGOT, 1); }
            if (amtSplit[0].equalsIgnoreCase("D")) { return new RecipeIngredient(Material.DIAMOND, 1); }
            if (amtSplit[0].equalsIgnoreCase("i")) { return new RecipeIngredient(Material.IRON_NUGGET, 1); }
            if (amtSplit[0].equalsIgnoreCase("g")) { return new RecipeIngredient(Material.GOLD_NUGGET, 1); }
            if (amtSplit[0].equalsIgnoreCase("u")) { return new RecipeIngredient(Material.GUNPOWDER, 1); }
            if (amtSplit[0].equalsIgnoreCase("f")) { return new RecipeIngredient(Material.FLINT, 1); }
            return null;
        }
        // The amount defaults to 1 when it is missing or is not a whole number. For example,
        // "DIAMOND:x" still yields one diamond.
        int amt = 1;
        if (amtSplit.length > 1) {
            try {
                amt = Integer.parseInt(amtSplit[1]);
            } catch (Exception ignored) {
            }
        }
        String reqName = null;
        if (amtSplit.length > 2) {
            // Underscores stand for spaces in config names because the pattern line is split on
            // whitespace, so a name with real spaces would be broken into separate tokens.
            reqName = amtSplit[2].replace("_", " ");
        }
        // A required name makes matches() also compare the item's colour-stripped display name. If
        // that name equals a loaded gun's ammo type, matches() also checks the item's stored ammo
        // type.
        return new RecipeIngredient(mat, amt, reqName);
    }

    /**
     * Order matters here. The list is cleared, config recipes are registered first so they take
     * priority, then the defaults are registered. Modified-ammo recipes are then generated for
     * every loaded gun, and the defaults are run once more. Because every register call skips an
     * id that already exists, the repeated default pass adds nothing that is already present.
     */
    private void loadRecipesFromConfig() {
        recipes.clear();
        // With no recipes section at all, every recipe comes from the defaults and the generated
        // modified ammo.
        org.bukkit.configuration.ConfigurationSection recipesSec = plugin.getConfig().getConfigurationSection("recipes");
        if (recipesSec != null) {
            for (String id : recipesSec.getKeys(false)) {
                org.bukkit.configuration.ConfigurationSection recipeSec = recipesSec.getConfigurationSection(id);
                if (recipeSec == null)
                    continue;
                // A recipe needs at least three pattern lines, and entries with fewer are skipped
                // silently. Lines after the third are ignored.
                List<String> pattern = recipeSec.getStringList("pattern");
                if (pattern == null || pattern.size() < 3)
                    continue;
                RecipeIngredient[][] ingredientMatrix = new RecipeIngredient[3][4];
                for (int r = 0; r < 3; r++) {
                    String line = pattern.get(r);
                    // Tokens in a pattern line are separated by any run of whitespace. Missing
                    // tokens at the end of a line leave those cells empty, and tokens past the
                    // fourth are ignored. A line with leading spaces produces an empty first
                    // token, which parseIngredient treats as an empty cell.
                    String[] tokens = line.split("\\s+");
                    for (int c = 0; c < 4; c++) {
                        if (c < tokens.length) {
                            ingredientMatrix[r][c] = parseIngredient(tokens[c]);
                        } else {
                            ingredientMatrix[r][c] = null;
                        }
                    }
                }
                // The config key picks the result type. Keys with a modifier suffix register
                // modified ammo, a plain "_ammo" suffix registers base ammo, fixed keys register
                // special items, and anything else is treated as a gun id. For example,
                // "hk416_ammo_shock" cuts at the first "_ammo_shock" to give gun id "hk416" with
                // modifier SHOCK.
                if (id.endsWith("_ammo_flaming")) {
                    String gunId = id.substring(0, id.indexOf("_ammo_flaming"));
                    registerModifiedAmmoRecipe(gunId, "FLAMING", ingredientMatrix);
                } else if (id.endsWith("_ammo_armor_piercing")) {
                    String gunId = id.substring(0, id.indexOf("_ammo_armor_piercing"));
                    registerModifiedAmmoRecipe(gunId, "ARMOR_PIERCING", ingredientMatrix);
                } else if (id.endsWith("_ammo_shock")) {
                    String gunId = id.substring(0, id.indexOf("_ammo_shock"));
                    registerModifiedAmmoRecipe(gunId, "SHOCK", ingredientMatrix);
                } else if (id.endsWith("_ammo_glowing")) {
                    String gunId = id.substring(0, id.indexOf("_ammo_glowing"));
                    registerModifiedAmmoRecipe(gunId, "GLOWING", ingredientMatrix);
                } else if (id.endsWith("_ammo_phase")) {
                    String gunId = id.substring(0, id.indexOf("_ammo_phase"));
                    registerModifiedAmmoRecipe(gunId, "PHASE", ingredientMatrix);
                } else if (id.endsWith("_ammo")) {
                    // The gun id is everything before the first "_ammo". For example, "m24_ammo"
                    // gives "m24". The recipe is registered only if the plugin knows that gun.
                    String gunId = id.substring(0, id.indexOf("_ammo"));
                    registerAmmoRecipe(gunId, 1, ingredientMatrix);
                } else if (id.equalsIgnoreCase("aagun")) {
                    registerAAGunRecipe(ingredientMatrix);
                } else if (id.equalsIgnoreCase("biplane")) {
                    registerBiplaneRecipe(ingredientMatrix);
                } else if (id.equalsIgnoreCase("fighter")) {
                    registerFighterRecipe(ingredientMatrix);
                } else if (id.equalsIgnoreCase("motorcycle")) {
                    registerMotorcycleRecipe(ingredientMatrix);
                } else if (id.equalsIgnoreCase("bomber")) {
                    registerBomberRecipe(ingredientMatrix);
                } else if (id.equalsIgnoreCase("medkit")) {
                    registerMedkitRecipe(ingredientMatrix);
                } else if (id.equalsIgnoreCase("adrenaline")) {
                    registerAdrenalineRecipe(ingredientMatrix);
                } else if (id.equalsIgnoreCase("grenade_frag") || id.equalsIgnoreCase("frag_grenade")) {
                    registerGrenadeRecipe("frag", ingredientMatrix);
                } else if (id.equalsIgnoreCase("grenade_flash") || id.equalsIgnoreCase("flash_grenade")) {
                    registerGrenadeRecipe("flash", ingredientMatrix);
                } else if (id.equalsIgnoreCase("grenade_smoke") || id.equalsIgnoreCase("smoke_grenade")) {
                    registerGrenadeRecipe("smoke", ingredientMatrix);
                } else if (id.equalsIgnoreCase("missile_silo_core")) {
                    registerMissileSiloCoreRecipe(ingredientMatrix);
                } else if (id.equalsIgnoreCase("missile")) {
                    registerMissileRecipe(ingredientMatrix);
                } else {
                    // Any other key is treated as a gun id. If the plugin has no gun with that id,
                    // registerGunRecipe adds nothing and the entry is dropped without a message.
                    registerGunRecipe(id, ingredientMatrix);
                }
            }
        }
        // Register default recipes that the config did not define
        initializeRecipes();

        // Register modified ammo recipes for every loaded gun
        RecipeIngredient nullIng = null;
        // Gives every loaded gun the five modified-ammo recipes it still lacks. This covers guns
        // outside the fixed list in initializeRecipes, because the defaults have already run and
        // hasRecipe skips the ones they created.
        for (String gunId : plugin.getLoadedGuns().keySet()) {
            GunType type = plugin.getGun(gunId);
            if (type == null) continue;
            Material ammoMat;
            try {
                // A gun whose ammo item name is not a valid material gets no generated ammo
                // recipes.
                ammoMat = Material.valueOf(type.getAmmoItem().toUpperCase());
            } catch (Exception e) {
                continue; // skip invalid ammo item
            }
            String ammoType = type.getAmmoType();
            // The base ammo ingredient carries the ammo type as its required name. matches() then
            // demands both the display name and the stored ammo-type tag, so plain items of the
            // same material cannot stand in for real ammo.
            RecipeIngredient baseAmmo = new RecipeIngredient(ammoMat, 1, ammoType);

            // Register Modified Ammo recipes (base ammo + elemental ingredient)
            String[] mods = {"FLAMING", "ARMOR_PIERCING", "SHOCK", "GLOWING", "PHASE"};
            for (String mod : mods) {
                // The id format here must match the one registerModifiedAmmoRecipe builds. For
                // example, gun "ak47" with mod ARMOR_PIERCING gives "ak47_ammo_armor_piercing".
                if (!hasRecipe(gunId + "_ammo_" + mod.toLowerCase())) {
                    RecipeIngredient[][] modPattern = new RecipeIngredient[3][4];
                    // Rows 1 and 2 are all empty, so the lower two grid rows must be bare. Only
                    // row 0 holds the base ammo and the catalyst, starting from the left.
                    modPattern[1] = new RecipeIngredient[]{nullIng, nullIng, nullIng, nullIng};
                    modPattern[2] = new RecipeIngredient[]{nullIng, nullIng, nullIng, nullIng};
                    if (mod.equals("FLAMING")) {
                        modPattern[0] = new RecipeIngredient[]{baseAmmo, ing(Material.BLAZE_POWDER, 1), nullIng, nullIng};
                    } else if (mod.equals("ARMOR_PIERCING")) {
                        modPattern[0] = new RecipeIngredient[]{baseAmmo, ing(Material.FLINT, 1), nullIng, nullIng};
                    } else if (mod.equals("SHOCK")) {
                        modPattern[0] = new RecipeIngredient[]{baseAmmo, ing(Material.COPPER_INGOT, 1), ing(Material.REDSTONE, 1), nullIng};
                    } else if (mod.equals("GLOWING")) {
                        modPattern[0] = new RecipeIngredient[]{baseAmmo, ing(Material.GLOWSTONE_DUST, 1), nullIng, nullIng};
                    } else if (mod.equals("PHASE")) {
                        modPattern[0] = new RecipeIngredient[]{baseAmmo, ing(Material.ENDER_PEARL, 1), nullIng, nullIng};
                    }
                    registerModifiedAmmoRecipe(gunId, mod, modPattern);
                }
            }
        }

        // Run the default registration again; already registered ids are skipped
        initializeRecipes();
    }

    /**
     * Searches the list one entry at a time and ignores case, so "AK47" and "ak47" count as the
     * same id. Each registration pays one scan of the list.
     */
    private boolean hasRecipe(String id) {
        for (GunRecipe r : recipes) {
            if (r.getId().equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Describes one grid cell: the exact material, the minimum stack size, and an optional display
     * name that must be matched after colour codes are removed. A null ingredient in a pattern
     * stands for an empty cell.
     */
    public static class RecipeIngredient {
        private final Material material;
        private final int amount;
        private final String requiredName;

        public RecipeIngredient(Material material, int amount) {
            this(material, amount, null);
        }

        /**
         * A non-null requiredName may contain '&' colour codes, because both matches() and the
         * detail view translate them before use.
         */
        public RecipeIngredient(Material material, int amount, String requiredName) {
            this.material = material;
            this.amount = amount;
            this.requiredName = requiredName;
        }

        public Material getMaterial() {
            return material;
        }

        public int getAmount() {
            return amount;
        }

        public String getRequiredName() {
            return requiredName;
        }
    }

    /**
     * Pairs an id with the item it produces and the 3x4 ingredient grid. The result and pattern
     * are stored as given and returned directly by the getters, so callers clone the result before
     * handing it out or placing it.
     */
    public static class GunRecipe {
        private final String id;
        private final ItemStack result;
        /**
         * Indexed as pattern[row][column] with row 0 to 2 and column 0 to 3. Code reading it
         * assumes exactly three rows of four cells.
         */
        private final RecipeIngredient[][] pattern; // 3 rows, 4 columns

        public GunRecipe(String id, ItemStack result, RecipeIngredient[][] pattern) {
            this.id = id;
            this.result = result;
            this.pattern = pattern;
        }

        public String getId() {
            return id;
        }

        public ItemStack getResult() {
            return result;
        }

        public RecipeIngredient[][] getPattern() {
            return pattern;
        }

        /**
         * Every one of the 12 cells must agree: same material, with an empty cell needing an empty
         * slot, and at least the required count, so extra items are allowed. Cells with a required
         * name also need the matching display name. The position is fixed, so a shape shifted one
         * column over does not match. The grid array must hold 12 entries in GRID_SLOTS order.
         */
        public boolean matches(JalneNia plugin, ItemStack[] contents) {
            // contents: 12 slots in order [0-3] row1, [4-7] row2, [8-11] row3
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) {
                    RecipeIngredient req = pattern[row][col];
                    // Converts a row and column to an index into contents. For example, row 2,
                    // column 1 reads contents[9], which came from slot 29.
                    ItemStack present = contents[row * 4 + col];

                    // A null slot is treated as air with amount 0, so it lines up with a null
                    // ingredient, which is also air with amount 0.
                    Material presentMat = (present == null) ? Material.AIR : present.getType();
                    int presentAmt = (present == null) ? 0 : present.getAmount();

                    Material reqMat = (req == null) ? Material.AIR : req.getMaterial();
                    int reqAmt = (req == null) ? 0 : req.getAmount();

                    // Check material matches
                    if (reqMat != presentMat) {
                        // Any difference fails the match, including an item placed in a cell the
                        // pattern leaves empty.
                        return false;
                    }
                    // Check quantity is sufficient
                    if (presentAmt < reqAmt) {
                        // The check is "at least", not "exactly". For example, an IRON_8 cell
                        // holding 12 ingots matches, and consumeIngredients later leaves 4 behind.
                        return false;
                    }
                    // If the ingredient has a custom display name, verify it matches the item's display name
                    if (req != null && req.getRequiredName() != null) {
                        // A required name cannot be met by an unnamed item, even when its material
                        // is correct.
                        if (present == null || !present.hasItemMeta() || !present.getItemMeta().hasDisplayName()) {
                            return false;
                        }
                        String stripped = ChatColor.stripColor(present.getItemMeta().getDisplayName());
                        // The required name is translated from '&' codes and then stripped, so
                        // only the visible text is compared, without regard to case.
                        String reqStripped = ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', req.getRequiredName()));
                        // A mismatched display name fails the match. Both sides have already been
                        // colour-stripped, and the comparison ignores case.
                        if (!stripped.equalsIgnoreCase(reqStripped)) {
                            return false;
                        }
                        // If the name is a gun's ammo type, the item must also carry that ammo type in its data
                        boolean isAmmoMatch = false;
                        // The name is treated as an ammo type only if some loaded gun has exactly
                        // that ammo type, ignoring case. Without a plugin this extra check is
                        // skipped.
                        if (plugin != null) {
                            for (GunType gt : plugin.getLoadedGuns().values()) {
                                if (gt.getAmmoType().equalsIgnoreCase(reqStripped)) {
                                    isAmmoMatch = true;
                                    break;
                                }
                            }
                        }
                        // Ammo-type names also need a matching string in the item's persistent
                        // data. An item renamed to look like ammo but lacking that tag is
                        // rejected.
                        if (isAmmoMatch) {
                            if (plugin != null) {
                                PersistentDataContainer pdc = present.getItemMeta().getPersistentDataContainer();
                                if (!pdc.has(plugin.ammoTypeKey, PersistentDataType.STRING)) {
                                    return false;
                                }
                                String presentAmmo = pdc.get(plugin.ammoTypeKey, PersistentDataType.STRING);
                                if (!reqStripped.equalsIgnoreCase(presentAmmo)) {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
            // Reached only after all 12 cells pass.
            return true;
        }
    }

    /**
     * Registers the built-in recipes for every id still missing. It runs after the config pass and
     * again after the generated modified ammo. Because each register call returns early on an
     * existing id, config entries always override these patterns.
     */
    private void initializeRecipes() {
        // Written as an explicit empty-cell marker so the grids below read as 3x4 tables.
        RecipeIngredient nullIng = null;

        // Helper basic ingredients
        RecipeIngredient PLANK_1 = ing(Material.OAK_PLANKS, 1);
        RecipeIngredient REDSTONE_1 = ing(Material.REDSTONE, 1);
        RecipeIngredient FLINT_1 = ing(Material.FLINT, 1);
        RecipeIngredient GLASS_1 = ing(Material.GLASS, 1);
        RecipeIngredient GOLD_1 = ing(Material.GOLD_INGOT, 1);
        RecipeIngredient DIAMOND_1 = ing(Material.DIAMOND, 1);
        RecipeIngredient IRON_NUGGET_1 = ing(Material.IRON_NUGGET, 1);
        RecipeIngredient GOLD_NUGGET_1 = ing(Material.GOLD_NUGGET, 1);
        RecipeIngredient GUNPOWDER_1 = ing(Material.GUNPOWDER, 1);
        // The ammo recipes' flint: a single flint, identical to FLINT_1.
        RecipeIngredient AMMO_FLINT_1 = ing(Material.FLINT, 1);
        // Iron cells demand whole stacks of the stated size in one slot. For example, hk416's five
        // IRON_8 cells need 40 ingots in total, spread 8 or more per slot.
        RecipeIngredient IRON_4 = ing(Material.IRON_INGOT, 4);
        RecipeIngredient IRON_6 = ing(Material.IRON_INGOT, 6);
        RecipeIngredient IRON_8 = ing(Material.IRON_INGOT, 8);
        RecipeIngredient IRON_16 = ing(Material.IRON_INGOT, 16);

        // 1. Register 12 classic guns recipes
        // hk416
        registerGunRecipe("hk416", new RecipeIngredient[][] {
                { IRON_8, IRON_8, IRON_8, IRON_8 },
                { PLANK_1, REDSTONE_1, IRON_8, nullIng },
                { PLANK_1, nullIng, nullIng, nullIng }
        });
        // ak47
        registerGunRecipe("ak47", new RecipeIngredient[][] {
                { IRON_8, IRON_8, IRON_8, IRON_8 },
                { PLANK_1, REDSTONE_1, GOLD_1, nullIng },
                { PLANK_1, nullIng, nullIng, nullIng }
        });
        // mosberg
        registerGunRecipe("mosberg", new RecipeIngredient[][] {
                { IRON_6, IRON_6, IRON_6, nullIng },
                { PLANK_1, FLINT_1, IRON_6, nullIng },
                { PLANK_1, nullIng, nullIng, nullIng }
        });
        // remington870
        registerGunRecipe("remington870", new RecipeIngredient[][] {
                { IRON_6, IRON_6, IRON_6, IRON_6 },
                { PLANK_1, FLINT_1, IRON_6, nullIng },
                { PLANK_1, nullIng, nullIng, nullIng }
        });
        // glock19
        registerGunRecipe("glock19", new RecipeIngredient[][] {
                { IRON_4, IRON_4, IRON_4, nullIng },
                { nullIng, nullIng, IRON_4, nullIng },
                { nullIng, nullIng, IRON_4, nullIng }
        });
        // m1911
        registerGunRecipe("m1911", new RecipeIngredient[][] {
                { GOLD_1, IRON_4, IRON_4, nullIng },
                { nullIng, nullIng, IRON_4, nullIng },
                { nullIng, nullIng, IRON_4, nullIng }
        });
        // mp5
        registerGunRecipe("mp5", new RecipeIngredient[][] {
                { IRON_6, IRON_6, IRON_6, nullIng },
                { IRON_6, REDSTONE_1, IRON_6, nullIng },
                { nullIng, nullIng, IRON_6, nullIng }
        });
        // ump45
        registerGunRecipe("ump45", new RecipeIngredient[][] {
                { IRON_8, IRON_8, IRON_8, nullIng },
                { GOLD_1, REDSTONE_1, IRON_8, nullIng },
                { nullIng, nullIng, IRON_8, nullIng }
        });
        // awm
        registerGunRecipe("awm", new RecipeIngredient[][] {
                { GLASS_1, IRON_16, IRON_16, IRON_16 },
                { PLANK_1, REDSTONE_1, DIAMOND_1, nullIng },
                { PLANK_1, IRON_16, nullIng, nullIng }
        });
        // m24
        registerGunRecipe("m24", new RecipeIngredient[][] {
                { GLASS_1, IRON_16, IRON_16, IRON_16 },
                { PLANK_1, REDSTONE_1, nullIng, nullIng },
                { PLANK_1, DIAMOND_1, IRON_16, nullIng }
        });
        // m249
        registerGunRecipe("m249", new RecipeIngredient[][] {
                { IRON_8, IRON_8, IRON_8, IRON_8 },
                { GOLD_1, REDSTONE_1, IRON_8, IRON_8 },
                { GOLD_1, nullIng, nullIng, nullIng }
        });
        // pkm
        registerGunRecipe("pkm", new RecipeIngredient[][] {
                { IRON_8, IRON_8, IRON_8, IRON_8 },
                { GOLD_1, REDSTONE_1, GOLD_1, IRON_8 },
                { GOLD_1, nullIng, nullIng, nullIng }
        });

        // 2. Register Ammo recipes
        // hk416 ammo: 2 iron nuggets + 1 gunpowder
        registerAmmoRecipe("hk416", 1, new RecipeIngredient[][] {
                { IRON_NUGGET_1, IRON_NUGGET_1, GUNPOWDER_1, nullIng },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });
        // ak47 ammo: 2 gold nuggets + 1 gunpowder
        registerAmmoRecipe("ak47", 1, new RecipeIngredient[][] {
                { GOLD_NUGGET_1, GOLD_NUGGET_1, GUNPOWDER_1, nullIng },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });
        // mosberg ammo: 1 gold nugget + 1 flint + 1 gunpowder
        registerAmmoRecipe("mosberg", 1, new RecipeIngredient[][] {
                { GOLD_NUGGET_1, AMMO_FLINT_1, GUNPOWDER_1, nullIng },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });
        // remington870 ammo: 1 iron nugget + 1 flint + 1 gunpowder
        registerAmmoRecipe("remington870", 1, new RecipeIngredient[][] {
                { IRON_NUGGET_1, AMMO_FLINT_1, GUNPOWDER_1, nullIng },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });
        // glock19 ammo: 1 iron nugget + 1 gunpowder
        registerAmmoRecipe("glock19", 1, new RecipeIngredient[][] {
                { IRON_NUGGET_1, GUNPOWDER_1, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });
        // m1911 ammo: 1 gold nugget + 1 gunpowder
        registerAmmoRecipe("m1911", 1, new RecipeIngredient[][] {
                { GOLD_NUGGET_1, GUNPOWDER_1, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });
        // awm ammo: 3 iron nuggets + 1 gunpowder
        registerAmmoRecipe("awm", 1, new RecipeIngredient[][] {
                { IRON_NUGGET_1, IRON_NUGGET_1, IRON_NUGGET_1, GUNPOWDER_1 },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });
        // m24 ammo: 3 gold nuggets + 1 gunpowder
        registerAmmoRecipe("m24", 1, new RecipeIngredient[][] {
                { GOLD_NUGGET_1, GOLD_NUGGET_1, GOLD_NUGGET_1, GUNPOWDER_1 },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });
        // pkm ammo: 2 gold nuggets + 1 flint + 1 gunpowder
        registerAmmoRecipe("pkm", 1, new RecipeIngredient[][] {
                { GOLD_NUGGET_1, GOLD_NUGGET_1, AMMO_FLINT_1, GUNPOWDER_1 },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });

        // 3. Register Elemental Modified Ammo recipes for 9 weapons (base ammo + catalyst)
        String[] modifiedGunIds = { "hk416", "ak47", "mosberg", "remington870", "glock19", "m1911", "awm", "m24", "pkm" };
        // Only these nine guns get default modified-ammo patterns here. Guns that are not loaded,
        // or whose ammo item is not a valid material, are skipped.
        for (String id : modifiedGunIds) {
            GunType g = plugin.getGun(id);
            if (g != null) {
                Material ammoMat;
                try {
                    // The ammo material comes from the gun type's ammo item name. If it is not a
                    // material, no modified recipes are made for that gun in this pass.
                    ammoMat = Material.valueOf(g.getAmmoItem().toUpperCase());
                } catch (Exception e) {
                    continue;
                }
                String ammoType = g.getAmmoType();
                // Carries the ammo type as its required name, so the base ammo cell requires
                // genuine ammo of that gun, checked by name and by its stored ammo-type tag.
                RecipeIngredient baseAmmo = new RecipeIngredient(ammoMat, 1, ammoType);

                // Flaming ammo: base ammo + blaze powder
                RecipeIngredient blaze = ing(Material.BLAZE_POWDER, 1);
                // Each modifier recipe is base ammo in the first cell and the catalyst beside it.
                // The ids come out as "<gun>_ammo_flaming" and so on, through
                // registerModifiedAmmoRecipe.
                registerModifiedAmmoRecipe(id, "FLAMING", new RecipeIngredient[][] {
                        { baseAmmo, blaze, nullIng, nullIng },
                        { nullIng, nullIng, nullIng, nullIng },
                        { nullIng, nullIng, nullIng, nullIng }
                });

                // Armor piercing ammo: base ammo + flint
                RecipeIngredient flint = ing(Material.FLINT, 1);
                registerModifiedAmmoRecipe(id, "ARMOR_PIERCING", new RecipeIngredient[][] {
                        { baseAmmo, flint, nullIng, nullIng },
                        { nullIng, nullIng, nullIng, nullIng },
                        { nullIng, nullIng, nullIng, nullIng }
                });

                // Shock ammo: base ammo + copper ingot + redstone
                RecipeIngredient copper = ing(Material.COPPER_INGOT, 1);
                RecipeIngredient rs = ing(Material.REDSTONE, 1);
                registerModifiedAmmoRecipe(id, "SHOCK", new RecipeIngredient[][] {
                        { baseAmmo, copper, rs, nullIng },
                        { nullIng, nullIng, nullIng, nullIng },
                        { nullIng, nullIng, nullIng, nullIng }
                });

                // Glowing ammo: base ammo + glowstone dust
                RecipeIngredient glowstone = ing(Material.GLOWSTONE_DUST, 1);
                registerModifiedAmmoRecipe(id, "GLOWING", new RecipeIngredient[][] {
                        { baseAmmo, glowstone, nullIng, nullIng },
                        { nullIng, nullIng, nullIng, nullIng },
                        { nullIng, nullIng, nullIng, nullIng }
                });

                // Phase ammo: base ammo + ender pearl
                RecipeIngredient pearl = ing(Material.ENDER_PEARL, 1);
                registerModifiedAmmoRecipe(id, "PHASE", new RecipeIngredient[][] {
                        { baseAmmo, pearl, nullIng, nullIng },
                        { nullIng, nullIng, nullIng, nullIng },
                        { nullIng, nullIng, nullIng, nullIng }
                });
            }
        }

        // 4. Misc items (AA Gun, Biplane, Fighter, Bomber, Motorcycle, Medkit, Adrenaline, Grenades)
        RecipeIngredient FURNACE_1 = ing(Material.FURNACE, 1);
        // Block ingredients such as the dispenser, redstone block and iron block are shared
        // between the AA gun, fighter and bomber patterns.
        RecipeIngredient DISPENSER_1 = ing(Material.DISPENSER, 1);
        RecipeIngredient RS_BLOCK_1 = ing(Material.REDSTONE_BLOCK, 1);
        RecipeIngredient IRON_BLOCK_1 = ing(Material.IRON_BLOCK, 1);
        registerAAGunRecipe(new RecipeIngredient[][] {
                { IRON_16, IRON_16, IRON_16, nullIng },
                { DISPENSER_1, FURNACE_1, RS_BLOCK_1, nullIng },
                { IRON_BLOCK_1, nullIng, nullIng, nullIng }
        });

        // Biplane
        RecipeIngredient MANGROVE_PLANKS = ing(Material.MANGROVE_PLANKS, 1);
        RecipeIngredient MANGROVE_STAIRS = ing(Material.MANGROVE_STAIRS, 1);
        RecipeIngredient MANGROVE_SLAB = ing(Material.MANGROVE_SLAB, 1);
        RecipeIngredient POLISHED_DIORITE_SLAB = ing(Material.POLISHED_DIORITE_SLAB, 1);
        RecipeIngredient CHISELED_STONE_BRICKS = ing(Material.CHISELED_STONE_BRICKS, 1);
        RecipeIngredient WARPED_FENCE = ing(Material.WARPED_FENCE, 1);
        registerBiplaneRecipe(new RecipeIngredient[][] {
                { MANGROVE_SLAB, MANGROVE_SLAB, POLISHED_DIORITE_SLAB, MANGROVE_SLAB },
                { DISPENSER_1, MANGROVE_PLANKS, CHISELED_STONE_BRICKS, WARPED_FENCE },
                { nullIng, MANGROVE_STAIRS, nullIng, nullIng }
        });

        // Each IRON_64 cell needs a full 64-stack, so the fighter's top row alone takes 192
        // ingots.
        RecipeIngredient IRON_64 = ing(Material.IRON_INGOT, 64);
        registerFighterRecipe(new RecipeIngredient[][] {
                { IRON_64, IRON_64, IRON_64, nullIng },
                { DISPENSER_1, RS_BLOCK_1, FURNACE_1, nullIng },
                { IRON_BLOCK_1, nullIng, nullIng, nullIng }
        });

        // The motorcycle only uses the top-left 2x2 corner. All other cells must be empty.
        RecipeIngredient IRON_5 = ing(Material.IRON_INGOT, 5);
        RecipeIngredient MINECART_1 = ing(Material.MINECART, 1);
        RecipeIngredient REDSTONE_OTHER_1 = ing(Material.REDSTONE, 1);
        registerMotorcycleRecipe(new RecipeIngredient[][] {
                { IRON_5, IRON_5, nullIng, nullIng },
                { MINECART_1, REDSTONE_OTHER_1, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });

        RecipeIngredient IRON_32 = ing(Material.IRON_INGOT, 32);
        RecipeIngredient TNT_1 = ing(Material.TNT, 1);
        registerBomberRecipe(new RecipeIngredient[][] {
                { IRON_32, TNT_1, IRON_32, nullIng },
                { DISPENSER_1, RS_BLOCK_1, FURNACE_1, nullIng },
                { IRON_BLOCK_1, nullIng, nullIng, nullIng }
        });

        // The medkit, adrenaline, grenade and missile recipes all fill row 0 only, leaving the
        // lower rows empty.
        RecipeIngredient GOLDEN_APPLE_1 = ing(Material.GOLDEN_APPLE, 1);
        RecipeIngredient GOLD_BLOCK_1 = ing(Material.GOLD_BLOCK, 1);
        RecipeIngredient PAPER_1 = ing(Material.PAPER, 1);
        registerMedkitRecipe(new RecipeIngredient[][] {
                { GOLD_BLOCK_1, GOLDEN_APPLE_1, GOLD_BLOCK_1, PAPER_1 },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });

        RecipeIngredient BOTTLE_1 = ing(Material.GLASS_BOTTLE, 1);
        RecipeIngredient BLAZE_POWDER_1 = ing(Material.BLAZE_POWDER, 1);
        RecipeIngredient REDSTONE_EXTRA_1 = ing(Material.REDSTONE, 1);
        registerAdrenalineRecipe(new RecipeIngredient[][] {
                { GOLDEN_APPLE_1, BOTTLE_1, BLAZE_POWDER_1, REDSTONE_EXTRA_1 },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });

        // Grenades
        RecipeIngredient CLAY_BALL_1 = ing(Material.CLAY_BALL, 1);
        // The three grenade patterns share gunpowder, iron and redstone in cells 2 to 4. Only the
        // first cell, clay, glowstone or slime, tells them apart.
        RecipeIngredient GUNPOWDER_1_GREN = ing(Material.GUNPOWDER, 1);
        RecipeIngredient IRON_1_GREN = ing(Material.IRON_INGOT, 1);
        registerGrenadeRecipe("frag", new RecipeIngredient[][] {
                { CLAY_BALL_1, GUNPOWDER_1_GREN, IRON_1_GREN,REDSTONE_EXTRA_1  },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });

        // Flash grenade: Glowstone dust, gunpowder, iron ingot, redstone
        RecipeIngredient GLOWSTONE_DUST_1 = ing(Material.GLOWSTONE_DUST, 1);
        registerGrenadeRecipe("flash", new RecipeIngredient[][] {
                { GLOWSTONE_DUST_1, GUNPOWDER_1_GREN, IRON_1_GREN,REDSTONE_EXTRA_1 },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });

        RecipeIngredient SLIME_BALL_1 = ing(Material.SLIME_BALL, 1);
        registerGrenadeRecipe("smoke", new RecipeIngredient[][] {
                { SLIME_BALL_1, GUNPOWDER_1_GREN, IRON_1_GREN, REDSTONE_EXTRA_1, },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });

        // Missile Silo Core & Missile
        RecipeIngredient SMOKER_1 = ing(Material.SMOKER, 1);
        // The silo core and the missile share the iron and redstone blocks from above. The missile
        // also reuses the bomber's TNT ingredient.
        registerMissileSiloCoreRecipe(new RecipeIngredient[][] {
                { IRON_BLOCK_1, SMOKER_1, IRON_BLOCK_1, RS_BLOCK_1 },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });

        registerMissileRecipe(new RecipeIngredient[][] {
                { IRON_BLOCK_1, GUNPOWDER_1_GREN, RS_BLOCK_1, TNT_1 },
                { nullIng, nullIng, nullIng, nullIng },
                { nullIng, nullIng, nullIng, nullIng }
        });
    }

    /**
     * Shorthand for an ingredient with no required name.
     */
    private RecipeIngredient ing(Material mat, int amount) {
        return new RecipeIngredient(mat, amount);
    }

    /**
     * Gun recipes are registered only for gun ids the plugin has loaded. The result item is built
     * once here and kept as the template for every craft and display.
     */
    private void registerGunRecipe(String id, RecipeIngredient[][] pattern) {
        // Returning here is what gives config and earlier registrations priority over later
        // defaults for the same id.
        if (hasRecipe(id)) return;
        GunType type = plugin.getGun(id);
        if (type != null) {
            ItemStack result = plugin.createGunItem(type);
            recipes.add(new GunRecipe(id, result, pattern));
        }
    }

    /**
     * Unlike the medkit and later builders, the AA gun, biplane, fighter, motorcycle and bomber
     * builders add their result without a null check.
     */
    private void registerAAGunRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("aagun")) return;
        ItemStack result = plugin.createAAGunItem();
        recipes.add(new GunRecipe("aagun", result, pattern));
    }

    private void registerBiplaneRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("biplane")) return;
        ItemStack result = plugin.createBiplaneItem();
        recipes.add(new GunRecipe("biplane", result, pattern));
    }

    private void registerFighterRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("fighter")) return;
        ItemStack result = plugin.createFighterItem();
        recipes.add(new GunRecipe("fighter", result, pattern));
    }

    private void registerMotorcycleRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("motorcycle")) return;
        ItemStack result = plugin.createMotorcycleItem();
        recipes.add(new GunRecipe("motorcycle", result, pattern));
    }

    private void registerBomberRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("bomber")) return;
        ItemStack result = plugin.createBomberItem();
        recipes.add(new GunRecipe("bomber", result, pattern));
    }

    /**
     * Medkit, adrenaline, grenade, missile and ammo builders skip registration when the factory
     * returns null, so that item simply has no recipe.
     */
    private void registerMedkitRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("medkit")) return;
        ItemStack result = plugin.createMedkitItem();
        if (result != null) {
            recipes.add(new GunRecipe("medkit", result, pattern));
        }
    }

    private void registerAdrenalineRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("adrenaline")) return;
        ItemStack result = plugin.createAdrenalineItem();
        if (result != null) {
            recipes.add(new GunRecipe("adrenaline", result, pattern));
        }
    }

    /**
     * The id is always lower-cased as "grenade_<type>". isRecipeMatch relies on this when it
     * rebuilds the id from a grenade item's stored type.
     */
    private void registerGrenadeRecipe(String type, RecipeIngredient[][] pattern) {
        if (hasRecipe("grenade_" + type.toLowerCase())) return;
        ItemStack result = plugin.createGrenadeItem(type, 2);
        if (result != null) {
            recipes.add(new GunRecipe("grenade_" + type.toLowerCase(), result, pattern));
        }
    }

    private void registerMissileSiloCoreRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("missile_silo_core")) return;
        ItemStack result = plugin.createMissileSiloCoreItem();
        if (result != null) {
            recipes.add(new GunRecipe("missile_silo_core", result, pattern));
        }
    }

    private void registerMissileRecipe(RecipeIngredient[][] pattern) {
        if (hasRecipe("missile")) return;
        ItemStack result = plugin.createMissileItem();
        if (result != null) {
            recipes.add(new GunRecipe("missile", result, pattern));
        }
    }

    /**
     * Stored as "<gunId>_ammo". The magazines argument is passed to the plugin's ammo factory
     * unchanged.
     */
    private void registerAmmoRecipe(String gunId, int magazines, RecipeIngredient[][] pattern) {
        if (hasRecipe(gunId + "_ammo")) return;
        GunType type = plugin.getGun(gunId);
        if (type != null) {
            ItemStack result = plugin.createAmmoItem(type, magazines);
            if (result != null) {
                recipes.add(new GunRecipe(gunId + "_ammo", result, pattern));
            }
        }
    }

    /**
     * The modifier is upper case when passed to the factory and lower case in the id. For example,
     * ("glock19", "PHASE") is stored as "glock19_ammo_phase".
     */
    private void registerModifiedAmmoRecipe(String gunId, String modifier, RecipeIngredient[][] pattern) {
        if (hasRecipe(gunId + "_ammo_" + modifier.toLowerCase())) return;
        GunType type = plugin.getGun(gunId);
        if (type != null) {
            ItemStack result = plugin.createModifiedAmmoItem(type, modifier, 1);
            if (result != null) {
                recipes.add(new GunRecipe(gunId + "_ammo_" + modifier.toLowerCase(), result, pattern));
            }
        }
    }

    /**
     * Right-clicking any fletching table opens the workbench. The event is cancelled so the
     * block's own interaction does not also run.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }
        if (event.getClickedBlock().getType() == Material.FLETCHING_TABLE) {
            event.setCancelled(true);
            openWorkbench(event.getPlayer());
        }
    }

    /**
     * Builds a fresh 54-slot workbench each time it is called. No grid contents are stored between
     * openings, which is why items are returned whenever the workbench is closed or left.
     */
    public void openWorkbench(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, WORKBENCH_TITLE);

        // Fill with background glass
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        meta.setDisplayName(" ");
        glass.setItemMeta(meta);
        // Glass fills every slot first, and the grid and result slots are then cleared. The click
        // handler blocks glass slots by slot number, not by item.
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, glass);
        }

        // Clear grid slots (so they are empty and cleared, not glass)
        for (int slot : GRID_SLOTS) {
            inv.setItem(slot, null);
        }

        // Result slot (empty)
        inv.setItem(RESULT_SLOT, null);

        // Trash/Clear barrier
        ItemStack barrier = new ItemStack(Material.BARRIER);
        ItemMeta barrierMeta = barrier.getItemMeta();
        barrierMeta.setDisplayName("§cClear Grid");
        barrierMeta.setLore(Arrays.asList("§7Click to clear all ingredients"));
        barrier.setItemMeta(barrierMeta);
        inv.setItem(CLEAR_SLOT, barrier);

        // "Recipe Book" button
        ItemStack recipeBook = new ItemStack(Material.BOOK);
        ItemMeta bookMeta = recipeBook.getItemMeta();
        bookMeta.setDisplayName("§eRecipe Book");
        bookMeta.setLore(Arrays.asList("§7Click to view blueprints"));
        recipeBook.setItemMeta(bookMeta);
        inv.setItem(RECIPE_BOOK_SLOT, recipeBook);

        // Crafting arrow decoration
        ItemStack arrow = new ItemStack(Material.ARROW);
        ItemMeta arrowMeta = arrow.getItemMeta();
        arrowMeta.setDisplayName("§7Crafting ->");
        arrow.setItemMeta(arrowMeta);
        inv.setItem(ARROW_SLOT, arrow);

        // The inventory is opened before the sound plays, so the sound accompanies the menu
        // appearing.
        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1.0f, 1.0f);
    }

    /**
     * Shows the four category buttons at slots 11, 13, 15 and 31, plus a back door at 49.
     * onInventoryClick's RECIPES_TITLE branch maps those exact slots, so moving a button means
     * changing both places.
     */
    public void openRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, RECIPES_TITLE);

        // Fill with background glass
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        meta.setDisplayName(" ");
        glass.setItemMeta(meta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, glass);
        }

        // 1. Guns Category
        ItemStack gunsCat = new ItemStack(Material.IRON_HORSE_ARMOR);
        ItemMeta gunsMeta = gunsCat.getItemMeta();
        gunsMeta.setDisplayName("§6§lGuns Blueprints");
        gunsMeta.setLore(Arrays.asList(
                "§7Browse recipes for all 12 firearms!",
                "§8(Pistols, Rifles, Shotguns, Snipers, LMGs)",
                "",
                "§eClick to open category ->"));
        gunsCat.setItemMeta(gunsMeta);
        inv.setItem(11, gunsCat);

        // 2. Vehicles & Deploys Category
        ItemStack vehiclesCat = new ItemStack(Material.MINECART);
        ItemMeta vehiclesMeta = vehiclesCat.getItemMeta();
        vehiclesMeta.setDisplayName("§e§lVehicles & Heavy Weapons");
        vehiclesMeta.setLore(Arrays.asList(
                "§7Browse recipes for vehicles and turrets!",
                "§8(Biplane, Fighter, Bomber, Motorcycle, AA Gun)",
                "",
                "§eClick to open category ->"));
        vehiclesCat.setItemMeta(vehiclesMeta);
        inv.setItem(13, vehiclesCat);

        // 3. Ammunition & Upgrades Category
        ItemStack ammoCat = new ItemStack(Material.ARROW);
        ItemMeta ammoMeta = ammoCat.getItemMeta();
        ammoMeta.setDisplayName("§b§lAmmunition & Upgrades");
        ammoMeta.setLore(Arrays.asList(
                "§7Browse recipes for gun ammo & elemental modifiers!",
                "§8(Incendiary, Armor Piercing, Shock, Phase, etc.)",
                "",
                "§eClick to open category ->"));
        ammoCat.setItemMeta(ammoMeta);
        inv.setItem(15, ammoCat);

        // 4. Medical & Gear Category
        ItemStack medicalCat = new ItemStack(Material.GLISTERING_MELON_SLICE);
        ItemMeta medicalMeta = medicalCat.getItemMeta();
        medicalMeta.setDisplayName("§a§lMedical & Gear");
        medicalMeta.setLore(Arrays.asList(
                "§7Browse recipes for combat healing & throwables!",
                "§8(Medkits, Adrenaline Syringes, Frag/Flash/Smoke)",
                "",
                "§eClick to open category ->"));
        medicalCat.setItemMeta(medicalMeta);
        inv.setItem(31, medicalCat);

        // Close/Back button
        ItemStack back = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName("§cBack to Workbench");
        back.setItemMeta(backMeta);
        // Slot 49 is the back position used by every 54-slot book menu, and the click handler
        // checks that slot before anything else.
        inv.setItem(49, back);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.0f);
    }

    /**
     * Displays each known gun's real item with an extra lore hint. Clicking a gun is resolved to a
     * recipe by display name or data tag, not by slot, so a missing gun just leaves glass in its
     * slot.
     */
    public void openGunsRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, GUNS_RECIPES_TITLE);

        // Fill with background glass
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        meta.setDisplayName(" ");
        glass.setItemMeta(meta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, glass);
        }

        // Center the 12 guns nicely
        int[] gunSlots = { 10, 11, 12, 13, 14, 15, 19, 20, 21, 22, 23, 24 };
        String[] gunIds = { "hk416", "ak47", "mosberg", "remington870", "glock19", "m1911", "mp5", "ump45", "awm", "m24", "m249", "pkm" };

        // A gun the plugin has not loaded is skipped, but its slot position stays reserved, so the
        // other guns keep their places.
        for (int i = 0; i < gunIds.length; i++) {
            GunType type = plugin.getGun(gunIds[i]);
            if (type != null) {
                ItemStack gunItem = plugin.createGunItem(type);
                ItemMeta gunMeta = gunItem.getItemMeta();
                // Existing lore is copied before the hint is appended, so the item's original
                // description stays above the added lines.
                List<String> lore = gunMeta.hasLore() ? new ArrayList<>(gunMeta.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add("§eClick to view 3x4 recipe blueprint!");
                gunMeta.setLore(lore);
                gunItem.setItemMeta(gunMeta);
                inv.setItem(gunSlots[i], gunItem);
            }
        }

        // Back button
        ItemStack back = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName("§cBack to Categories");
        back.setItemMeta(backMeta);
        inv.setItem(49, back);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.0f);
    }

    /**
     * Places vehicle and heavy-item results at fixed slots. Clicks resolve to recipes through the
     * same name or data lookup as the guns book, and a factory returning null leaves that slot as
     * glass.
     */
    public void openVehiclesRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, VEHICLES_RECIPES_TITLE);

        // Fill with background glass
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        meta.setDisplayName(" ");
        glass.setItemMeta(meta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, glass);
        }

        // Vehicle Slots (arranged in 2 rows)
        // Biplane (Slot 11)
        ItemStack biplane = plugin.createBiplaneItem();
        if (biplane != null) {
            ItemMeta m = biplane.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            biplane.setItemMeta(m);
            inv.setItem(11, biplane);
        }

        // Fighter Jet (Slot 13)
        ItemStack fighter = plugin.createFighterItem();
        if (fighter != null) {
            ItemMeta m = fighter.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            fighter.setItemMeta(m);
            inv.setItem(13, fighter);
        }

        // Bomber Plane (Slot 15)
        ItemStack bomber = plugin.createBomberItem();
        if (bomber != null) {
            ItemMeta m = bomber.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            bomber.setItemMeta(m);
            inv.setItem(15, bomber);
        }

        // Motorcycle (Slot 29)
        ItemStack mc = plugin.createMotorcycleItem();
        if (mc != null) {
            ItemMeta m = mc.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            mc.setItemMeta(m);
            inv.setItem(29, mc);
        }

        // AA Gun Turret (Slot 31)
        ItemStack aagun = plugin.createAAGunItem();
        if (aagun != null) {
            ItemMeta m = aagun.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            aagun.setItemMeta(m);
            inv.setItem(31, aagun);
        }

        // Missile Silo Core (Slot 33)
        ItemStack siloCore = plugin.createMissileSiloCoreItem();
        if (siloCore != null) {
            ItemMeta m = siloCore.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            siloCore.setItemMeta(m);
            inv.setItem(33, siloCore);
        }

        // Missile Warhead (Slot 35)
        ItemStack missile = plugin.createMissileItem();
        if (missile != null) {
            ItemMeta m = missile.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            missile.setItemMeta(m);
            inv.setItem(35, missile);
        }

        // Back button
        ItemStack back = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName("§cBack to Categories");
        back.setItemMeta(backMeta);
        inv.setItem(49, back);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.0f);
    }

    /**
     * Lists one base ammo item per known gun. Unlike the other books, clicks here are resolved by
     * slot position, so ammoSlots and gunIds must stay in the same order as the copies in
     * onInventoryClick.
     */
    public void openAmmoRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, AMMO_RECIPES_TITLE);

        // Fill background
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        meta.setDisplayName(" ");
        glass.setItemMeta(meta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, glass);
        }

        // Ammunition slots (center aligned)
        int[] ammoSlots = { 10, 11, 12, 13, 14, 15, 19, 20, 21, 22, 23, 24 };
        String[] gunIds = { "hk416", "ak47", "mosberg", "remington870", "glock19", "m1911", "mp5", "ump45", "awm", "m24", "m249", "pkm" };

        for (int i = 0; i < gunIds.length; i++) {
            GunType type = plugin.getGun(gunIds[i]);
            if (type != null) {
                // Guns whose ammo factory returns null leave their slot as glass, and the click
                // handler then ignores that slot.
                ItemStack ammoItem = plugin.createAmmoItem(type, 1);
                if (ammoItem != null) {
                    ItemMeta m = ammoItem.getItemMeta();
                    List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
                    lore.add("");
                    lore.add("§6Upgrade Modifiers Available:");
                    lore.add("§7- §cIncendiary §7- §8Armor Piercing");
                    lore.add("§7- §eShock §7- §aTracker §7- §dPhase");
                    lore.add("");
                    lore.add("§eClick to view ammo & upgrade recipes!");
                    m.setLore(lore);
                    ammoItem.setItemMeta(m);
                    inv.setItem(ammoSlots[i], ammoItem);
                }
            }
        }

        // Back button
        ItemStack back = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName("§cBack to Categories");
        back.setItemMeta(backMeta);
        inv.setItem(49, back);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.0f);
    }

    /**
     * Shows the medkit, adrenaline and three grenades. Clicks go through the same name or data
     * lookup as the guns and vehicles books.
     */
    public void openMedicalRecipeBook(Player player) {
        Inventory inv = Bukkit.createInventory(player, 54, MEDICAL_RECIPES_TITLE);

        // Fill background
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        meta.setDisplayName(" ");
        glass.setItemMeta(meta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, glass);
        }

        // Medical items (lined up in 2 rows)
        // Medkit (Slot 11)
        ItemStack medkit = plugin.createMedkitItem();
        if (medkit != null) {
            ItemMeta m = medkit.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            medkit.setItemMeta(m);
            inv.setItem(11, medkit);
        }

        // Adrenaline Syringe (Slot 13)
        ItemStack adrenaline = plugin.createAdrenalineItem();
        if (adrenaline != null) {
            ItemMeta m = adrenaline.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            adrenaline.setItemMeta(m);
            inv.setItem(13, adrenaline);
        }

        // Frag Grenade (Slot 29)
        ItemStack frag = plugin.createGrenadeItem("frag", 2);
        if (frag != null) {
            ItemMeta m = frag.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            frag.setItemMeta(m);
            inv.setItem(29, frag);
        }

        // Flashbang (Slot 31)
        ItemStack flash = plugin.createGrenadeItem("flash", 2);
        if (flash != null) {
            ItemMeta m = flash.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            flash.setItemMeta(m);
            inv.setItem(31, flash);
        }

        // Smoke Grenade (Slot 33)
        ItemStack smoke = plugin.createGrenadeItem("smoke", 2);
        if (smoke != null) {
            ItemMeta m = smoke.getItemMeta();
            List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
            lore.add("");
            lore.add("§eClick to view 3x4 recipe blueprint!");
            m.setLore(lore);
            smoke.setItemMeta(m);
            inv.setItem(33, smoke);
        }

        // Back button
        ItemStack back = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName("§cBack to Categories");
        back.setItemMeta(backMeta);
        inv.setItem(49, back);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.0f);
    }

    /**
     * Shows one recipe as a read-only grid in the same slots as the workbench, so the layout can
     * be copied by eye. The result item goes at slot 24, which the back button later reads to
     * decide which menu to return to.
     */
    public void openRecipeDetail(Player player, GunRecipe recipe) {
        // The title is the prefix plus the result's colour-stripped name. The result must have
        // item meta, or this line fails before any menu opens.
        String title = DETAIL_TITLE_PREFIX + ChatColor
                .stripColor(recipe.getResult().getItemMeta().getDisplayName());
        // Truncate title to 32 characters
        if (title.length() > 32) {
            // Titles are capped at 32 characters. The short prefix survives the cut, so the
            // startsWith routing for detail views still works.
            title = title.substring(0, 32);
        }

        Inventory inv = Bukkit.createInventory(player, 54, title);

        // Fill with background glass
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        meta.setDisplayName(" ");
        glass.setItemMeta(meta);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, glass);
        }

        // Fill recipes ingredients matching their grid slots starting at slot 10!
        RecipeIngredient[][] pattern = recipe.getPattern();
        // Walks the pattern in the same row-major order as GRID_SLOTS. For example, cell row 2,
        // column 3 lands in slot 31.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                RecipeIngredient ing = pattern[r][c];
                int slot = GRID_SLOTS[r * 4 + c];
                // Cells with no ingredient, or with air, become light gray "Empty" panes so they
                // stand out from the darker border glass.
                if (ing != null && ing.getMaterial() != Material.AIR) {
                    ItemStack item = new ItemStack(ing.getMaterial(), ing.getAmount());
                    ItemMeta im = item.getItemMeta();
                    // Builds a readable name from the material name. For example, IRON_INGOT
                    // becomes "iron ingot" and then "Iron ingot".
                    String lowerName = ing.getMaterial().name().replace("_", " ").toLowerCase();
                    String fmtName = lowerName.substring(0, 1).toUpperCase() + lowerName.substring(1);
                    // Required-name ingredients display that name, so a player sees the exact name
                    // the grid will check for, such as the ammo type.
                    if (ing.getRequiredName() != null) {
                        im.setDisplayName(ChatColor.translateAlternateColorCodes('&', ing.getRequiredName()));
                    } else {
                        im.setDisplayName("§f" + fmtName);
                    }
                    im.setLore(Arrays.asList("§7Required: §e" + ing.getAmount() + "x"));
                    item.setItemMeta(im);
                    inv.setItem(slot, item);
                } else {
                    ItemStack empty = new ItemStack(Material.LIGHT_GRAY_STAINED_GLASS_PANE);
                    ItemMeta em = empty.getItemMeta();
                    em.setDisplayName("§7Empty");
                    empty.setItemMeta(em);
                    inv.setItem(slot, empty);
                }
            }
        }

        // Set result slot
        inv.setItem(RESULT_SLOT, recipe.getResult().clone());

        // Decorate arrow
        ItemStack arrow = new ItemStack(Material.ARROW);
        // Slot 23 is the arrow on both the workbench and the detail view.
        ItemMeta am = arrow.getItemMeta();
        am.setDisplayName("§7Required Blueprint layout");
        arrow.setItemMeta(am);
        inv.setItem(ARROW_SLOT, arrow);

        // Back button to return to recipes browse
        ItemStack back = new ItemStack(Material.ARROW);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName("§aBack to Recipes");
        back.setItemMeta(backMeta);
        // The back button is at slot 45 here, not 49, and the DETAIL_TITLE_PREFIX branch listens
        // only for that slot.
        inv.setItem(45, back);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.1f);
    }

    /**
     * Opens a 27-slot menu listing a gun's base ammo at slot 10 and its five modified ammo items
     * at slots 12 to 16, with a back door at 22. Nothing opens for an unknown gun id.
     */
    public void openAmmoSelectionBook(Player player, String gunId) {
        GunType type = plugin.getGun(gunId);
        if (type == null)
            return;

        // The title carries the ammo type so the click handler can recover it by stripping colours
        // and removing "Modify: ". Cutting the title at 32 characters could shorten a long ammo
        // type.
        String title = AMMO_SELECT_TITLE_PREFIX + type.getAmmoType();
        if (title.length() > 32) {
            title = title.substring(0, 32);
        }

        Inventory inv = Bukkit.createInventory(player, 27, title);

        // Fill background
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        meta.setDisplayName(" ");
        glass.setItemMeta(meta);
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, glass);
        }

        // 1. Base Ammo
        ItemStack baseAmmo = plugin.createAmmoItem(type, 1);
        if (baseAmmo != null) {
            ItemMeta m = baseAmmo.getItemMeta();
            // Renaming the base ammo means it can no longer be matched by display name. That is
            // why a click on slot 10 looks up the recipe from the title's ammo type.
            m.setDisplayName("§fBase " + type.getAmmoType() + " Recipe");
            m.setLore(Arrays.asList("§7Click to view base ammunition recipe."));
            baseAmmo.setItemMeta(m);
            inv.setItem(10, baseAmmo);
        }

        // 2. Modified Ammo items!
        String[] modifiers = { "FLAMING", "ARMOR_PIERCING", "SHOCK", "GLOWING", "PHASE" };
        int[] modSlots = { 12, 13, 14, 15, 16 };

        // Each modifier keeps its position in modSlots even if the factory returns null. The click
        // handler only accepts slots 12 to 16 for modifiers.
        for (int j = 0; j < modifiers.length; j++) {
            ItemStack modAmmo = plugin.createModifiedAmmoItem(type, modifiers[j], 1);
            if (modAmmo != null) {
                ItemMeta m = modAmmo.getItemMeta();
                List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>();
                lore.add("");
                lore.add("§eClick to view modifier upgrade recipe!");
                m.setLore(lore);
                modAmmo.setItemMeta(m);
                inv.setItem(modSlots[j], modAmmo);
            }
        }

        // Back button
        ItemStack back = new ItemStack(Material.OAK_DOOR);
        ItemMeta backMeta = back.getItemMeta();
        backMeta.setDisplayName("§cBack to Recipes");
        back.setItemMeta(backMeta);
        inv.setItem(22, back);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.ITEM_BOOK_PAGE_TURN, 1.0f, 1.0f);
    }

    /**
     * Routes every inventory click by the view title. The workbench lets grid clicks through, and
     * every book menu cancels all clicks so its display items cannot be taken.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Only players can use these menus. Clicks from other entity types are ignored before any
        // title check.
        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) event.getWhoClicked();
        Inventory inv = event.getInventory();

        if (title.equals(WORKBENCH_TITLE)) {
            // Raw slots below 54 are the workbench itself, and 54 or above are the player's own
            // inventory shown underneath.
            int rawSlot = event.getRawSlot();

            // A double-click gathers like items from the whole screen onto the cursor, the shown
            // result included, which would hand that out without a craft.
            if (event.getAction() == InventoryAction.COLLECT_TO_CURSOR && event.getCursor() != null
                    && event.getCursor().isSimilar(inv.getItem(RESULT_SLOT))) {
                event.setCancelled(true);
                return;
            }

            // Check if clicking in player's inventory below
            if (rawSlot >= 54) {
                // A shift-click in the player's inventory can move a stack into an empty grid
                // slot. The result is rechecked one tick later, after the server has moved the
                // item. Other clicks down there put nothing in the grid, so they are left alone.
                if (event.isShiftClick()) {
                    // The server's move would also fill the result slot, where updateResult
                    // erases it: a like stack shown there with room takes it first, and an empty
                    // one is the next free slot once the eight cells before it are taken.
                    ItemStack shown = inv.getItem(RESULT_SLOT);
                    if (shown == null ? inv.firstEmpty() == RESULT_SLOT
                            : shown.isSimilar(event.getCurrentItem()) && shown.getAmount() < shown.getMaxStackSize()) {
                        event.setCancelled(true);
                        return;
                    }
                    // Check recipe after shift-click moves item into crafting grid!
                    Bukkit.getScheduler().runTask(plugin, () -> updateResult(player, inv));
                }
                return;
            }

            // Clicking inside the crafting GUI
            // Allow placing/taking items in GRID_SLOTS
            boolean isGridSlot = false;
            // Grid clicks are not cancelled, so players place and take items normally. The recheck
            // is deferred because the click has not been applied to the inventory when this event
            // fires.
            for (int s : GRID_SLOTS) {
                if (s == rawSlot) {
                    isGridSlot = true;
                    break;
                }
            }

            if (isGridSlot) {
                // Check recipe after clicking crafting grid
                Bukkit.getScheduler().runTask(plugin, () -> updateResult(player, inv));
                return;
            }

            // Handle "Clear Grid" button
            if (rawSlot == CLEAR_SLOT) {
                // Cancelled so the barrier stays put. The grid goes back to the player, then the
                // result is cleared because no ingredients remain.
                event.setCancelled(true);
                returnGridItems(player, inv);
                inv.setItem(RESULT_SLOT, null);
                player.playSound(player.getLocation(), Sound.BLOCK_DISPENSER_FAIL, 1.0f, 1.2f);
                return;
            }

            // Handle "Recipe Book" button
            if (rawSlot == RECIPE_BOOK_SLOT) {
                // Grid items are returned before the menu switches, so any later close handling
                // for the workbench finds the grid already empty and nothing is lost or returned
                // twice.
                event.setCancelled(true);
                // Return items before switching menu to avoid losing items
                returnGridItems(player, inv);
                openRecipeBook(player);
                return;
            }

            // Handle clicking the result slot (craft gun / ammo!)
            if (rawSlot == RESULT_SLOT) {
                // Taking the result is always cancelled. The crafted item is handed out by code
                // instead, so the displayed result is never moved directly.
                event.setCancelled(true);
                ItemStack result = inv.getItem(RESULT_SLOT);
                if (result == null || result.getType() == Material.AIR) {
                    return;
                }

                // Check if the current grid matches!
                ItemStack[] grid = new ItemStack[12];
                // The grid is matched again at click time instead of trusting the displayed
                // result, so a grid changed since the last update cannot produce an item.
                for (int i = 0; i < 12; i++) {
                    grid[i] = inv.getItem(GRID_SLOTS[i]);
                }

                GunRecipe match = null;
                for (GunRecipe recipe : recipes) {
                    if (recipe.matches(plugin, grid)) {
                        match = recipe;
                        break;
                    }
                }

                // No recipe matches now, so nothing is given. The displayed item stays until the
                // next update.
                if (match == null) {
                    return;
                }

                // Give item to player: the matched recipe's result, which is the one paid for
                // below even when the displayed result is stale.
                ItemStack crafted = match.getResult().clone();
                Map<Integer, ItemStack> notFitted = player.getInventory().addItem(crafted.clone());
                if (!notFitted.isEmpty()) {
                    // If the player's inventory cannot take the whole result, the part that fitted
                    // is taken back and the craft stops before anything is consumed.
                    crafted.setAmount(crafted.getAmount() - notFitted.get(0).getAmount());
                    if (crafted.getAmount() > 0) player.getInventory().removeItem(crafted);
                    player.sendMessage("§cYour inventory is full!");
                    return;
                }

                // Consume ingredients
                consumeIngredients(inv, match);

                // Play crafting effects
                player.playSound(player.getLocation(), Sound.BLOCK_SMITHING_TABLE_USE, 1.0f, 1.0f);
                // Plays the success sound and particles at the player after the item is given and
                // the ingredients are taken.
                player.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, player.getLocation().add(0, 1.0, 0), 10, 0.5,
                        0.5, 0.5, 0.1);

                // Re-update result slot (might still be items left, or clear)
                updateResult(player, inv);
            } else {
                // Clicking any other slot (borders) is cancelled
                event.setCancelled(true);
            }

        } else if (title.equals(RECIPES_TITLE)) {
            // Every click in the category menu is cancelled. Only slots 11, 13, 15, 31 and 49 do
            // anything.
            event.setCancelled(true);
            int rawSlot = event.getRawSlot();
            // Negative raw slots and the player's own inventory are ignored in all book menus.
            if (rawSlot < 0 || rawSlot >= 54)
                return;

            if (rawSlot == 49) {
                // Back to Workbench
                openWorkbench(player);
                return;
            }
            if (rawSlot == 11) {
                // Guns category
                openGunsRecipeBook(player);
            } else if (rawSlot == 13) {
                // Vehicles & Deploys category
                openVehiclesRecipeBook(player);
            } else if (rawSlot == 15) {
                // Ammunition & Upgrades category
                openAmmoRecipeBook(player);
            } else if (rawSlot == 31) {
                // Medical & Gear category
                openMedicalRecipeBook(player);
            }

        } else if (title.equals(GUNS_RECIPES_TITLE) || title.equals(VEHICLES_RECIPES_TITLE) || title.equals(MEDICAL_RECIPES_TITLE)) {
            // The guns, vehicles and medical books share one lookup: the clicked item is mapped to
            // a recipe, and that recipe's detail view is opened.
            event.setCancelled(true);
            int rawSlot = event.getRawSlot();
            if (rawSlot < 0 || rawSlot >= 54)
                return;

            if (rawSlot == 49) {
                // Back to Categories
                openRecipeBook(player);
                return;
            }

            ItemStack resultClicked = inv.getItem(rawSlot);
            // Border glass and empty slots are ignored. So are items without a display name,
            // checked just below.
            if (resultClicked == null || resultClicked.getType() == Material.GRAY_STAINED_GLASS_PANE)
                return;

            ItemMeta meta = resultClicked.getItemMeta();
            if (meta == null || !meta.hasDisplayName())
                return;
            String name = ChatColor.stripColor(meta.getDisplayName());

            // Search matching recipe by name or item data
            GunRecipe matched = null;
            // Takes the first recipe in list order whose result's stripped name equals the clicked
            // name, contains it or is contained in it, or whose data tags match through
            // isRecipeMatch. When names overlap, registration order decides which detail opens.
            for (GunRecipe recipe : recipes) {
                if (recipe.getResult() != null && recipe.getResult().hasItemMeta()) {
                    String recipeName = ChatColor
                            .stripColor(recipe.getResult().getItemMeta().getDisplayName());
                    if (recipeName.equalsIgnoreCase(name)
                            || name.equalsIgnoreCase(recipeName)
                            || name.contains(recipeName)
                            || recipeName.contains(name)
                            || isRecipeMatch(resultClicked, recipe)) {
                        matched = recipe;
                        break;
                    }
                }
            }

            // A click that matches nothing opens no menu.
            if (matched != null) {
                openRecipeDetail(player, matched);
            }

        } else if (title.equals(AMMO_RECIPES_TITLE)) {
            // Ammo book clicks are resolved by slot position, not by item name.
            event.setCancelled(true);
            int rawSlot = event.getRawSlot();
            if (rawSlot < 0 || rawSlot >= 54)
                return;

            if (rawSlot == 49) {
                // Back to Categories
                openRecipeBook(player);
                return;
            }

            ItemStack resultClicked = inv.getItem(rawSlot);
            if (resultClicked == null || resultClicked.getType() == Material.GRAY_STAINED_GLASS_PANE)
                return;

            ItemMeta meta = resultClicked.getItemMeta();
            if (meta == null || !meta.hasDisplayName())
                return;

            // Open the ammo selection book for the gun shown in the clicked slot
            int[] ammoSlots = { 10, 11, 12, 13, 14, 15, 19, 20, 21, 22, 23, 24 };
            // These arrays must mirror the ones in openAmmoRecipeBook. For example, raw slot 19 is
            // index 6, which is "mp5".
            String[] gunIds = { "hk416", "ak47", "mosberg", "remington870", "glock19", "m1911", "mp5", "ump45", "awm", "m24", "m249", "pkm" };
            int index = -1;
            for (int i = 0; i < ammoSlots.length; i++) {
                if (ammoSlots[i] == rawSlot) {
                    index = i;
                    break;
                }
            }
            // Slots outside ammoSlots, such as the border, leave index at -1 and open nothing.
            if (index != -1) {
                openAmmoSelectionBook(player, gunIds[index]);
            }

        } else if (title.startsWith(AMMO_SELECT_TITLE_PREFIX)) {
            event.setCancelled(true);
            int rawSlot = event.getRawSlot();
            // The modifier-selection menu has only 27 slots, so higher raw slots are the player's
            // inventory.
            if (rawSlot < 0 || rawSlot >= 27)
                return;

            if (rawSlot == 22) {
                // Back to Ammunition browse menu
                openAmmoRecipeBook(player);
                return;
            }

            ItemStack resultClicked = inv.getItem(rawSlot);
            if (resultClicked == null || resultClicked.getType() == Material.GRAY_STAINED_GLASS_PANE)
                return;

            ItemMeta meta = resultClicked.getItemMeta();
            if (meta == null || !meta.hasDisplayName())
                return;

            // Recovers the ammo type from the title, because the base ammo at slot 10 was renamed
            // and cannot identify itself. For example, a title reading "Modify: X" gives ammo type
            // "X".
            String modName = ChatColor.stripColor(title);
            // Extract gun ammo name from "§8Modify: HK416"
            String ammoTypeName = null;
            if (modName.startsWith("Modify: ")) {
                ammoTypeName = modName.substring("Modify: ".length()).trim();
            }

            if (ammoTypeName == null)
                return;

            // Find matching GunRecipe based on type and modifier
            if (rawSlot == 10) {
                // Base Recipe clicked
                for (GunRecipe recipe : recipes) {
                    // For slot 10, picks the first recipe whose result name is exactly the ammo
                    // type and whose result has no ammo modifier tag. That keeps modified ammo out
                    // even if its name matches.
                    ItemStack resItem = recipe.getResult();
                    if (resItem != null && resItem.hasItemMeta()) {
                        String recipeName = ChatColor
                                .stripColor(resItem.getItemMeta().getDisplayName());
                        boolean hasModifier = resItem.getItemMeta().getPersistentDataContainer()
                                .has(plugin.ammoModifierKey, PersistentDataType.STRING);
                        if (recipeName.equals(ammoTypeName) && !hasModifier) {
                            openRecipeDetail(player, recipe);
                            return;
                        }
                    }
                }
            } else if (rawSlot >= 12 && rawSlot <= 16) {
                // Modifier recipe clicked
                String strippedDisplayName = ChatColor.stripColor(meta.getDisplayName());
                // Modifier items keep their factory display name, with only lore added, so an
                // exact match on the stripped name finds the recipe that produces them.
                for (GunRecipe recipe : recipes) {
                    ItemStack resItem = recipe.getResult();
                    if (resItem != null && resItem.hasItemMeta()) {
                        String recipeName = ChatColor
                                .stripColor(resItem.getItemMeta().getDisplayName());
                        if (recipeName.equals(strippedDisplayName)) {
                            openRecipeDetail(player, recipe);
                            return;
                        }
                    }
                }
            }

        } else if (title.startsWith(DETAIL_TITLE_PREFIX)) {
            // All clicks in a detail view are cancelled. Only the back button at slot 45 does
            // anything.
            event.setCancelled(true);
            int rawSlot = event.getRawSlot();
            if (rawSlot == 45) {
                // Back button pressed in recipe details!
                ItemStack inputItem = inv.getItem(RESULT_SLOT);
                // Picks the menu to go back to from the result shown at slot 24. The checks run in
                // order: an ammo-type suffix goes to the ammo selection, an exact gun name goes to
                // the guns book, vehicle or medical keywords go to their books, and anything else
                // goes to the category menu.
                if (inputItem != null && inputItem.hasItemMeta()) {
                    String iName = ChatColor.stripColor(inputItem.getItemMeta().getDisplayName());
                    String gunIdFound = null;
                    // The first loaded gun whose ammo type ends the result name decides which
                    // ammo-selection menu opens. This covers both base and modified ammo names.
                    for (Map.Entry<String, GunType> e : plugin.getLoadedGuns().entrySet()) {
                        if (iName.endsWith(e.getValue().getAmmoType())) {
                            gunIdFound = e.getKey();
                            break;
                        }
                    }
                    if (gunIdFound != null) {
                        openAmmoSelectionBook(player, gunIdFound);
                        return;
                    }
                    // Check guns (Guns blueprints)
                    for (String gunId : plugin.getLoadedGuns().keySet()) {
                        // The gun's configured item name is translated from '&' codes and
                        // stripped, so it compares equal to the stripped display name of the shown
                        // result.
                        GunType type = plugin.getGun(gunId);
                        if (type != null && iName.equals(ChatColor.
                                stripColor(ChatColor.translateAlternateColorCodes('&',
                                type.getItemName())))) {
                            openGunsRecipeBook(player);
                            return;
                        }
                    }
                    // These are plain substring tests on the visible name, so a result whose name
                    // contains any of these words returns to the vehicles book.
                    if (iName.contains("Biplane") || iName.contains("Fighter") || iName.contains("Bomber") || iName.contains("Motorcycle") || iName.contains("Anti-Aircraft") || iName.contains("Missile") || iName.contains("Silo")) {
                        openVehiclesRecipeBook(player);
                        return;
                    }
                    if (iName.contains("Medkit") || iName.contains("Adrenaline") || iName.contains("Grenade") || iName.contains("Flashbang") || iName.contains("Smoke")) {
                        openMedicalRecipeBook(player);
                        return;
                    }
                }
                // Fallback if not ammo or gun
                openRecipeBook(player);
            }
        }
    }

    /**
     * A drag may not reach the workbench's result slot: nothing there is given back on close, and
     * the next result update overwrites it.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTitle().equals(WORKBENCH_TITLE) && event.getRawSlots().contains(RESULT_SLOT)) {
            event.setCancelled(true);
        }
    }

    /**
     * Closing the workbench, by any route, gives the grid contents back to the player. Book menus
     * hold only display items, so nothing is done for them.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getView().getTitle().equals(WORKBENCH_TITLE)) {
            if (event.getPlayer() instanceof Player) {
                Player player = (Player) event.getPlayer();
                Inventory inv = event.getInventory();
                returnGridItems(player, inv);
            }
        }
    }

    /**
     * Sets the result slot to a copy of the first matching recipe's result, or clears it. This is
     * called after grid changes and after each craft, so leftover ingredients can show the next
     * result straight away.
     */
    private void updateResult(Player player, Inventory inv) {
        ItemStack[] grid = new ItemStack[12];
        for (int i = 0; i < 12; i++) {
            grid[i] = inv.getItem(GRID_SLOTS[i]);
        }

        GunRecipe match = null;
        for (GunRecipe recipe : recipes) {
            if (recipe.matches(plugin, grid)) {
                match = recipe;
                break;
            }
        }

        if (match != null) {
            inv.setItem(RESULT_SLOT, match.getResult().clone());
        } else {
            inv.setItem(RESULT_SLOT, null);
        }
    }

    /**
     * Takes each pattern cell's required amount from the matching grid slot. For example, 10
     * ingots under an IRON_8 cell leave 2, while 8 or fewer clear the slot. Empty pattern cells
     * are left alone.
     */
    private void consumeIngredients(Inventory inv, GunRecipe recipe) {
        RecipeIngredient[][] pattern = recipe.getPattern();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 4; c++) {
                RecipeIngredient ing = pattern[r][c];
                if (ing != null && ing.getMaterial() != Material.AIR) {
                    int slot = GRID_SLOTS[r * 4 + c];
                    ItemStack present = inv.getItem(slot);
                    if (present != null) {
                        int amount = ing.getAmount();
                        // Reduces the existing stack in place when more than the required amount
                        // is present, and clears the slot otherwise.
                        if (present.getAmount() > amount) {
                            present.setAmount(present.getAmount() - amount);
                        } else {
                            inv.setItem(slot, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves every non-empty grid item back to the player's inventory. Whatever does not fit is
     * dropped at the player's feet, so nothing is lost. Each slot is cleared afterwards so a
     * second call finds nothing to return.
     */
    private void returnGridItems(Player player, Inventory inv) {
        for (int slot : GRID_SLOTS) {
            ItemStack item = inv.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                // Return item to player inventory or drop it
                Map<Integer, ItemStack> remaining = player.getInventory().addItem(item);
                // addItem returns the stacks it could not store, so an empty map means everything
                // fitted.
                for (ItemStack leftover : remaining.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), leftover);
                }
                inv.setItem(slot, null);
            }
        }
    }

    /**
     * Used by the recipe books as a fallback to name matching. It pairs a clicked item with a
     * recipe through the plugin's persistent-data tags, checking the special-item keys, then the
     * grenade type, then the gun id.
     */
    private boolean isRecipeMatch(ItemStack inputItem, GunRecipe recipe) {
        // Null arguments, a recipe without a result, or missing meta on either side all return
        // false.
        if (inputItem == null || recipe == null || recipe.getResult() == null) return false;
        ItemMeta im = inputItem.getItemMeta();
        ItemMeta rm = recipe.getResult().getItemMeta();
        if (im == null || rm == null) return false;
        PersistentDataContainer pdc = im.getPersistentDataContainer();

        // Each special item is recognised only by having its key and by the recipe id being the
        // one fixed for that item. The key's stored value is not examined for these items.
        if (plugin.missileSiloCoreKey != null && pdc.has(plugin.missileSiloCoreKey, PersistentDataType.STRING)
                && recipe.getId().equals("missile_silo_core")) {
            return true;
        }
        if (plugin.missileItemKey != null && pdc.has(plugin.missileItemKey, PersistentDataType.STRING)
                && recipe.getId().equals("missile")) {
            return true;
        }
        if (plugin.medkitKey != null && pdc.has(plugin.medkitKey, PersistentDataType.STRING)
                && recipe.getId().equals("medkit")) {
            return true;
        }
        if (plugin.adrenalineKey != null && pdc.has(plugin.adrenalineKey, PersistentDataType.STRING)
                && recipe.getId().equals("adrenaline")) {
            return true;
        }
        if (plugin.planeKey != null && pdc.has(plugin.planeKey, PersistentDataType.STRING)
                && recipe.getId().equals("biplane")) {
            return true;
        }
        if (plugin.fighterKey != null && pdc.has(plugin.fighterKey, PersistentDataType.STRING)
                && recipe.getId().equals("fighter")) {
            return true;
        }
        if (plugin.bomberKey != null && pdc.has(plugin.bomberKey, PersistentDataType.STRING)
                && recipe.getId().equals("bomber")) {
            return true;
        }
        if (plugin.motorcycleKey != null && pdc.has(plugin.motorcycleKey, PersistentDataType.STRING)
                && recipe.getId().equals("motorcycle")) {
            return true;
        }
        if (plugin.aaGunKey != null && pdc.has(plugin.aaGunKey, PersistentDataType.STRING)
                && recipe.getId().equals("aagun")) {
            return true;
        }
        // The grenade tag's value is the grenade type. For example, "smoke" matches the recipe id
        // "grenade_smoke", ignoring case.
        if (plugin.grenadeKey != null && pdc.has(plugin.grenadeKey, PersistentDataType.STRING)) {
            String gType = pdc.get(plugin.grenadeKey, PersistentDataType.STRING);
            if (recipe.getId().equalsIgnoreCase("grenade_" + gType)) {
                return true;
            }
        }
        // The gun tag's value is compared with the recipe id, ignoring case, so a gun item leads
        // to its own gun recipe.
        if (plugin.gunIdKey != null && pdc.has(plugin.gunIdKey, PersistentDataType.STRING)) {
            String gunId = pdc.get(plugin.gunIdKey, PersistentDataType.STRING);
            if (recipe.getId().equalsIgnoreCase(gunId)) {
                return true;
            }
        }
        // No tag matched this recipe.
        return false;
    }
}
