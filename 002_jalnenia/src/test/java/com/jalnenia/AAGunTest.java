package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Pig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The AA gun: placed, mounted, firing homing missiles that explode, its seat, and dismantling. */
class AAGunTest {
    @TempDir
    Path dir;

    private static void assertAt(Entity e, double x, double y, double z) {
        Location l = e.getLocation();
        assertTrue(Math.abs(l.getX() - x) < 1e-6 && Math.abs(l.getY() - y) < 1e-6 && Math.abs(l.getZ() - z) < 1e-6, e + " at " + l);
    }

    private static Arrow arrow(World world) {
        return (Arrow) world.getEntities().stream().filter(e -> e instanceof Arrow).findFirst().orElse(null);
    }

    @Test
    void placedMountedFiresAtASecondPlayerAndIsDismantled() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        World world = Bukkit.getWorlds().get(0);

        String out = host.run("/aagun", "place 3 64 0", "right 3 64 0", "join Alex", "as Alex tp 3.5 64 -20");
        assertTrue(out.contains("[Steve] [AA Gun] Anti-Aircraft Gun deployed! Right-click to mount."), out);
        assertTrue(out.contains("[Steve] [AA Gun] Operating AA Gun! Left-click to fire tracking missiles."), out);
        Pig seat = (Pig) Bukkit.getPlayer("Steve").getVehicle();
        assertAt(seat, 3.5, 64.05, 0.5);
        String seatId = String.valueOf(((standin.HostEntity) seat).getEntityId());

        // Alex stands behind Steve: no lock; the missile flies straight at 1.6 a tick and explodes when its 80 ticks are up.
        out = host.run("look 0 0", "left");
        assertFalse(out.contains("TARGET LOCKED"), out);
        assertEquals(1.6, arrow(world).getVelocity().length(), 0.05);
        host.run("wait 76");
        assertTrue(arrow(world) != null);
        host.run("wait 3");
        assertEquals(null, arrow(world));

        // Leaving the seat puts it back on the furnace; the seat takes no damage.
        seat.teleport(new Location(world, 6, 64, 4));
        out = host.run("dismount", "wait 1", "damage " + seatId + " 5");
        assertAt(seat, 3.5, 64.05, 0.5);
        assertEquals(10.0, seat.getHealth());

        // Alex takes the gun and fires at Steve in front of it: the missile locks on, hits and explodes.
        out = host.run("tp 3.5 64 20", "as Alex tp 3.5 64 1", "as Alex interact " + seatId, "as Alex look 0 0", "as Alex left");
        assertTrue(out.contains("[Alex] [AA Gun] TARGET LOCKED: Steve!"), out);
        host.run("wait 20");
        assertEquals(null, arrow(world));
        double health = Bukkit.getPlayer("Steve").getHealth();
        assertTrue(health < 20.0 - 5.0, "Steve's health " + health);

        // Sneak-clicking with an empty hand dismantles it; so does breaking a second one.
        out = host.run("as Alex dismount", "sneak on", "hold 5", "right 3 64 0");
        assertTrue(out.contains("[world] dropped FURNACE x1 at 3.5 64.5 0.5"), out);
        assertTrue(out.contains("[Steve] [AA Gun] Anti-Aircraft Gun dismantled."), out);
        assertFalse(seat.isValid());
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 0).getType());
        out = host.run("sneak off", "/aagun", "hold 0", "place 5 64 0", "break 5 64 0");
        assertTrue(out.contains("[world] dropped FURNACE x1 at 5.5 64.5 0.5") && out.contains("Anti-Aircraft Gun dismantled."), out);
        for (Entity e : world.getEntities()) {
            if (e instanceof org.bukkit.entity.Item item) {
                assertTrue(item.getItemStack().getItemMeta().getDisplayName().contains("Anti-Aircraft Gun"));
            }
        }
    }
}
