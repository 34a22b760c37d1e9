/*
 * Drives the biplane, motorcycle, fighter and bomber through scripted input: the item is
 * right-clicked onto a block to deploy, then the vehicle is boarded, the swap key toggles the
 * engine, pitch steers, left-click fires, held items load ammunition, damage wears the hull, and
 * sneaking or quitting packs it up. A vehicle appears as an armor stand core plus block displays,
 * so the helpers find the core as the first armor stand, count entities by type and look for item
 * types in a player's inventory. start fills the host and world fields that every helper reads, so
 * it must run first in each test.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The biplane, fighter, motorcycle and bomber: deploy, board, engine, drive, weapons, hull, pack-up and chunks. */
class VehiclesTest {
    @TempDir
    Path dir;

    private Host host;
    private World world;

    private Host start() throws Exception {
        host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        world = Bukkit.getWorlds().get(0);
        return host;
    }

    /**
     * Returns the first armor stand in the world, or null when none exists, as while its chunk is
     * unloaded.
     */
    private ArmorStand core() {
        return (ArmorStand) world.getEntities().stream().filter(e -> e instanceof ArmorStand).findFirst().orElse(null);
    }

    private long count(Class<? extends Entity> type) {
        return world.getEntities().stream().filter(type::isInstance).count();
    }

    private static boolean has(Player p, Material m) {
        return java.util.Arrays.stream(p.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == m);
    }

    /**
     * Casts to the Host's entity class to get the numeric id that the interact and damage commands
     * take.
     */
    private static String id(Entity e) {
        return String.valueOf(((standin.HostEntity) e).getEntityId());
    }

    private LivingEntity zombie() {
        return (LivingEntity) world.getEntities().stream().filter(e -> e.getType().name().equals("ZOMBIE")).findFirst().orElse(null);
    }

    @Test
    void biplaneDeploysFliesFiresLandsAndIsDismantled() throws Exception {
        start();
        String out = host.run("/biplane", "look 0 0", "right 0 63 3", "spawn ZOMBIE 2.5 64 12");
        out += host.run("interact " + id(core()));
        assertTrue(out.contains("[Steve] [Biplane] Redwood Biplane deployed! Right-click to board."), out);
        assertTrue(out.contains("[Steve] [Biplane] Boarded Redwood Biplane!"), out);
        // The deployed biplane body consists of 25 block displays, and the boat item is used up by
        // deploying.
        assertEquals(25, count(BlockDisplay.class));
        assertFalse(has(Bukkit.getPlayer("Steve"), Material.MANGROVE_BOAT));

        // The swap key starts the engine; the left gun hits the zombie ahead of the left wing.
        out = host.run("swap", "left", "look 0 -30", "wait 6");
        assertTrue(out.contains("[Steve] [Biplane] Engine Started!"), out);
        // One hit from the left gun takes the zombie from 20 to 14 health.
        assertEquals(14.0, zombie().getHealth(), 1e-9);
        // The action bar shows the first speed of 1.0 m/s and later 10.0 m/s while climbing.
        assertTrue(out.contains("Speed: 1.0 m/s") && out.contains("Speed: 10.0 m/s"), out);
        // Yaw 0 faces +z, so the plane has both climbed above 65 and moved forward past z 5.
        assertTrue(core().getLocation().getY() > 65 && core().getLocation().getZ() > 5, core().getLocation().toString());

        // Engine off: the speed falls, the plane glides down and lands without a crash.
        out = host.run("swap", "look 0 0", "wait 40");
        // With the engine off the speed decays, first shown as 9.6, down to 0.0 within the 40
        // ticks.
        assertTrue(out.contains("[Steve] [Biplane] Engine Stopped.") && out.contains("Speed: 9.6 m/s") && out.contains("Speed: 0.0 m/s"), out);
        assertFalse(out.contains("CRASH"), out);
        // A core below 64.6 means the plane came down onto the ground at y 64.
        assertTrue(core().getLocation().getY() < 64.6, core().getLocation().toString());

        // Off the seat, sneak + right-click packs it up and gives the item back.
        out = host.run("dismount", "wait 10", "sneak on", "right");
        assertTrue(out.contains("[Steve] [Biplane] Redwood Biplane dismantled."), out);
        assertEquals(0, count(ArmorStand.class) + count(BlockDisplay.class));
        // Packing up removes every armor stand and display and returns the boat item.
        assertTrue(has(Bukkit.getPlayer("Steve"), Material.MANGROVE_BOAT));
    }

