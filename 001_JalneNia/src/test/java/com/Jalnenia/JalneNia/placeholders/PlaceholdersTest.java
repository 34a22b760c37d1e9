package com.Jalnenia.JalneNia.placeholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/**
 * With PlaceholderAPI the ten %jalnenia_...% placeholders give the player's counts and a statistics
 * condition reads them; without it 001 says so and still runs.
 */
class PlaceholdersTest {
    @TempDir
    Path dir;

    @Test
    void placeholdersGiveTheCountsWithPlaceholderApiAndThePluginRunsWithoutIt() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/JalneNia"));
        Files.writeString(data.resolve("config.yml"), "language: en_US\nstatistics_commands:\n"
                + "  entity_hit: { condition: '%jalnenia_entity_hits% > 10', command: 'gun give papi_{target}' }\n");
        // Key i is stored with value i + 1, so the expected "1 2 3 ... 10" depends on this order;
        // reordering the keys changes the expected text.
        String[] keys = {"player_headshot_hits", "entity_headshot_hits", "player_headshot_kills", "entity_headshot_kills",
            "player_kills", "entity_kills", "grenade_player_kills", "grenade_entity_kills", "player_hits", "entity_hits"};
        // Steve's offline UUID.
        StringBuilder stats = new StringBuilder("players:\n  5627dd98-e6be-3c21-b8a8-e92344183641:\n");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < keys.length; i++) {
            // Produces lines four spaces deep under the UUID, e.g. "    player_headshot_hits: 1".
            stats.append("    ").append(keys[i]).append(": ").append(i + 1).append('\n');
            // Every placeholder is followed by a space, which gives the single spaces between the
            // expected numbers and before the two extra placeholders.
            text.append('%').append("jalnenia_").append(keys[i]).append("% ");
        }
        // Written before the start, so the counts are loaded when the plugin enables.
        Files.writeString(data.resolve("statistics.yml"), stats);

        Host host = Host.capturing(dir.toFile());
        host.standIn("PlaceholderAPI");
        host.load(new File("target/classes"));
        host.start();
        // One tick lets the registration line reach the captured output.
        String out = host.run("wait 1");
        assertTrue(out.contains("[INFO] [JalneNia] Registered PlaceholderAPI placeholders"), out);
        assertEquals("1 2 3 4 5 6 7 8 9 10 %jalnenia_unknown% %other_kills%",
                PlaceholderAPI.setPlaceholders(Bukkit.getPlayer("Steve"), text + "%jalnenia_unknown% %other_kills%"));
        // The hit makes entity_hits 11, so the condition holds.
        out = host.run("/gun give ak74", "hold 0", "spawn ZOMBIE 0.5 64 5", "look 0 0", "right", "wait 20", "stop");
        // entity_hits was 10 from the file; the hit makes it 11, so "11 > 10" holds and the
        // console's command comes back as an unknown gun.
        assertTrue(out.contains("[CONSOLE] Unknown gun: papi_ZOMBIE"), out);

        Host without = Host.capturing(dir.toFile());
        without.load(new File("target/classes"));
        without.start();
        out = without.run("/gun give ak74", "hold 0", "spawn ZOMBIE 0.5 64 5", "look 0 0", "right", "wait 20", "stop");
        assertTrue(out.contains("PlaceholderAPI is not installed; placeholders are unavailable"), out);
        assertTrue(out.contains("Zombie died") && out.contains("JalneNia disabled"), out);
        // No papi_ output shows the condition did not pass while PlaceholderAPI is absent.
        assertFalse(out.contains("papi_"), out);
    }
}
