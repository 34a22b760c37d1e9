/*
 * Checks that gun use feeds /stats with shots, hits, kills and deaths, that records outlive a stop
 * and a restart, and that a GunShootEvent cancelled by another listener stops both the shot and
 * its count. Each start builds a fresh Host over the same temp directory, so a second start after
 * stop reads back what the first one saved.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnenia.events.GunShootEvent;
import java.io.File;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The gun events feed /stats; records persist across a restart and are found for offline players. */
class StatsTest {
    @TempDir
    Path dir;

    private Host start() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        return host;
    }

    @Test
    void shotsHitsKillsAndDeathsAreCountedAndKept() throws Exception {
        Host host = start();
        // Two shots at a zombie 6 blocks ahead kill it; one shot goes wide.
        host.run("/gun ak47", "wait 20", "spawn ZOMBIE 0.5 64 6", "right", "wait 10", "look 90 0", "right", "wait 10",
                "look 0 0", "right", "wait 10");
        String stats = host.run("/stats");
        assertTrue(stats.contains("Kills: 1"), stats);
        assertTrue(stats.contains("Shots Fired: 3"), stats);
        // Accuracy is hits over shots fired: 2 hits in 3 shots gives 66.7%.
        assertTrue(stats.contains("Accuracy: 66.7%"), stats);

        // Thirty damage exceeds a player's 20 health, so Alex dies; he then quits, so /stats Alex
        // must find an offline player's record.
        host.run("join Alex", "damage Alex 30", "quit Alex");
        String alex = host.run("/stats Alex");
        assertTrue(alex.contains("Statistics for Alex") && alex.contains("Deaths: 1"), alex);
        assertTrue(host.run("/stats nobody").contains("Player nobody has never played on this server."));
        host.run("stop");

        // A new Host over the same directory has to load the saved record for the counts to
        // survive.
        String again = start().run("/stats");
        assertTrue(again.contains("Kills: 1") && again.contains("Shots Fired: 3"), again);
    }

    @Test
    void aShotgunKillOfAPlayerCountsOneKillAndOneHit() throws Exception {
        Host host = start();
        // All 8 pellets hit Alex 3 blocks ahead; he dies before the last ones land on his body.
        host.run("join Alex", "/gun remington870", "tp 0.5 64 -4", "as Alex tp 0.5 64 -1", "wait 20", "look 0 15");
        // One shotgun shot counts as one shot fired and one hit however many pellets strike, so
        // accuracy is 100.0%, and the kill is counted once.
        String out = host.run("right", "/stats");
        assertTrue(out.contains("[Alex] You died, killed by Steve."), out);
        assertTrue(out.contains("Kills: 1") && out.contains("K/D Ratio: 1.00"), out);
        assertTrue(out.contains("Shots Fired: 1") && out.contains("Accuracy: 100.0%"), out);
        out = host.run("/stats Alex");
        assertTrue(out.contains("Deaths: 1"), out);
    }

    @Test
    void aCancelledShotSpendsNoAmmoAndCountsNoShot() throws Exception {
        Host host = Host.capturing(dir.toFile());
        JavaPlugin plugin = host.load(new File("target/classes"));
        host.start();
        // A one-element array holds the count because the anonymous listener cannot assign a
        // captured local variable.
        int[] seen = {0};
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onShoot(GunShootEvent event) {
                seen[0]++;
                // Cancelling here must leave the magazine at 30 and Shots Fired at 0.
                event.setCancelled(true);
            }
        }, plugin);
        String out = host.run("/gun ak47", "wait 20", "right", "wait 10", "inv", "/stats");
        assertEquals(1, seen[0]);
        assertTrue(out.contains("jalnenia:ammo=30"), out);
        assertTrue(out.contains("Shots Fired: 0"), out);
    }
}