    @Test
    void motorcycleKeepsToTheGroundHopsAndNeedsFuel() throws Exception {
        start();
        // The item is deployed at 0 63 3, and the later right-clicks lead to mounting and the
        // engine start shown below.
        String out = host.run("/motorcycle", "look 0 0", "right 0 63 3", "right", "right", "look 0 -40", "wait 14");
        assertTrue(out.contains("[Steve] [Motorcycle] Mounted Iron Motorcycle!") && out.contains("[Steve] [Motorcycle] Engine Started!"), out);
        // Speed tops out at 16.0 m/s; 16.8 never shows, even with the nose pitched 40 degrees up.
        assertTrue(out.contains("Speed: 16.0 m/s") && !out.contains("Speed: 16.8 m/s"), out);
        // Y stays exactly 64.0, so pitching up does not lift the motorcycle off the ground.
        assertEquals(64.0, core().getLocation().getY(), 1e-9);
        assertTrue(core().getLocation().getZ() > 10);

        host.run("left");
        // A left-click makes it hop 0.8 blocks.
        assertEquals(64.8, core().getLocation().getY(), 1e-9);

        // With the fuel system on, starting needs coal, and the running engine burns it.
        out = host.run("/gunsettings set vehicles.fuelSystem.enabled true", "swap", "swap");
        // Turning the fuel system on at runtime, the first swap stops the running engine and the
        // second is refused for lack of coal.
        assertTrue(out.contains("[Steve] [Motorcycle] Engine Stopped.") && out.contains("[Steve] You need COAL in your inventory to start the engine!"), out);
        out = host.run("give COAL 1", "swap", "wait 75");
        assertTrue(out.contains("[Steve] [Motorcycle] Engine Started!"), out);
        // One coal starts the engine, and 75 ticks of running burn it away.
        assertFalse(has(Bukkit.getPlayer("Steve"), Material.COAL));
    }

    @Test
    void fighterMissilesReloadWithGunpowderAndExplode() throws Exception {
        start();
        String out = host.run("/fighter", "look 0 0", "right 0 63 3", "right", "right", "left");
        assertTrue(out.contains("[Steve] [Fighter Jet] Engine Started!"), out);
        Arrow first = (Arrow) world.getEntities().stream().filter(e -> e instanceof Arrow).findFirst().get();
        // A missile leaves the jet at a speed of about 1.8 blocks per tick.
        assertEquals(1.8, first.getVelocity().length(), 0.05);

        // Gunpowder is refused while the engine runs; after swap stops it and 13 ticks pass, one
        // right-click refills to 6/6 using one gunpowder and the next finds the rack full.
        out = host.run("give GUNPOWDER 2", "hold 0", "right", "swap", "wait 13", "right", "right");
        assertTrue(out.contains("[Steve] [Fighter Jet] You must land and shut down the engine to replenish missiles!"), out);
        assertTrue(out.contains("[Steve] [Fighter Jet] Missiles replenished to 6/6!") && out.contains("[Steve] [Fighter Jet] Missiles are already full!"), out);
        // One of the two gunpowder is left in slot 0, showing the refill spent exactly one.
        assertEquals(1, Bukkit.getPlayer("Steve").getInventory().getItem(0).getAmount());

        // Climb, dive, fire all six at the ground and pull up: the blasts hurt the zombie beside the impact.
        out = host.run("hold 1", "swap", "look 0 -40", "wait 25", "look 0 45", "left", "left", "left", "left", "left", "left",
                "look 0 -45", "left");
        Arrow last = (Arrow) world.getEntities().stream().filter(e -> e instanceof Arrow && e != first).reduce((a, b) -> b).get();
        // Extrapolates the missile's straight path down to y 64: the multiplier is its height
        // above 64 over its downward speed, e.g. at y 70 with vy -2 it adds three velocity steps.
        org.bukkit.Location impact = last.getLocation().add(last.getVelocity().multiply((last.getLocation().getY() - 64) / -last.getVelocity().getY()));
        // Locale.ROOT keeps a dot as the decimal separator in the command, and the zombie is
        // placed 2 blocks east of the predicted impact.
        out += host.run(String.format(java.util.Locale.ROOT, "spawn ZOMBIE %.2f 64 %.2f", impact.getX() + 2, impact.getZ()), "wait 12");
        // The seventh left-click, after pulling up, finds the missiles used up.
        assertTrue(out.contains("[Steve] [Fighter Jet] OUT OF MISSILES! Land and click with Gunpowder to replenish."), out);
        assertTrue(out.contains("[world] Zombie died, killed by Steve"), out);
    }

    @Test
    void fighterMissileSparesItsOwnJetAndHitsAnotherHull() throws Exception {
        start();
        // The biplane is deployed at 4 63 5, beside the fighter at 0 63 3.
        host.run("/biplane", "look 0 0", "right 4 63 5", "/fighter", "right 0 63 3");
        // This builds a 5x5 stone wall at z 9 straight ahead of the jet.
        for (int x = -2; x <= 2; x++) for (int y = 64; y <= 68; y++) host.run("setblock " + x + " " + y + " 9 STONE");
        // Alex sits in the biplane beside the jet; Steve fires level into the wall ahead.
        String out = host.run("join Alex", "as Alex tp 4.5 64 5.5", "as Alex right", "right", "swap", "left", "wait 10");
        // The biplane beside the jet loses 4 hull points to the missile blast, from 150 to 146,
        // while the jet that fired it takes none.
        assertTrue(out.contains("[Alex] [Biplane] Hull damaged by MISSILE! Health: 146/150"), out);
        assertFalse(out.contains("[Steve] [Fighter Jet] Hull damaged"), out);
    }

