package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Grenades thrown with a right click, the medkit and the adrenaline syringe. */
class GrenadeAndGearTest {
    @TempDir
    Path dir;

    private Host start() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        return host;
    }

    @Test
    void fragFlashAndSmokeActWhereTheyLand() throws Exception {
        Host host = start();
        // The frag hits a zombie 6 blocks ahead: 16 falling off over 6 blocks, and glass within 5 breaks.
        String out = host.run("/grenade nonsense", "/grenade frag 3", "spawn ZOMBIE 0.5 64 6.5", "setblock 2 65 6 GLASS",
                "right", "wait 10", "entities", "inv");
        assertTrue(out.contains("Unknown grenade type. Choose: frag, flash, smoke"), out);
        assertTrue(out.contains("[world] GLASS at 2 65 6 broken"), out);
        assertTrue(out.contains("ZOMBIE 0.50 64.00 6.50 health=7.96/20.0"), out);
        assertTrue(out.contains("0: CLAY_BALL x2 \"M67 Frag Grenade\""), out);

        out = host.run("/grenade flash", "hold 1", "right", "wait 10", "entities");
        assertTrue(out.contains("health=7.96/20.0 effects=[BLINDNESS:1:") && out.contains("SLOW:3:") && out.contains("WEAKNESS:1:"), out);

        // The smoke puffs 12 times every 5 ticks where it lands: 24 in the 10 ticks between the two counts.
        out = host.run("/grenade smoke", "look 0 60", "right", "wait 10", "particles", "wait 8", "particles");
        assertTrue(out.contains("CAMPFIRE_COSY_SMOKE="), out);
        assertTrue(out.trim().endsWith("[world] particles {CAMPFIRE_COSY_SMOKE=24}"), out);
    }

    @Test
    void theMedkitHealsAndCleansesAndTheSyringeBoosts() throws Exception {
        Host host = start();
        String out = host.run("/medkit", "/adrenaline", "/grenade flash", "right", "inv");
        assertTrue(out.contains("You are already at full health and have no negative status conditions!"), out);
        assertTrue(out.contains("0: GLISTERING_MELON_SLICE x1"), out);

        // Blinded and slowed by an own flashbang, then hurt: the medkit heals 10 and clears both; weakness stays.
        out = host.run("hold 2", "look 0 90", "right", "wait 5", "damage Steve 15", "hold 0", "right", "entities", "inv");
        assertTrue(out.contains("Used Tactical Medkit!"), out);
        assertTrue(out.contains("health=15.00/20.0 effects=[WEAKNESS:1:"), out);
        assertFalse(out.contains("GLISTERING_MELON_SLICE"), out);

        out = host.run("hold 1", "right", "entities", "inv");
        assertTrue(out.contains("Injected Adrenaline Syringe!"), out);
        assertTrue(out.contains("health=19.00/20.0") && out.contains("SPEED:1:") && out.contains("DAMAGE_RESISTANCE:0:")
                && out.contains("REGENERATION:0:"), out);
        assertFalse(out.contains("END_ROD"), out);
    }
}
