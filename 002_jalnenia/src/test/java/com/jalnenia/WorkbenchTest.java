package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The gun workbench on a fletching table: crafting from the 3x4 grid, giving the grid back, the recipe book, config recipes. */
class WorkbenchTest {
    @TempDir
    Path dir;

    /** The default glock19 grid (iron 4+ in slots 10, 11, 12, 21, 30), split from one stack of 32 by clicks. */
    private static final String[] GLOCK_GRID = {"give IRON_INGOT 32", "click 81", "click 10", "click 10 right", "click 11",
            "click 10 right", "click 12", "click 11 right", "click 21", "click 12 right", "click 30"};
    private static final String GLOCK = "IRON_HORSE_ARMOR x1 \"Glock 19\" data={jalnenia:gun_id=glock19, jalnenia:ammo=15}";

    private Host open() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        String out = host.run("setblock 2 64 2 FLETCHING_TABLE", "right 2 64 2");
        assertTrue(out.contains("[Steve screen] opened \"Gun Workbench\" (54 slots)"), out);
        return host;
    }

    @Test
    void aGunIsCraftedFromTheGridRefusedWhenTheInventoryIsFull() throws Exception {
        Host host = open();
        host.run(GLOCK_GRID);
        String out = host.run("inv");
        assertTrue(out.contains("top 24: " + GLOCK), out);

        // A shift-clicked item in a cell the pattern leaves empty (slot 13) hides the result; shifting it back shows it.
        out = host.run("give DIRT", "click 81 shift", "inv");
        assertTrue(out.contains("top 13: DIRT x1") && !out.contains("top 24:"), out);
        out = host.run("click 13 shift", "inv");
        assertTrue(out.contains("top 24: " + GLOCK), out);

        out = host.run("give DIRT 2303", "click 24", "inv");
        assertTrue(out.contains("[Steve] Your inventory is full!"), out);
        assertTrue(out.contains("top 12: IRON_INGOT x4") && out.contains("top 24: " + GLOCK), out);

        out = host.run("click 81", "click 24", "inv");
        assertTrue(out.contains("  0: " + GLOCK), out);
        assertTrue(out.contains("top 10: IRON_INGOT x4") && out.contains("top 11: IRON_INGOT x4") && out.contains("top 21: IRON_INGOT x4"), out);
        assertFalse(out.contains("top 12:") || out.contains("top 30:") || out.contains("top 24:"), out);
    }

    @Test
    void ammoModifiedAmmoMotorcycleMedkitAndGrenadeAreCrafted() throws Exception {
        Host host = open();
        // glock19 ammo: iron nugget + gunpowder; then the ammo + blaze powder make FLAMING ammo.
        String out = host.run("give IRON_NUGGET", "give GUNPOWDER", "click 81 shift", "click 82 shift", "inv", "click 24",
                "give BLAZE_POWDER", "click 81 shift", "click 82 shift", "inv", "click 24", "inv");
        assertTrue(out.contains("top 24: IRON_NUGGET x1 \"9mm\" data={jalnenia:ammo_type=9mm}"), out);
        assertTrue(out.contains("top 10: IRON_NUGGET x1 \"9mm\" data={jalnenia:ammo_type=9mm}"), out);
        assertTrue(out.contains("  0: IRON_NUGGET x1 \"Incendiary 9mm\" lore=[Ignites targets on impact., Sets fire for 4 seconds.] "
                + "data={jalnenia:ammo_modifier=FLAMING, jalnenia:ammo_type=9mm}"), out);

        // Motorcycle: 5 iron in 10 and 11, minecart 19, redstone 20.
        out = host.run("give IRON_INGOT 10", "give MINECART", "give REDSTONE", "click 82", "click 10", "click 10 right", "click 11",
                "click 83", "click 19", "click 84", "click 20", "click 24", "inv");
        assertTrue(out.contains("  1: MINECART x1 \"Iron Motorcycle\""), out);
        // Medkit: gold block, golden apple, gold block, paper.
        out = host.run("give GOLD_BLOCK 2", "give GOLDEN_APPLE", "give PAPER", "click 83 shift", "click 84 shift", "click 10 right",
                "click 12", "click 85 shift", "click 24", "inv");
        assertTrue(out.contains("  2: GLISTERING_MELON_SLICE x1 \"Tactical Medkit\""), out);
        // Frag grenade: clay ball, gunpowder, iron, redstone give two grenades.
        out = host.run("give CLAY_BALL", "give GUNPOWDER", "give IRON_INGOT", "give REDSTONE", "click 84 shift", "click 85 shift",
                "click 86 shift", "click 87 shift", "click 24", "inv");
        assertTrue(out.contains("  3: CLAY_BALL x2 \"M67 Frag Grenade\""), out);
        assertFalse(out.contains("top 10:") || out.contains("top 24:"), out);
    }

    @Test
    void aCraftGivesTheMatchedRecipeAndTakesBackAPartThatFitted() throws Exception {
        Host host = open();
        // A mosberg grid, then 6 iron dragged into slot 13 (no refresh) makes it a remington870 grid.
        String out = host.run("give IRON_INGOT 28", "give OAK_PLANKS 2", "give FLINT", "click 81", "drag 10 11 12 21", "click 82",
                "drag 19 28", "click 83", "click 20", "give IRON_INGOT 6", "click 81", "drag 13", "inv");
        assertTrue(out.contains("top 24: IRON_HORSE_ARMOR x1 \"Mossberg 500\""), out);
        out = host.run("click 24", "inv");
        assertTrue(out.contains("  0: IRON_HORSE_ARMOR x1 \"Remington 870\""), out);

        // Two frag grenades with room for one: nothing is given and nothing is taken.
        out = host.run("click 38", "give CLAY_BALL", "give GUNPOWDER", "give REDSTONE", "click 83 shift", "click 84 shift", "click 82",
                "click 12 right", "click 82", "click 85 shift", "/grenade frag 63", "give DIRT 2112", "click 24", "inv");
        assertTrue(out.contains("[Steve] Your inventory is full!") && out.contains("top 10: CLAY_BALL x1"), out);
        assertTrue(out.contains("  2: CLAY_BALL x63 \"M67 Frag Grenade\""), out);
    }

    @Test
    void theResultSlotNeitherTakesNorGivesItemsPastACraft() throws Exception {
        Host host = open();
        // With the eight cells before the result taken, a shift-clicked stack would land in the result slot and be erased.
        String out = host.run("give IRON_INGOT 64", "click 81", "drag 10 11 12 13 19 20 21 22", "give DIRT 5", "click 81 shift", "inv");
        assertTrue(out.contains("  0: DIRT x5") && !out.contains("top 24:"), out);
        // Nor may a drag put them there.
        out = host.run("click 81", "drag 24", "inv");
        assertTrue(out.contains("cursor: DIRT x5") && !out.contains("top 24:"), out);
        host.run("click 81");

        // A shown 9mm round is neither topped up by a shift-click nor gathered by a double-click.
        out = host.run("click 38", "/ammo glock19", "give IRON_NUGGET", "give GUNPOWDER", "click 84 shift", "click 85 shift",
                "click 83 shift", "click 83 right", "click 84 double", "inv");
        assertTrue(out.contains("top 24: IRON_NUGGET x1 \"9mm\""), out);
        assertTrue(out.contains("cursor: IRON_NUGGET x32 \"9mm\"") && out.contains("  2: IRON_NUGGET x32 \"9mm\""), out);
    }

    @Test
    void clearGridAndClosingGiveTheGridBack() throws Exception {
        Host host = open();
        String out = host.run("give IRON_NUGGET", "give GUNPOWDER", "click 81 shift", "click 82 shift", "click 38", "inv");
        assertTrue(out.contains("  0: IRON_NUGGET x1") && out.contains("  1: GUNPOWDER x1"), out);
        assertFalse(out.contains("top 10:") || out.contains("top 24:"), out);

        out = host.run("click 81 shift", "click 82 shift", "close", "inv");
        assertTrue(out.contains("  0: IRON_NUGGET x1") && out.contains("  1: GUNPOWDER x1"), out);
        // With no room left, closing drops the grid at the player's feet.
        out = host.run("right 2 64 2", "click 81 shift", "give DIRT 2304", "close");
        assertTrue(out.contains("[world] dropped IRON_NUGGET x1"), out);
    }

    @Test
    void recipeBookOpensEveryScreenAndGoesBack() throws Exception {
        Host host = open();
        // The book button gives the grid back before it opens the book.
        String out = host.run("give IRON_NUGGET", "click 81 shift", "click 40", "click 11", "click 10", "inv", "click 45", "click 49",
                "click 13", "click 11", "click 45", "click 49", "click 15", "click 10", "click 10", "click 45", "click 12", "inv",
                "click 45", "click 22", "click 49", "click 31", "click 11", "click 45", "click 29", "click 45", "click 49", "click 49");
        assertTrue(out.contains("  0: IRON_NUGGET x1"), out);
        List<String> opened = Pattern.compile("opened \"([^\"]*)\"").matcher(out).results().map(m -> m.group(1)).toList();
        assertEquals(List.of("Recipe Book - Categories", "Blueprints: Guns", "Recipe: HK416", "Blueprints: Guns",
                "Recipe Book - Categories", "Blueprints: Vehicles", "Recipe: Redwood Biplane", "Blueprints: Vehicles",
                "Recipe Book - Categories", "Blueprints: Ammunition", "Modify: 5.56mm", "Recipe: 5.56mm", "Modify: 5.56mm",
                "Recipe: Incendiary 5.56mm", "Modify: 5.56mm", "Blueprints: Ammunition", "Recipe Book - Categories",
                "Blueprints: Medical & Gear", "Recipe: Tactical Medkit", "Blueprints: Medical & Gear", "Recipe: M67 Frag Grenade",
                "Blueprints: Medical & Gear", "Recipe Book - Categories", "Gun Workbench"), opened);
        // The detail shows the pattern with its amounts, empty cells and the result.
        assertTrue(out.contains("top 10: IRON_INGOT x8 \"Iron ingot\" lore=[Required: 8x]"), out);
        assertTrue(out.contains("top 22: LIGHT_GRAY_STAINED_GLASS_PANE x1 \"Empty\""), out);
        assertTrue(out.contains("top 24: CROSSBOW x1 \"HK416\""), out);
        assertTrue(out.contains("top 10: IRON_NUGGET x1 \"5.56mm\" lore=[Required: 1x]") && out.contains("top 11: BLAZE_POWDER x1"), out);
    }

    @Test
    void aConfigRecipeWithNamesAndShorthandsReplacesTheDefaultAfterReload() throws Exception {
        Host host = open();
        host.run(GLOCK_GRID);
        Files.writeString(dir.resolve("plugins/JalneNia/config.yml"),
                "recipes:\n  glock19:\n    pattern:\n      - \"iron_ingot:2 g G P\"\n      - \"AIR\"\n      - \"\"\n", StandardOpenOption.APPEND);
        String out = host.run("/gun reload", "click 30", "click 30", "inv");
        assertTrue(out.contains("JalneNia configuration and recipes successfully reloaded!"), out);
        assertTrue(out.contains("top 30: IRON_INGOT x4") && !out.contains("top 24:"), out);

        // "g" is a gold nugget and "G" a gold ingot.
        out = host.run("close", "give GOLD_NUGGET", "give GOLD_INGOT", "give OAK_PLANKS", "right 2 64 2", "click 81 shift",
                "click 82 shift", "click 83 shift", "click 84 shift", "inv");
        assertTrue(out.contains("top 11: GOLD_NUGGET x1") && out.contains("top 24: " + GLOCK), out);
    }
}
