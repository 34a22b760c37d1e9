/*
 * Drives the plugin's commands through a capturing host that boots the built classes in a
 * temporary directory, then asserts on the text each command prints and on the files it writes.
 * Every test starts its own host, so no setting or inventory carries from one test to the next.
 * Each host.run call runs its steps in order and returns the output captured during them, which
 * the assertions search.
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

/** The gun, ammo, item and admin commands, typed by a player or at the console, and their tab completion. */
class GunCommandsTest {
    /**
     * JUnit gives each test a fresh empty directory, so the config.yml checked later starts from
     * the plugin's defaults every time.
     */
    @TempDir
    Path dir;

    /**
     * Loads the compiled plugin from target/classes before start, so the built project must exist
     * before these tests run.
     */
    private Host start() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        return host;
    }

    @Test
    void gunsAmmoAndItemsAreGivenListedAndDescribed() throws Exception {
        Host host = start();
        // Deop removes operator rights, so only the later perm step lets the second /gun ak47
        // through; /ammo 7.62MM then shows that the ammo name is matched without regard to case.
        String out = host.run("deop", "/gun ak47", "/ammo ak47", "/medkit", "perm jalnenia.gun.ak47", "/gun ak47", "/ammo 7.62MM",
                "/ammo nothing", "/gun nothing", "inv");
        assertTrue(out.contains("You do not have permission to obtain this gun (ak47)!"), out);
        assertTrue(out.contains("You do not have permission to obtain ammo for this gun (ak47)!"), out);
        assertTrue(out.contains("[Steve] You do not have permission to execute this command."), out);
        assertTrue(out.contains("Given AK-47") && out.contains("Given ammo: 7.62mm"), out);
        assertTrue(out.contains("Gun or ammo type not found.") && out.contains("Gun not found."), out);
        // The gun takes slot 0, so the ammo stack given afterwards lands in slot 1.
        assertTrue(out.contains("1: GOLD_NUGGET x64 \"7.62mm\" data={jalnenia:ammo_type=7.62mm}"), out);

        out = host.run("/gun list", "/guns", "/gun info awm", "/guninfo m24", "/ammo list");
        // Split with limit -1 keeps a trailing empty piece, so three pieces mean exactly two
        // matches: one listing from /gun list and one from /guns.
        assertTrue(out.split("- hk416 \\(HK416\\)", -1).length == 3, out);
        assertTrue(out.contains("Gun Specifications: AWM (awm)") && out.contains("Max Range: 250.0 blocks"), out);
        assertTrue(out.contains("Gun Specifications: M24 (m24)"), out);
        assertTrue(out.contains("- 12gauge (RED_DYE)") && out.contains("- .338 (PRISMARINE_SHARD)"), out);

        out = host.run("op", "/medkit", "/adrenaline", "/biplane", "/fighter", "/motorcycle", "/bomber", "/aagun", "/missilesilocore",
                "/missile", "/gun jet", "inv");
        for (String given : new String[] {"Tactical Medkit", "Adrenaline Syringe", "Redwood Biplane", "Iron Fighter Jet", "Iron Motorcycle",
                "Heavy Bomber", "Anti-Aircraft Gun", "Missile Silo Core", "Tactical Missile"}) {
            assertTrue(out.contains("Given " + given + "!"), given + "\n" + out);
        }
        // The two matches come from /fighter and from /gun jet, so both commands hand out the same
        // vehicle.
        assertTrue(out.split("Given Iron Fighter Jet!", -1).length == 3, out);
    }

    @Test
    void adminCommandsServePlayerAndConsole() throws Exception {
        Host host = start();
        // The console giveall without a name prints usage, and an unknown name prints "not found";
        // a player's /giveall fills their own inventory.
        String out = host.run("console giveall", "console giveall Nobody", "join Alex", "console giveall Alex", "/giveall", "as Alex inv");
        assertTrue(out.contains("[CONSOLE] Usage: /giveall [player]") && out.contains("[CONSOLE] Player not found: Nobody"), out);
        assertTrue(out.contains("[CONSOLE] Given 12 guns and 8 ammo stacks to Alex's inventory."), out);
        assertTrue(out.contains("[Alex] You were given 12 guns and 8 ammo stacks."), out);
        assertTrue(out.contains("[Steve] Given 12 guns and 8 ammo stacks to your inventory."), out);
        assertTrue(out.contains("PRISMARINE_SHARD x64 \".338\""), out);

        // The console reaches the settings, the update check, the telemetry and the pack link.
        out = host.run("console gunsettings list", "console gunsettings set settings.pvpOnly true", "console updatecheck",
                "console telemetry", "console resourcepack", "/pack", "console gun list");
        assertTrue(out.contains("[CONSOLE] settings.friendlyFire: true") && out.contains("[CONSOLE] vehicles.despawnWhenUnused: 0"), out);
        assertTrue(out.contains("[CONSOLE] Setting settings.pvpOnly has been set to true and saved!"), out);
        // The set command writes through to config.yml under the temporary server directory, not
        // only to memory.
        assertTrue(Files.readString(dir.resolve("plugins/JalneNia/config.yml")).contains("pvpOnly: true"));
        assertTrue(out.contains("[CONSOLE] --- JalneNia Updates ---") && out.contains("[CONSOLE] --- Telemetry ---"), out);
        assertTrue(out.contains("[CONSOLE] [JalneNia] RedsGuns resource pack: http://packs.example/pack.zip"), out);
        assertTrue(out.contains("[Steve] [JalneNia] RedsGuns resource pack: Click here to download pack.zip"), out);
        assertTrue(out.contains("[CONSOLE] Only players can execute these gun commands."), out);

        // A gun added under an id with capitals is found after a reload, by any case.
        out = host.run("/gunsettings set guns.MyGun.damage 5", "/gun MyGun", "console gunreload", "/gun MyGun", "right", "/guninfo mygun",
                "/gunsettings set guns.MyGun.damage 9", "/gun reload", "/gunsettings reload", "/guninfo MYGUN", "/gunsettings frob");
        assertTrue(out.contains("Gun not found.") && out.contains("[CONSOLE] JalneNia configuration successfully reloaded!"), out);
        // After the reload the gun fires once, so the action bar shows one round spent from its
        // 30.
        assertTrue(out.contains("[Steve] Given Gun") && out.contains("Ammo: 29 / 30"), out);
        assertTrue(out.contains("Gun Specifications: Gun (MyGun)") && out.contains("Damage: 5.0") && out.contains("Damage: 9.0"), out);
        // Two matches, one from /gun reload and one from /gunsettings reload.
        assertTrue(out.split("JalneNia configuration and recipes successfully reloaded!", -1).length == 3, out);
        assertTrue(out.contains("Usage: /gunsettings [list | set <path> <value> | reload]"), out);
        // The reload reports 13 guns, one more than the 12 that giveall handed out before MyGun
        // was added.
        assertTrue(out.contains("Loaded 13 guns."), out);
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        Host host = start();
        // The final deop makes the last completion run without operator rights, so its result has
        // to appear at the very end of the output.
        String out = host.run("tab /gun a", "tab /gun info m2", "tab /guninfo g", "tab /ammo 7", "tab /grenade f",
                "tab /gunsettings set settings.p", "tab /gunsettings set settings.pvpOnly f", "deop", "tab /gun a");
        assertTrue(out.contains("[Steve tab] [aagun, ak47, awm]"), out);
        // The order of the two matches is not fixed, so either order passes.
        assertTrue(out.contains("[Steve tab] [m249, m24]") || out.contains("[Steve tab] [m24, m249]"), out);
        assertTrue(out.contains("[Steve tab] [glock19]"), out);
        assertTrue(out.contains("7.62x54") && out.contains("7.62x51") && out.contains("7.62mm"), out);
        assertTrue(out.contains("[Steve tab] [frag, flash]") && out.contains("[Steve tab] [settings.pvpOnly]"), out);
        assertTrue(out.contains("[Steve tab] [false]"), out);
        // Without operator rights, /gun a offers nothing.
        assertTrue(out.trim().endsWith("[Steve tab] []"), out);
        assertFalse(out.contains("Exception"), out);
    }
}
