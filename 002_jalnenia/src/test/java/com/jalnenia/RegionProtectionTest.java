/*
 * Checks that shooting, grenade use and hits on entities are refused inside protected areas read
 * from a region or claim file, and allowed elsewhere or for those exempt. Each test calls start,
 * which writes the given file under plugins/<name>/ in the temp directory and registers that
 * plugin name with the Host before the plugin classes are loaded and started, so the file already
 * exists when the rules are read. Commands run through host.run, and the returned text is checked
 * for chat lines, action-bar ammo counts and entity health.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Shooting, grenades and hits refused in WorldGuard regions denying PVP and in GriefPrevention claims. */
class RegionProtectionTest {
    @TempDir
    Path dir;

    /** Starts the plugin with the stand-in region plugin (if any) reading the given file from its data folder. */
    private Host start(String regionPlugin, String file, String text) throws Exception {
        // The capturing Host collects everything the commands print, so each run call returns it
        // as one string for the assertions.
        Host host = Host.capturing(dir.toFile());
        // A null plugin name skips the region setup entirely; otherwise the file is written and
        // the name registered before load, so the rules are in place when the plugin starts.
        if (regionPlugin != null) {
            Files.createDirectories(dir.resolve("plugins/" + regionPlugin));
            Files.writeString(dir.resolve("plugins/" + regionPlugin + "/" + file), text);
            host.standIn(regionPlugin);
        }
        host.load(new File("target/classes"));
        host.start();
        return host;
    }

    @Test
    void aWorldGuardRegionDenyingPvpRefusesShotsGrenadesAndHitsButNotABypassHolder() throws Exception {
        Host host = start("WorldGuard", "regions.yml", "regions:\n"
                + "  spawn: {min: {x: -10, y: 0, z: -10}, max: {x: 10, y: 255, z: 10}, flags: {pvp: deny}}\n"
                + "  arena: {min: {x: 15, y: 0, z: -10}, max: {x: 30, y: 255, z: 10}, flags: {pvp: allow}}\n");
        // After deop Steve is subject to the rules; the gun is in slot 0 and the grenades in slot
        // 1, and the inventory line shows the refused grenade was not spent, leaving both clay
        // balls.
        String out = host.run("/gun ak47", "/grenade frag 2", "deop", "right", "hold 1", "right", "inv");
        assertTrue(out.contains("[Steve] You cannot shoot in a safe zone!"), out);
        assertTrue(out.contains("[Steve] You cannot use grenades in a safe zone!"), out);
        assertTrue(out.contains("1: CLAY_BALL x2"), out);

        // From the arena (PVP allowed) the gun fires, but the zombie inside the safe zone is not hurt, by bullet or blast.
        out = host.run("tp 20 64 0", "spawn ZOMBIE 5 64 0", "look 90 0", "hold 0", "wait 20", "right", "wait 5",
                "tp 12 64 0", "hold 1", "wait 20", "right", "wait 20", "entities");
        // One round spent shows the shot from x 20, inside the arena where PVP is allowed, did
        // fire even though the zombie at x 5 lies within the spawn region's -10..10.
        assertTrue(out.contains("Ammo: 29 / 30"), out);
        assertTrue(out.contains("[Steve] You cannot shoot entities inside this safe zone!"), out);
        // The grenade is thrown from x 12, outside both regions, yet it lands in spawn, so its
        // effects are dropped.
        assertTrue(out.contains("[Steve] Your grenade detonated inside a safe zone. No effects applied."), out);
        // Full health of 20/20 proves neither the bullet nor the blast reached the zombie.
        assertTrue(out.contains("ZOMBIE 5.00 64.00 0.00 health=20.00/20.0"), out);

        // With jalnenia.bypass.regions Steve fires from inside spawn itself; yaw -90 turns him
        // toward +x, where the zombie stands.
        out = host.run("perm jalnenia.bypass.regions true", "tp 0 64 0", "look -90 0", "hold 0", "wait 20", "right", "wait 5", "entities");
        assertFalse(out.contains("safe zone"), out);
        // The zombie no longer at full health shows the shot landed.
        assertFalse(out.contains("ZOMBIE 5.00 64.00 0.00 health=20.00/20.0"), out);
    }