    @Test
    void bomberLoadsDropsTntAndIsPackedUpWhenThePilotQuits() throws Exception {
        start();
        String out = host.run("/bomber", "look 0 0", "right 0 63 3", "give TNT 20", "right", "right");
        // Of the 20 TNT offered, 16 fill the bay; the second right-click reports it full and
        // leaves 4 in the stack.
        assertTrue(out.contains("[Steve] [Heavy Bomber] Loaded 16 TNT bomb(s)! Total Payload: 16/16 TNT"), out);
        assertTrue(out.contains("[Steve] [Heavy Bomber] TNT Bomb Bay is already full! (16/16 TNT)"), out);
        Player steve = Bukkit.getPlayer("Steve");
        assertEquals(4, steve.getInventory().getItem(0).getAmount());

        // From the air one left-click drops a bomb, and no explosion comes within the following 57
        // ticks.
        out = host.run("hold 1", "right", "right", "look 0 -30", "wait 10", "look 0 0", "left", "wait 57");
        assertTrue(out.contains("[Steve] [Heavy Bomber] Bomb dropped! Payload remaining: 15/16 TNT"), out);
        assertFalse(out.contains("[world] explosion"), out);
        // The explosion only shows on the next run, after the fall time checked above.
        out = host.run("wait 0");
        assertTrue(out.contains("[world] explosion at"), out);

        out = host.run("quit", "entities");
        // Quitting as pilot packs the bomber up: the 15 remaining bombs drop as TNT, all parts go,
        // and the dark oak boat returns to Steve.
        assertTrue(out.contains("[world] dropped TNT x15"), out);
        assertEquals(0, count(ArmorStand.class) + count(BlockDisplay.class));
        assertTrue(has(steve, Material.DARK_OAK_BOAT));
    }

    @Test
    void hullTakesAaHitsAndBreaksApart() throws Exception {
        start();
        // The AA gun is placed and right-clicked to take it over, while Alex waits beside the
        // biplane deployed at 0 63 20.
        host.run("/biplane", "look 0 0", "right 0 63 20", "/aagun", "place 3 64 0", "right 3 64 0",
                "join Alex", "as Alex tp 0.5 64 21.5");
        String out = host.run("as Alex right", "left", "wait 30");
        assertTrue(out.contains("[Alex] [Biplane] Boarded Redwood Biplane!"), out);
        // The hull health is matched with any number, since how many AA rounds hit is not fixed.
        assertTrue(out.matches("(?s).*\\[Alex\\] \\[Biplane\\] Hull damaged! \\[AA HIT\\] Health: \\d+/150.*"), out);

        Player alex = Bukkit.getPlayer("Alex");
        double before = alex.getHealth();
        // Damage of 150 to the core destroys the plane: Alex loses 10 health, is left without a
        // vehicle, and gets the boat item back.
        out = host.run("damage " + id(core()) + " 150");
        assertTrue(out.contains("[Alex] [Biplane] YOUR PLANE WAS SHOT DOWN AND DESTROYED!"), out);
        assertEquals(before - 10, alex.getHealth(), 1e-9);
        assertEquals(null, alex.getVehicle());
        assertEquals(0, count(ArmorStand.class) + count(BlockDisplay.class));
        assertTrue(has(alex, Material.MANGROVE_BOAT));
    }

    @Test
    void vehicleIsFoundAgainAfterItsChunkReloads() throws Exception {
        start();
        // The biplane is deployed on a stone block at y 66; its chunk is unloaded and the stone
        // removed, so after the reload the plane has to fall.
        host.run("/biplane", "setblock 0 66 3 STONE", "right 0 66 3", "chunk unload 0 3", "setblock 0 66 3 AIR", "wait 5");
        assertEquals(null, core());
        host.run("chunk load 0 3", "wait 25");
        // After the reload and 25 ticks the core has settled below 64.2, and all 25 displays exist
        // again.
        assertTrue(core().getLocation().getY() < 64.2, core().getLocation().toString());
        assertEquals(25, count(BlockDisplay.class));

        // Parked across a chunk border: the core's chunk loads first and the wing tips are rebuilt; the originals
        // loading later with their chunk are removed, so each part is shown once.
        host.run("/biplane", "right 13 63 20");
        // Repeating the unload and reload cycle checks that no duplicates pile up: 50 displays is
        // two biplanes of 25.
        for (int i = 0; i < 2; i++) {
            host.run("chunk unload 20 20", "chunk unload 13 20", "chunk load 13 20", "wait 2", "chunk load 20 20", "wait 2");
            assertEquals(50, count(BlockDisplay.class));
        }
    }
}
