/*
 * Uses Host clicks as Steve to test the attachment screen. The test gives guns, attachments and
 * ammo, opens /gun modify, and reads inventory dumps to check which slot buttons show, what a slot
 * page lists, how installing and removing move attachments between the gun and the inventory, and
 * that stray clicks and drags are cancelled. It then checks what installed attachments do to
 * magazine size, reloading and recoil. A second test checks that a plugin-unrelated container with
 * a similar title keeps normal click behaviour.
 */
package com.Jalnenia.JalneNia.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The attachment screen (/gun modify) run from the player's clicks, and what the attachments do to the gun. */
class ModificationScreenTest {
    @TempDir
    Path dir;

    private Host start() throws Exception {
        // Setting en_US before the first start makes the screen titles and button names English,
        // which the assertions match.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/JalneNia")).resolve("config.yml"), "language: en_US\n");
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        return host;
    }

    /**
     * Only the gun's slots show; a slot page lists the fitting attachments carried; installing uses
     * one and returns the old one, removing returns it or drops it when the inventory is full;
     * clicks and drags move nothing; the magazine, reload time and recoil follow the attachments.
     */
    @Test
    void installsAndRemovesAttachmentsFromTheScreen() throws Exception {
        Host host = start();
        // The first /gun modify runs before any gun is held, which produces the hold-a-gun line
        // checked below.
        String out = host.run("/gun modify", "/gun give ak74", "/gun attachment rifle_mag_level2",
                "/gun attachment rifle_mag_level1", "/gun attachment rifle_silencer_level2", "/gun attachment rifle_grip",
                "/gun ammo 762 64", "/gun give awm", "/gun modify", "inv");
        assertTrue(out.contains("Hold a gun in your main hand first"), out);
        // The ak74 screen shows five slot buttons, at top slots 10, 12, 14, 16 and 28.
        for (String button : new String[] {"10: IRON_BARS x1 \"Muzzle\"", "12: IRON_BARS x1 \"Stock\"",
                "14: IRON_BARS x1 \"Magazine\"", "16: IRON_BARS x1 \"Side Rail\"", "28: IRON_BARS x1 \"Under Rail\""}) {
            assertTrue(out.contains("top " + button), out);
        }

        out = host.run("click 14", "inv");
        assertTrue(out.contains("opened \"Magazine - Attachment Selection\""), out);
        assertTrue(out.contains("top 9: CANDLE x1 \"Rifle Extended Mag II\""), out);
        assertTrue(out.contains("top 10: RED_CANDLE x1 \"Rifle Extended Mag I\""), out);
        assertTrue(out.contains("top 11: GRAY_STAINED_GLASS_PANE"), out);
        out = host.run("click 10", "click 9", "inv");
        assertTrue(out.contains("top 4: CANDLE x1 \"[Installed] Rifle Extended Mag II\""), out);
        assertTrue(out.contains("gun_mod_attachments=MAGAZINE:RIFLE_MAG_LEVEL2}"), out);
        assertTrue(out.contains("  2: RED_CANDLE x1 \"Rifle Extended Mag I\""), out);
        assertFalse(out.contains("  1: CANDLE"), out);

        // Installs the suppressor through the Muzzle button and the grip through Under Rail.
        // Afterwards both buttons show the installed attachment in place of iron bars.
        out = host.run("click 0", "click 10", "click 9", "click 0", "click 28", "click 9", "click 0", "inv");
        assertTrue(out.contains("top 10: WHITE_CANDLE x1 \"Muzzle\" lore=[Installed: Rifle Suppressor II"), out);
        assertTrue(out.contains("top 28: OAK_BUTTON x1 \"Under Rail\" lore=[Installed: Rifle Grip"), out);
        assertFalse(out.contains("  3: WHITE_CANDLE"), out);

        // DIRT on the cursor is dragged over the player's own slots under the screen.
        out = host.run("close", "give DIRT 1", "click 37", "/gun modify", "click 22", "click 72 shift", "drag 60 61", "inv");
        assertTrue(out.contains("click 22 was cancelled"), out);
        assertTrue(out.contains("click 72 was cancelled"), out);
        assertTrue(out.contains("drag over [60, 61] was cancelled"), out);
        assertTrue(out.contains("  0: IRON_SWORD x1 \"AK74\""), out);
        assertTrue(out.contains("cursor: DIRT x1"), out);

        // The magazine now holds 36 with Mag II, but the gun still has its 30 rounds, and no
        // reload happens without an action.
        out = host.run("close", "wait 40", "swap", "wait 40");
        assertTrue(out.contains("AK74 30/36 (remaining)"), out);
        assertFalse(out.contains("reloaded"), out);
        // A right click reloads and adds the 6 rounds that bring 30 up to 36. The log line shows
        // the combined recoil reduction from the installed attachments.
        out = host.run("wait 8", "right", "wait 1");
        assertTrue(out.contains("AK74 reloaded (+6)"), out);
        assertTrue(out.contains("getRecoilReduction - 减少: 13.0%"), out);

        // 2304 dirt is 36 stacks of 64, which fills the 36-slot player inventory. The magazine
        // removed after that is dropped in the world.
        out = host.run("/gun modify", "click 28", "click 4", "inv", "click 0", "click 14", "give DIRT 2304", "click 4", "close");
        assertTrue(out.contains("Attachment removed"), out);
        assertTrue(out.contains("OAK_BUTTON x1 \"Rifle Grip\" lore=[Reduces rifle recoil] data="), out);
        assertTrue(out.contains("[world] dropped CANDLE x1"), out);

        // With the item in slot 6 held, the screen offers only Muzzle and Stock, and the magazine
        // position shows a filler pane.
        out = host.run("hold 6", "/gun modify", "inv");
        assertTrue(out.contains("top 10: IRON_BARS x1 \"Muzzle\""), out);
        assertTrue(out.contains("top 12: IRON_BARS x1 \"Stock\""), out);
        assertTrue(out.contains("top 14: GRAY_STAINED_GLASS_PANE"), out);
        host.run("stop");
    }

    /** A container whose name merely contains "Modification" is no attachment screen: its clicks go through. */
    @Test
    void renamedContainerIsNotTheScreen() throws Exception {
        Host host = start();
        host.run("/gun give ak74");
        // A plain 27-slot container whose title merely contains "Modification"; the plugin did not
        // create it.
        Inventory crate = Bukkit.createInventory(null, 27, "Modification Crate");
        crate.setItem(10, new ItemStack(Material.IRON_INGOT, 3));
        Bukkit.getPlayer("Steve").openInventory(crate);
        String out = host.run("click 10", "inv");
        assertFalse(out.contains("cancelled") || out.contains("Attachment Selection"), out);
        // The ingots ending up on the cursor shows the click was carried out, not cancelled.
        assertTrue(out.contains("cursor: IRON_INGOT x3"), out);
        host.run("stop");
    }
}
