package com.Jalnenia.JalneNia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/**
 * Bullet hits and kills on a zombie and on a player, and a grenade kill of each, are counted, kept in
 * statistics.yml across a restart, and run their statistics_commands as the console only when the
 * condition holds.
 */
class StatisticsJobsTest {
    @TempDir
    Path dir;

    @Test
    void hitsAndKillsAreCountedKeptAndRunTheirCommandsWhenTheConditionHolds() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/JalneNia"));
        // The console runs "gun give <text>", and /gun answers "Unknown gun: <text>" with the
        // placeholders filled in.
        Files.writeString(data.resolve("config.yml"), String.join("\n",
                "language: en_US",
                "statistics_commands:",
                "  entity_hit: 'gun give hit_{shooter}_{target}'",
                "  entity_headshot_hit: { condition: '{shooter} != Steve', command: 'gun give never1' }",
                "  entity_kill: { condition: '3 > 5', command: 'gun give never2' }",
                "  entity_headshot_kill: { condition: '2 <= 2', command: 'gun give headkill_{target}' }",
                "  player_hit: { condition: 'false', command: 'gun give never3' }",
                "  player_kill: { condition: '{target} == Alex', command: ['gun give kill_{shooter}', 'gun give uuid_{target_uuid}'] }",
                "  grenade_player_kill: { condition: '1 >= 1', command: 'gun give gpk_{target}' }",
                "  grenade_entity_kill: { condition: '0 < 1', command: 'gun give gek_{target}' }",
                ""));
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        // Steve stands off the spawn, so Alex coming back there after a death is out of the line of fire.
        // He aims low at Alex for a body hit, then levels his view for a head hit.
        String out = host.run("/gun give ak74", "/gun grenade high_explosive 1", "hold 0", "tp 3.5 64 0.5",
                "spawn ZOMBIE 3.5 64 5", "look 0 0", "right", "wait 20",
                "join Alex", "as Alex tp 3.5 64 5", "look 0 8", "right", "look 0 0", "wait 20");
        String alex = Bukkit.getPlayer("Alex").getUniqueId().toString();
        String steve = Bukkit.getPlayer("Steve").getUniqueId().toString();
        // The grenade lands by the zombie and Alex; Steve walks off before it goes off.
        out += host.run("hold 1", "tp 0.5 64 0.5", "spawn ZOMBIE 0.5 64 4", "as Alex tp 1.5 64 4", "look 0 45", "left",
                "tp 0.5 64 -20", "wait 120", "stop");
        assertTrue(out.contains("Zombie died") && out.contains("[Alex] You died"), out);
        for (String ran : new String[] {"hit_Steve_ZOMBIE", "headkill_ZOMBIE", "kill_Steve", "uuid_" + alex, "gpk_Alex", "gek_ZOMBIE"}) {
            assertTrue(out.contains("[CONSOLE] Unknown gun: " + ran), ran + "\n" + out);
        }
        assertFalse(out.contains("Unknown gun: never"), out);

        // A restart loads the counts; the stop after it writes them out again from what was loaded.
        Host again = Host.capturing(dir.toFile());
        again.load(new File("target/classes"));
        again.start();
        String restarted = again.run("stop");
        assertTrue(restarted.contains("Loaded statistics for 1 players"), restarted);
        YamlConfiguration stats = YamlConfiguration.loadConfiguration(data.resolve("statistics.yml").toFile());
        String[] keys = {"entity_hits", "entity_headshot_hits", "entity_kills", "entity_headshot_kills", "player_hits",
            "player_headshot_hits", "player_kills", "player_headshot_kills", "grenade_entity_kills", "grenade_player_kills"};
        int[] counts = {2, 2, 1, 1, 2, 1, 1, 1, 1, 1};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(counts[i], stats.getInt("players." + steve + "." + keys[i]), keys[i]);
        }
    }
}
