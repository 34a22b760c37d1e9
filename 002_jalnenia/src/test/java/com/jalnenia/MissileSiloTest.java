package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The missile silo: building it, loading a missile, its control screen, the launch and breaking the core. */
class MissileSiloTest {
    @TempDir
    Path dir;

    private Host start() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        return host;
    }

    /** The base and corner bars of a silo whose core goes at 10 65 0, less the blocks named; Steve stands south of it. */
    private static String[] structure(String... without) {
        List<String> lines = new ArrayList<>();
        for (int x = 9; x <= 11; x++) for (int z = -1; z <= 1; z++) lines.add("setblock " + x + " 64 " + z + " IRON_BLOCK");
        for (int x = 9; x <= 11; x += 2) for (int z = -1; z <= 1; z += 2) for (int y = 65; y <= 66; y++) lines.add("setblock " + x + " " + y + " " + z + " IRON_BARS");
        lines.removeAll(List.of(without));
        lines.add("tp 10.5 64 4.5");
        return lines.toArray(new String[0]);
    }

    /** A silo built with its core and loaded with a missile, with that much TNT put in through the screen. */
    private Host loaded(int tnt) throws Exception {
        Host host = start();
        host.run(structure());
        host.run("/missilesilocore", "place 10 65 0", "/missile", "right 10 65 0");
        if (tnt > 0) host.run("give TNT " + tnt, "right 10 65 0", "click 10 shift", "close");
        return host;
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static int tnt() {
        int n = 0;
        for (ItemStack i : Bukkit.getPlayer("Steve").getInventory().getContents()) if (i != null && i.getType() == Material.TNT) n += i.getAmount();
        return n;
    }

    private static ArmorStand stand(String name) {
        for (Entity e : Bukkit.getWorlds().get(0).getEntities()) {
            if (e instanceof ArmorStand a && a.getCustomName() != null && a.getCustomName().contains(name)) return a;
        }
        return null;
    }

    @Test
    void theCoreIsRefusedWithTheGuideUntilTheStructureIsWhole() throws Exception {
        Host host = start();
        World world = Bukkit.getWorlds().get(0);
        // One upper corner bar missing: refused, the guide is shown and the core stays in hand.
        host.run(structure("setblock 11 66 1 IRON_BARS"));
        String out = host.run("/missilesilocore", "place 10 65 0", "inv");
        assertTrue(out.contains("[Steve] ⚠ Missile Silo Core must be placed on a valid Missile Silo structure!\n[Steve] === How to build a Missile Silo ===\n"
            + "[Steve] 1. Build a 3x3 platform of Iron Blocks on the ground.\n[Steve] 2. Place Iron Bars 2 blocks high on all 4 corners of the 3x3 platform.\n"
            + "[Steve] 3. Place the Missile Silo Core (Smoker) in the center on top of the Iron Blocks.\n[host] placing was refused"), out);
        assertTrue(out.contains("0: SMOKER x1 \"Missile Silo Core\""), out);
        assertEquals(Material.AIR, world.getBlockAt(10, 65, 0).getType());
        // With the bar in place it assembles.
        out = host.run("setblock 11 66 1 IRON_BARS", "place 10 65 0");
        assertTrue(out.contains("[Steve] ✅ Missile Silo Core assembled! Right-click with a Tactical Missile to load it."), out);
        assertEquals(Material.SMOKER, world.getBlockAt(10, 65, 0).getType());
    }

    @Test
    void aMissileLoadsOnlyIntoTheSilo() throws Exception {
        Host host = start();
        host.run(structure());
        host.run("/missilesilocore", "place 10 65 0", "/missile", "/missile");
        // Used in the air or on the ground it is refused and kept.
        String out = host.run("right", "right 3 63 3");
        assertEquals(2, count(out, "[Steve] ⚠ You cannot launch a Tactical Missile by hand!\n[Steve] Right-click on an assembled Missile Silo to load and launch it."), out);
        assertEquals(2, Bukkit.getPlayer("Steve").getInventory().getItem(0).getAmount());
        // An empty hand loads nothing; the missile loads one, and the marker stand shows above the core.
        out = host.run("hold 1", "right 10 65 0", "hold 0", "right 10 65 0", "entities");
        assertTrue(out.contains("[Steve] ⚠ Missile Silo Core assembled! Right-click with a Tactical Missile to load it."), out);
        assertTrue(out.contains("[Steve] 🚀 Tactical Missile loaded into Silo! Right-click Silo Core to access control panel."), out);
        assertFalse(out.contains("by hand"), out);
        assertTrue(out.contains("ARMOR_STAND 10.50 65.90 0.50 \"Tactical Missile\""), out);
        assertEquals(1, Bukkit.getPlayer("Steve").getInventory().getItem(0).getAmount());
        // Loaded, a right-click opens the controls and takes no second missile.
        out = host.run("right 10 65 0");
        assertTrue(out.contains("[Steve screen] opened \"Missile Silo Controls\""), out);
        assertEquals(1, Bukkit.getPlayer("Steve").getInventory().getItem(0).getAmount());
    }

    @Test
    void theControlsSetTntAndTargetAndEject() throws Exception {
        Host host = loaded(0);
        String out = host.run("right 10 65 0", "click 10");
        assertTrue(out.contains("[Steve] You don't have any TNT in your inventory!"), out);
        // Left adds one, shift-left as much as fits (64), right takes 16 back, shift-right all.
        out = host.run("give TNT 70", "click 10", "inv");
        assertTrue(out.contains("Current Load: 1 TNT, Explosive Power: 2.6 / 20.0"), out);
        out = host.run("click 10 shift", "inv");
        assertTrue(out.contains("Current Load: 64 TNT, Explosive Power: 20.0 / 20.0"), out);
        assertEquals(6, tnt());
        out = host.run("click 10 right", "inv");
        assertTrue(out.contains("Current Load: 48 TNT"), out);
        assertEquals(22, tnt());
        out = host.run("click 10 shiftright", "inv");
        assertTrue(out.contains("Current Load: 0 TNT, Explosive Power: 2.0 / 20.0"), out);
        assertEquals(70, tnt());
        // No target: launch is refused and the screen stays open.
        out = host.run("click 16");
        assertTrue(out.contains("[Steve] ⚠ Cannot launch missile: Target coordinates are not set!"), out);
        assertFalse(out.contains("closed"), out);
        // The target locks on the block looked at; looking at the sky finds none.
        out = host.run("look 0 45", "click 12", "inv");
        assertTrue(out.contains("[Steve] 🎯 Missile target locked to X: 10 Y: 63 Z: 6"), out);
        assertTrue(out.contains("Target Coordinates:, X: 10 Y: 63 Z: 6"), out);
        out = host.run("look 0 -90", "click 12");
        assertTrue(out.contains("[Steve] No block in line of sight to lock target!"), out);
        // Typed in chat: wrong entries are refused and the prompt stays; "X Z" takes the ground's height, "X Y Z" the Y given.
        out = host.run("click 12 right", "chat hello", "chat NaN 5", "chat 100 -250");
        assertTrue(out.contains("[Steve] 🎯 Type target coordinates in chat!"), out);
        assertTrue(out.contains("[Steve] ⚠ Invalid format! Type coordinates as 'X Z' or 'X Y Z' (e.g. '500 -1200'), or type 'cancel'."), out);
        assertTrue(out.contains("[Steve] ⚠ Invalid coordinates! Format: X Z (e.g. '100 -250') or X Y Z (e.g. '100 64 -250'). Type 'cancel' to stop."), out);
        assertTrue(out.contains("[Steve] 🎯 Target coordinates locked to X: 100 Y: 63 Z: -250!\n[Steve screen] opened \"Missile Silo Controls\""), out);
        assertFalse(out.contains("<Steve>"), out);
        out = host.run("click 12 right", "chat 100 70 -250", "click 12 right", "chat cancel", "chat hi", "inv");
        assertTrue(out.contains("[Steve] 🎯 Target coordinates locked to X: 100 Y: 70 Z: -250!"), out);
        assertTrue(out.contains("[Steve] Coordinate entry cancelled.\n"), out);
        assertTrue(out.contains("<Steve> hi"), out);
        // Eject gives the missile and the TNT back and empties the silo.
        out = host.run("right 10 65 0", "click 10 shift", "click 22", "inv", "hold 1", "right 10 65 0");
        assertTrue(out.contains("[Steve] Ejected Tactical Missile & TNT from Silo."), out);
        assertTrue(out.contains("FIREWORK_ROCKET x1 \"Tactical Missile\""), out);
        assertEquals(70, tnt());
        assertNull(stand("Tactical Missile"));
        assertTrue(out.contains("[Steve] ⚠ Missile Silo Core assembled! Right-click with a Tactical Missile to load it."), out);
    }

    @Test
    void eachScreenDrivesItsOwnSiloWhenTwoStandClose() throws Exception {
        Host host = loaded(0);
        // A second loaded silo six blocks east; Steve stands between them looking at the sky, not at a core.
        for (int x = 15; x <= 17; x++) for (int z = -1; z <= 1; z++) host.run("setblock " + x + " 64 " + z + " IRON_BLOCK");
        for (int x = 15; x <= 17; x += 2) for (int z = -1; z <= 1; z += 2) host.run("setblock " + x + " 65 " + z + " IRON_BARS", "setblock " + x + " 66 " + z + " IRON_BARS");
        host.run("tp 13.5 64 4.5", "/missilesilocore", "place 16 65 0", "/missile", "right 16 65 0", "give TNT 10", "look 0 -90");
        // A TNT added from each screen, the second after the chat target has reopened it, lands in that screen's silo.
        host.run("right 10 65 0", "click 10", "close", "right 16 65 0", "click 12 right", "chat 100 0", "click 10", "close");
        String out = host.run("right 10 65 0", "inv", "close");
        assertTrue(out.contains("Current Load: 1 TNT") && out.contains("Target Coordinates:, Not Set (Required)"), out);
        out = host.run("right 16 65 0", "inv", "close");
        assertTrue(out.contains("Current Load: 1 TNT") && out.contains("Target Coordinates:, X: 100 Y: 63 Z: 0"), out);
    }

    @Test
    void theLaunchedMissileFliesToTheTargetAndExplodesWithTheTntsPower() throws Exception {
        Host host = loaded(20);
        // 20 TNT give power 13.3: the rocket rises over the silo, comes down at 100 63 0, and two satellite blasts of half power follow.
        host.run("right 10 65 0", "click 12 right", "chat 100 0", "click 16", "wait 4");
        assertNull(stand("§c§lTactical Missile"));
        Location rising = stand("🚀").getLocation();
        assertEquals(10.5, rising.getX());
        host.run("wait 4");
        assertTrue(stand("🚀").getLocation().getY() > rising.getY());
        host.run("wait 30");
        assertEquals(100.5, stand("🚀").getLocation().getX());
        String out = host.run("wait 30");
        assertNull(stand("🚀"));
        assertTrue(out.contains("[world] explosion at 100.5 64.0 0.5 power 13.3"), out);
        assertEquals(2, count(out, "power 6.6"), out);
        assertTrue(out.contains("[Steve] 💥 Tactical Missile detonated at X: 100 Y: 64 Z: 0 with explosive yield 13.3!"), out);
        // The silo is empty again; without TNT the next one blasts with power 2 alone.
        out = host.run("right 10 65 0", "/missile", "right 10 65 0", "right 10 65 0", "click 12 right", "chat -100 0", "click 16", "wait 70");
        assertTrue(out.contains("[Steve] ⚠ Missile Silo Core assembled! Right-click with a Tactical Missile to load it."), out);
        assertEquals(1, count(out, "[world] explosion"), out);
        assertTrue(out.contains("[world] explosion at -99.5 64.0 0.5 power 2.0"), out);
    }

    @Test
    void breakingALoadedCoreDropsTheMissileAndTnt() throws Exception {
        Host host = loaded(20);
        String out = host.run("break 10 65 0");
        assertTrue(out.contains("[world] dropped FIREWORK_ROCKET x1 at 10.0 65.0 0.0\n[world] dropped TNT x20 at 10.0 65.0 0.0"), out);
        assertNull(stand("Tactical Missile"));
        // An unloaded core drops nothing.
        out = host.run("/missilesilocore", "place 10 65 0", "right 10 65 0", "break 10 65 0");
        assertTrue(out.contains("Missile Silo Core assembled!"), out);
        assertFalse(out.contains("dropped"), out);
    }
}