    @Test
    void aGriefPreventionClaimWherePvpRulesApplyRefusesEveryoneButABypassHolder() throws Exception {
        // With pvpRulesApply true the claim refuses these actions to everyone, even its owner
        // Steve.
        Host host = start("GriefPrevention", "claims.yml", "pvpRulesApply: true\n"
                + "claims:\n  home: {lesser: {x: -10, z: -10}, greater: {x: 10, z: 10}, owner: Steve}\n");
        String out = host.run("/gun ak47", "/grenade frag 1", "deop", "right", "hold 1", "right",
                "tp 20 64 0", "spawn ZOMBIE 5 64 0", "look 90 0", "hold 0", "wait 20", "right", "wait 5", "entities");
        assertTrue(out.contains("[Steve] You cannot shoot in a safe zone!"), out);
        assertTrue(out.contains("[Steve] You cannot use grenades in a safe zone!"), out);
        assertTrue(out.contains("[Steve] You cannot shoot entities inside this safe zone!"), out);
        assertTrue(out.contains("ZOMBIE 5.00 64.00 0.00 health=20.00/20.0"), out);

        // As an operator Steve is no longer refused inside the claim; ammo drops to 28 because the
        // earlier shot from x 20 had already spent one round.
        out = host.run("op", "tp 0 64 0", "wait 20", "right");
        assertTrue(out.contains("Ammo: 28 / 30"), out);
        assertFalse(out.contains("safe zone"), out);
    }

    @Test
    void withoutPvpRulesAClaimRefusesOnlyThoseNotTrustedToBuild() throws Exception {
        // With pvpRulesApply false only those without build trust are refused: Steve owns home,
        // while shop belongs to Alex, with Bob listed as a builder.
        Host host = start("GriefPrevention", "claims.yml", "pvpRulesApply: false\n"
                + "claims:\n  home: {lesser: {x: -10, z: -10}, greater: {x: 10, z: 10}, owner: Steve}\n"
                + "  shop: {lesser: {x: 50, z: -10}, greater: {x: 70, z: 10}, owner: Alex, builders: [Bob]}\n");
        String out = host.run("/gun ak47", "deop", "right", "tp 60 64 0", "wait 20", "right");
        assertTrue(out.contains("Ammo: 29 / 30"), out);
        // The output ending in the refusal shows that the first shot, at home, fired and the
        // second, inside shop, was refused.
        assertTrue(out.trim().endsWith("[Steve] You cannot shoot in a safe zone!"), out);

        // Bob is made an operator only to be given a gun; the bypass permission is then set false,
        // so his shot inside shop passes only because he is a listed builder.
        out = host.run("join Bob", "as Bob op", "as Bob /gun ak47", "as Bob perm jalnenia.bypass.regions false",
                "as Bob tp 60 64 0", "wait 20", "as Bob right");
        assertTrue(out.contains("[Bob actionbar] Ammo: 29 / 30"), out);
        assertFalse(out.contains("safe zone"), out);
    }

    @Test
    void withNeitherPluginNothingIsRefused() throws Exception {
        Host host = start(null, null, null);
        String out = host.run("/gun ak47", "/grenade frag 1", "deop", "spawn ZOMBIE 0.5 64 5.5", "wait 20", "right", "wait 5",
                "hold 1", "right", "wait 20", "entities");
        assertTrue(out.contains("Ammo: 29 / 30"), out);
        assertFalse(out.contains("safe zone"), out);
        // The zombie at 0.5 64 5.5 no longer at full health shows the hits landed with no region
        // plugin present.
        assertFalse(out.contains("ZOMBIE 0.50 64.00 5.50 health=20.00/20.0"), out);
    }
}
