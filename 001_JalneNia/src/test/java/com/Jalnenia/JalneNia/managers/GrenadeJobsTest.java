package com.Jalnenia.JalneNia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Grenades thrown by a player on the stand-in server: fuse and blast, T13, bounce, molotov fire, smoke, cooldown. */
class GrenadeJobsTest {
    @TempDir
    Path dir;
    Host host;

    @BeforeEach
    void start() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/JalneNia"));
        Files.writeString(data.resolve("config.yml"), "language: en_US\ngrenades:\n  high_explosive:\n    duration: 1.0\n");
        host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        host.run();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private static List<String> lines(String out, String key) {
        return out.lines().filter(l -> l.startsWith("[entity]") && l.contains(key)).toList();
    }

    @Test
    void highExplosiveGoesOffAfterItsFuseByDistanceAndThrowsWaitTheCooldown() {
        // A plain slime ball is no grenade; the command's item is.
        String out = host.run("gamemode creative", "give SLIME_BALL", "/gun grenade high_explosive 2", "left", "entities");
        assertTrue(lines(out, "SNOWBALL").isEmpty(), out);
        // Thrown at the feet, with zombies 2, 5 and 8 blocks off; a second throw at once is refused.
        out = host.run("spawn ZOMBIE 2.5 64 0.5", "spawn ZOMBIE 5.5 64 0.5", "spawn ZOMBIE 8.5 64 0.5", "hold 1", "look 0 90",
                "left", "left", "inv", "wait 10", "entities");
        assertTrue(out.contains("1: SLIME_BALL x1 \"HE Grenade\""), out);
        assertEquals(3, lines(out, "health=20.00").stream().filter(l -> l.contains("ZOMBIE")).count(), out);
        // 40 at the centre falling to 2 at 7 blocks: 29.1 kills, 12.9 leaves 7.14, nothing past the radius.
        out = host.run("wait 10", "entities");
        assertTrue(out.contains("[world] Zombie died"), out);
        assertEquals(1, lines(out, "ZOMBIE").stream().filter(l -> l.contains("health=7.14")).count(), out);
        assertEquals(1, lines(out, "ZOMBIE 8.50 64.00 0.50 health=20.00").size(), out);
        out = host.run("wait 30", "left", "inv");
        assertFalse(out.contains("SLIME_BALL x1 \"HE Grenade\""), out);
    }

    @Test
    void t13GoesOffOnItsFirstHitWhileASmokeGrenadeBouncesAndSmokes() {
        String out = host.run("gamemode creative", "/gun grenade t13 1", "/gun grenade smoke 1", "setblock 0 65 3 STONE",
                "spawn ZOMBIE 2.5 64 2.5", "left", "wait 3", "entities");
        assertTrue(lines(out, "SNOWBALL").isEmpty(), out);
        assertTrue(lines(out, "ZOMBIE").get(0).matches(".*health=1\\d\\.\\d\\d/.*"), out);
        // The smoke grenade comes back off the wall, lands and fills the air around with displays.
        out = host.run("wait 30", "hold 1", "look 0 0", "left", "wait 2", "entities");
        List<String> balls = lines(out, "SNOWBALL");
        assertEquals(1, balls.size(), out);
        assertTrue(Double.parseDouble(balls.get(0).split(" ")[5]) < 2.5, out);
        out = host.run("wait 30", "entities");
        assertTrue(lines(out, "ITEM_DISPLAY").size() > 100, out);
        assertTrue(lines(out, "ITEM_DISPLAY").stream().allMatch(l -> l.endsWith(" SNOW_BLOCK")), out);
    }

    @Test
    void molotovSetsPlayersInItsFlamesAlight() {
        String out = host.run("/gun grenade molotov 1", "look 0 90", "right", "wait 4", "entities", "wait 20", "entities");
        String steve = lines(out, "Steve").get(1);
        assertTrue(lines(out, "Steve").get(0).contains(" fire=") && steve.contains(" fire="), out);
        assertFalse(steve.contains("health=20.00"), out);
    }
}
