/*
 * Plays gun fights through a capturing host and checks the exact health, ammo, effects and
 * inventory that result. Most tests change gun or global settings with /gunsettings, followed by
 * /gunreload where a gun's own values change, before spawning targets at fixed spots and aiming
 * with look yaw and pitch. The health figures are traced from the configured damage, less
 * fall-off, times the multipliers named in each test. Wait steps count in ticks at 20 to the
 * second, so a reloadSpeed of 0.5 takes 10 ticks and the waits of 12 leave room for it.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnenia.events.GunKillEvent;
import java.io.File;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Guns in the player's hands: shooting, ammo modifiers, reloading, aiming and the item guards. */
class GunJobsTest {
    @TempDir
    Path dir;

    /**
     * Kept from host.load so tests can register listeners against the plugin and build modified
     * ammo with its own methods.
     */
    private JalneNia plugin;

    private Host start() throws Exception {
        Host host = Host.capturing(dir.toFile());
        plugin = (JalneNia) host.load(new File("target/classes"));
        host.start();
        return host;
    }

    /**
     * Counts the occurrences of part in text; the part is quoted so dots and brackets stay
     * literal, and limit -1 keeps trailing empty pieces, so "a-b-" split on "-" gives 3 pieces,
     * which means 2 matches.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void aShotSpendsAmmoBreaksGlassFallsOffHitsHeadsAndKills() throws Exception {
        Host host = start();
        // An array so the anonymous listener can bump the count from inside the lambda-like inner
        // class.
        int[] kills = {0};
        // Registered after start, so only kills from this test's shots are counted.
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onKill(GunKillEvent event) {
                kills[0]++;
            }
        }, plugin);
        // A head shot (x1.5) through a pane of glass at a zombie 10 blocks ahead, where 7 falls off to 6.7.
        String out = host.run("setblock 0 65 5 GLASS", "spawn ZOMBIE 0.5 64 10.5", "/gun hk416", "right", "entities");
        assertTrue(out.contains("[Steve actionbar] Ammo: 29 / 30"), out);
        assertTrue(out.contains("[world] GLASS at 0 65 5 broken"), out);
        // Health 9.92 means 10.08 damage, which is the 6.72 fallen-off damage times 1.5 for the
        // head, shown as 10.1 in the damage label.
        assertTrue(out.contains("ZOMBIE 0.50 64.00 10.50 health=9.92/20.0"), out);
        assertTrue(out.contains("\"-10.1 (Headshot)\""), out);
        // A second one kills it; the kill event fires once, and the body is gone after its 20-tick death.
        out = host.run("wait 2", "look 0 0", "right", "wait 20", "inv");
        assertTrue(out.contains("Zombie died, killed by Steve"), out);
        assertTrue(out.contains("jalnenia:ammo=28"), out);
        // Exactly one kill event, even though the body lingers through its 20-tick death
        // animation.
        assertEquals(1, kills[0]);
        // A body shot takes the fallen-off damage; without fall-off the full damage lands at any range.
        out = host.run("spawn ZOMBIE 0.5 64 10.5", "look 0 5", "right", "wait 2", "/gunsettings set settings.damageFalloffEnabled false",
                "spawn ZOMBIE 10.5 64 0.5", "look -90 5", "right", "entities");
        // 20 - 13.28 = 6.72, the body-shot damage at 10 blocks; with fall-off turned off, the
        // zombie at the same range loses the full 7.
        assertTrue(out.contains("ZOMBIE 0.50 64.00 10.50 health=13.28/20.0"), out);
        assertTrue(out.contains("ZOMBIE 10.50 64.00 0.50 health=13.00/20.0"), out);
    }

    @Test
    void pvpOnlySparesMobsAndFriendlyFireSparesTeamMates() throws Exception {
        Host host = start();
        host.run("join Alex", "as Alex tp 0.5 64 10.5", "spawn ZOMBIE 10.5 64 0.5", "/gun hk416", "/gunsettings set settings.pvpOnly true");
        // The first shot goes at the zombie and must do nothing under pvpOnly; the second, aimed
        // at the player, lands for 6.72.
        String out = host.run("look -90 5", "right", "wait 2", "look 0 5", "right", "entities");
        assertTrue(out.contains("ZOMBIE 10.50 64.00 0.50 health=20.00/20.0"), out);
        assertTrue(out.contains("health=13.28/20.0 Alex"), out);

        // Both players are on the same team, so the shot is refused with a message and their
        // health stays at 13.28.
        out = host.run("/gunsettings set settings.friendlyFire false", "team red Steve", "team red Alex", "look 0 5", "right", "entities");
        assertTrue(out.contains("Friendly fire is disabled!"), out);
        assertTrue(out.contains("health=13.28/20.0 Alex"), out);
        out = host.run("team blue Alex", "wait 2", "look 0 5", "right", "entities");
        // After the team change, the same shot takes another 6.72, from 13.28 to 6.56.
        assertTrue(out.contains("health=6.56/20.0 Alex"), out);
    }

    @Test
    void aShotgunFiresItsPelletsWithSpreadAndHoldsToItsFireRate() throws Exception {
        Host host = start();
        // Spread 0.15 keeps most of the 8 pellets on a zombie 6 blocks off; the second pull comes before the 0.83 s the fire rate asks.
        String out = host.run("spawn ZOMBIE 0.5 64 6.5", "/gun mosberg", "look 0 6", "right", "right", "entities");
        // The first shot leaves 5 rounds; the second right click comes in the same tick, within
        // the fire-rate gap, so no 4 / 6 appears.
        assertTrue(out.contains("Ammo: 5 / 6") && !out.contains("Ammo: 4 / 6"), out);
        // Each hit pellet leaves one damage label, which shows as an armour stand, so at least 5
        // stands means at least 5 of 8 pellets landed.
        assertTrue(count(out, "ARMOR_STAND") >= 5, out);
        // Without spread all 8 pellets hit a zombie 20 blocks off, 2.0 each.
        out = host.run("/gunsettings set guns.mosberg.spread 0", "/gunreload", "spawn ZOMBIE 20.5 64 0.5", "wait 17", "look -90 2", "right", "entities");
        assertTrue(out.contains("Ammo: 4 / 6"), out);
        assertEquals(8, count(out, "\"-2.0\""), out);
        // 20 - 3.84 = 16.16, so all 8 pellets land for 2.02 each, shown rounded as 2.0.
        assertTrue(out.contains("ZOMBIE 20.50 64.00 0.50 health=3.84/20.0"), out);
    }

    @Test
    void pelletsPassTheBodyOfATargetTheyKilled() throws Exception {
        Host host = start();
        // The first of 8 pellets kills the zombie in front (1 health left); the other 7 go on to the one behind.
        String front = host.run("spawn ZOMBIE 0.5 64 5.5").replaceAll("(?s).*id=(\\d+).*", "$1");
        String out = host.run("spawn ZOMBIE 0.5 64 10.5", "damage " + front + " 19", "wait 20",
                "/gunsettings set guns.mosberg.spread 0", "/gunreload", "/gun mosberg", "look 0 5", "right", "entities");
        // One label for the pellet that kills the front zombie and seven for the pellets that
        // carry on, so a dead target must not absorb the rest.
        assertEquals(1, count(out, "\"-2.8\""), out);
        assertEquals(7, count(out, "\"-2.5\""), out);
    }

    @Test
    void aReloadedModifierActsOnTheTarget() throws Exception {
        Host host = start();
        // Damage 2 without fall-off makes each hit exactly 2 before modifiers, and reloadSpeed 0.1
        // lets reloadWith's 3-tick wait cover the reload.
        host.run("/gunsettings set guns.hk416.damage 2", "/gunsettings set guns.hk416.reloadSpeed 0.1",
                "/gunsettings set settings.damageFalloffEnabled false", "/gunreload",
                "spawn ZOMBIE 0.5 64 10.5", "/gun hk416", "look 0 5", "right", "wait 2");

        String out = reloadWith(host, "FLAMING", "look 0 5");
        assertTrue(out.contains("Reloaded! (Incendiary)") && out.contains("Ammo: 29 / 30 (Incendiary)"), out);
        // Regex with (?s) so the dot crosses line breaks; any fire tick count on a zombie line
        // passes.
        assertTrue(out.matches("(?s).*ZOMBIE .* fire=\\d+.*"), out);
        out = reloadWith(host, "SHOCK", "look 0 5");
        assertTrue(out.contains("SLOW:2:") && out.contains("WEAKNESS:0:"), out);
        out = reloadWith(host, "GLOWING", "look 0 5");
        assertTrue(out.contains("GLOWING:0:"), out);

        // A wall stops a tracker round; a phase round passes it.
        out = host.run("setblock 5 64 0 STONE", "setblock 5 65 0 STONE", "spawn ZOMBIE 10.5 64 0.5", "wait 2", "look -90 5", "right", "entities");
        // With the blocks in the way, the plain round leaves the zombie untouched.
        assertTrue(out.contains("ZOMBIE 10.50 64.00 0.50 health=20.00/20.0"), out);
        out = reloadWith(host, "PHASE", "look -90 5");
        assertTrue(out.contains("Ammo: 29 / 30 (Phase)"), out);
        // The phase round passes the stone and takes exactly the set 2 damage.
        assertTrue(out.contains("ZOMBIE 10.50 64.00 0.50 health=18.00/20.0"), out);

        // Armour piercing: x1.3 on an armoured target (iron chestplate, 6 points, takes its share after).
        host.run("join Alex", "as Alex tp 0.5 64 -9.5", "as Alex give IRON_CHESTPLATE", "as Alex click 36", "as Alex click 6");
        out = reloadWith(host, "ARMOR_PIERCING", "look 180 5");
        // 2 x 1.3 = 2.6 before armour; the player still loses only 1.98 because armour takes its
        // share.
        assertTrue(out.contains("\"-2.6\""), out);
        assertTrue(out.contains("health=18.02/20.0 Alex"), out);
        // A raised shield stops nothing of an armour-piercing round, and the round lowers the shield.
        out = host.run("as Alex give SHIELD", "as Alex block on", "entities", "wait 20", "look 180 5", "right", "wait 2", "entities");
        assertTrue(out.contains("Alex blocking"), out);
        // The drop from 18.02 to 16.05 shows the raised shield absorbing nothing; the newline
        // keeps the match from hitting a longer line.
        assertTrue(out.contains("health=16.05/20.0 Alex\n"), out);
    }

    private String reloadWith(Host host, String modifier, String look) {
        // One round of the chosen modifier is enough, because the magazine only needs topping up
        // after a single shot.
        Bukkit.getPlayer("Steve").getInventory().addItem(plugin.createModifiedAmmoItem(plugin.getGun("hk416"), modifier, 1));
        // Reloads, lets the reload finish, aims, fires once and returns the entity listing for the
        // effect checks.
        return host.run("/gun_reload", "wait 3", look, "right", "entities");
    }

    @Test
    void reloadsThreeWaysAndRefusesWhereTheCodeSays() throws Exception {
        Host host = start();
        // A two-round magazine and a 10-tick reload keep the ammo and nugget counts small enough
        // to trace.
        String out = host.run("/gunsettings set guns.glock19.magSize 2", "/gunsettings set guns.glock19.reloadSpeed 0.5", "/gunreload",
                "/gun glock19", "/gun_reload", "right", "wait 5", "/gun_reload");
        assertTrue(out.contains("Your magazine is already full!"), out);
        assertTrue(out.contains("Ammo: 1 / 2"), out);
        // Without 9mm in the inventory, a manual reload reports it on the action bar and does
        // nothing.
        assertTrue(out.contains("[Steve actionbar] You don't have any remaining 9mm."), out);

        // /gun_reload, refused while reloading, cancelled by a slot switch.
        out = host.run("/ammo glock19", "/gun_reload", "/gun_reload", "hold 2", "hold 0", "wait 12", "inv");
        assertTrue(out.contains("Reloading...") && out.contains("You are already reloading!"), out);
        assertTrue(out.contains("Reload cancelled.") && !out.contains("Reloaded!"), out);
        // A nugget count still at 64 shows that the cancelled reload used no ammo.
        assertTrue(out.contains("IRON_NUGGET x64"), out);
        // Sneak + drop key, interrupted by damage; with the interruption off it completes.
        out = host.run("sneak on", "drop", "damage Steve 1", "wait 12", "sneak off", "inv");
        assertTrue(out.contains("Reloading...") && out.contains("Reload interrupted by damage!") && !out.contains("Reloaded!"), out);
        assertTrue(out.contains("jalnenia:ammo=1") && out.contains("IRON_NUGGET x64"), out);
        out = host.run("/gunsettings set settings.reloadInterruptOnDamage false", "/gun_reload", "damage Steve 1", "wait 12", "inv");
        // One nugget per round: the magazine goes from 1 to 2 and the stack from 64 to 63.
        assertTrue(out.contains("Reloaded!") && out.contains("jalnenia:ammo=2") && out.contains("IRON_NUGGET x63"), out);

        // No partial reloads: both manual ways refuse a half-full magazine; an empty one reloads on the trigger.
        out = host.run("/gunsettings set settings.allowPartialReload false", "right", "/gun_reload", "sneak on", "drop", "sneak off",
                "wait 5", "right", "wait 5", "right", "wait 12", "inv");
        // One refusal from /gun_reload and one from sneak-drop, both made while the magazine holds
        // 1 round.
        assertEquals(2, count(out, "Partial reloads are disabled! You must empty your magazine to reload."), out);
        assertTrue(out.contains("Ammo: 0 / 2") && out.contains("Reloaded!"), out);
        // The reload on the empty trigger pull fills both rounds, so the stack drops from 64 to
        // 62.
        assertTrue(out.contains("jalnenia:ammo=2") && out.contains("IRON_NUGGET x62"), out);
    }

    @Test
    void aSneakDropReloadFillsTheHeldGunAndACancelledReloadEndsNoNewOne() throws Exception {
        Host host = start();
        String out = host.run("/gunsettings set guns.glock19.reloadSpeed 1", "/gunreload", "/gun glock19", "/ammo glock19", "right",
                "sneak on", "drop", "sneak off", "wait 25", "inv");
        // A 20-tick reload finished inside the 25-tick wait, filling the 15-round glock19 from one
        // nugget.
        assertTrue(out.contains("Reloaded!") && out.contains("jalnenia:ammo=15") && out.contains("IRON_NUGGET x63"), out);
        // A reload cancelled by a slot switch and begun again 8 ticks later takes its own 20 ticks.
        out = host.run("right", "/gun_reload", "hold 1", "hold 0", "wait 5", "/gun_reload", "wait 15", "inv");
        // The second reload started at tick 5 after the cancel; 15 more ticks leave it 5 short, so
        // ammo is still 14.
        assertTrue(!out.contains("Reloaded!") && out.contains("jalnenia:ammo=14"), out);
        out = host.run("wait 5", "inv");
        assertTrue(out.contains("Reloaded!") && out.contains("jalnenia:ammo=15") && out.contains("IRON_NUGGET x62"), out);
    }

    @Test
    void aPlayerKilledWhileScopedDropsTheRealHelmet() throws Exception {
        Host host = start();
        String out = host.run("give IRON_HELMET", "click 36", "click 5", "/gun awm", "left", "damage Steve 100", "entities");
        assertTrue(out.contains("SNIPER SCOPE: ENGAGED"), out);
        // The pumpkin used for the scope must not drop on death; the helmet it covered drops in
        // its place.
        assertTrue(out.contains("DROPPED_ITEM 0.50 64.00 0.50 IRON_HELMET x1") && !out.contains("CARVED_PUMPKIN"), out);
    }

    @Test
    void aimingSlowsAndAScopeTakesTheHelmetSlotUntilItIsLowered() throws Exception {
        Host host = start();
        String out = host.run("/gun hk416", "left", "entities", "left", "entities");
        assertTrue(out.contains("ADS: ON") && out.contains("ADS: OFF"), out);
        // Aiming down sights applies Slowness 2 and a walk speed of 0.120.
        assertTrue(out.contains("effects=[SLOW:2:") && out.contains("walk=0.120"), out);
        // After ADS is lowered, the last listing shows no effects, so the slowness is removed.
        assertTrue(out.trim().endsWith("health=20.00/20.0 Steve"), out);

        // Click 37 then click 5 puts the helmet in the armour slot; the 13-tick wait clears the
        // awm's draw delay before aiming.
        out = host.run("give IRON_HELMET", "click 37", "click 5", "/gun awm", "hold 1", "wait 13", "left", "inv", "entities", "click 5");
        assertTrue(out.contains("SNIPER SCOPE: ENGAGED"), out);
        assertTrue(out.contains("39: CARVED_PUMPKIN x1 \"Sniper Scope\""), out);
        assertTrue(out.contains("effects=[SLOW:6:") && out.contains("walk=0.050"), out);
        // Click 5 is the helmet slot, and the host refuses clicks on it while the scope is in
        // place.
        assertTrue(out.contains("[host] click 5 was cancelled"), out);
        out = host.run("left", "inv");
        // Lowering the scope puts the iron helmet back in inventory slot 39.
        assertTrue(out.contains("ADS: OFF") && out.contains("39: IRON_HELMET x1"), out);
    }

    @Test
    void drawDelayOffHandAnvilAndScopeGuards() throws Exception {
        Host host = start();
        // Drawing the gun holds the trigger back for drawSpeed (0.6 s).
        String out = host.run("/gun hk416", "hold 1", "hold 0", "right", "wait 13", "right");
        // Only one "Ammo: " line, because the first pull falls inside the 12-tick draw delay and
        // the second comes after 13 ticks.
        assertEquals(1, count(out, "Ammo: "), out);
        out = host.run("swap", "give PAPER", "anvil 1 hk416", "anvil 1 5.56MM", "anvil 1 Bob", "anvil 0 HK416", "inv");
        // The anvil refuses a paper renamed to a gun's id or to an ammo name; a paper named
        // plainly, and the gun given its own display name, pass.
        assertEquals(2, count(out, "[host] anvil result: none"), out);
        assertTrue(out.contains("anvil result: PAPER x1 \"Bob\"") && out.contains("anvil result: CROSSBOW x1 \"HK416\""), out);
        // Slot 40 is the off hand; swap leaves it empty and the gun stays in slot 0.
        assertTrue(out.contains("  0: CROSSBOW x1 \"HK416\"") && !out.contains("40: "), out);

        ItemStack scope = new ItemStack(Material.CARVED_PUMPKIN);
        ItemMeta meta = scope.getItemMeta();
        // Only the display name is set, so the guard must catch any pumpkin that bears the scope's
        // name.
        meta.setDisplayName("§b§lSniper Scope");
        scope.setItemMeta(meta);
        Bukkit.getPlayer("Steve").getInventory().setItem(3, scope);
        out = host.run("give CARVED_PUMPKIN", "hold 3", "drop", "hold 2", "drop", "entities", "inv");
        // Only the plain pumpkin from slot 2 drops; the scope-named one stays in slot 3.
        assertEquals(1, count(out, "DROPPED_ITEM"), out);
        assertTrue(out.contains("3: CARVED_PUMPKIN x1 \"Sniper Scope\""), out);
        assertFalse(out.contains("  2: CARVED_PUMPKIN"), out);
    }
}
