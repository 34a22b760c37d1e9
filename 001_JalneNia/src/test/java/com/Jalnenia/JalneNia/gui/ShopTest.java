package com.Jalnenia.JalneNia.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** The shop (/gun buy) run from the player's clicks: tabs, pages, listings, purchases and refusals. */
class ShopTest {
    @TempDir
    Path dir;

    private Host start(String config, boolean allGunsUnderAmmo, String... standIns) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/JalneNia"));
        Files.writeString(data.resolve("config.yml"), "language: en_US\n" + config);
        if (allGunsUnderAmmo) {
            // 16 guns and 6 ammo types give the ammo tab two item pages.
            Files.writeString(data.resolve("guns.yml"), Files.readString(Path.of("target/classes/guns.yml"))
                    .replaceAll("(?m)^  category: .*$", "  category: ammo"));
        }
        Host host = Host.capturing(dir.toFile());
        for (String name : standIns) host.standIn(name);
        host.load(new File("target/classes"));
        host.start();
        return host;
    }

    /** Category tabs and item pages page both ways; in vault mode without PlaceholderAPI the balance is 0 and buying is refused. */
    @Test
    void tabsPagesAndVaultRefusal() throws Exception {
        Host host = start("", true);
        String out = host.run("/gun buy", "inv");
        assertTrue(out.contains("top 0: WOODEN_HOE x1 \"Pistols ✓\""), out);
        assertTrue(out.contains("top 13: PAPER x1 \"Categories 1/2\""), out);
        assertTrue(out.contains("top 17: ARROW x1 \"Next page\""), out);
        assertTrue(out.contains("top 44: GRAY_STAINED_GLASS_PANE"), out);

        // Slot 17 turns to the second category page, then slot 0 picks that page's first tab.
        out = host.run("click 17", "click 0", "inv");
        assertTrue(out.contains("Switched to category: Rifle Attachments"), out);
        assertTrue(out.contains("top 9: ARROW x1 \"Previous page\""), out);
        assertTrue(out.contains("top 13: PAPER x1 \"Categories 2/2\""), out);
        assertTrue(out.contains("top 25: OAK_BUTTON x1 \"Rifle Grip\" lore=[Reduces rifle recoil, , -8% recoil, , "
                + "Price: 40000.0 coins, Balance: 0.0 coins, , Insufficient balance]"), out);

        // Slot 9 returns to category page one, and slot 7 opens the tab that now holds the
        // relocated guns, such as the AK74.
        out = host.run("click 9", "click 7", "inv");
        assertTrue(out.contains("\"AK74\" lore=[Damage: 7.0, Magazine: 30, Fire rate: 600 RPM, Reload time: 2.6 s, "
                + "Bullet speed: 180.0 m/s, , Price: 1200.0 coins, Balance: 0.0 coins, , Insufficient balance]"), out);
        assertTrue(out.contains("top 40: PAPER x1 \"Page 1/2\""), out);
        assertTrue(out.contains("top 44: ARROW x1 \"Next page\""), out);

        // There are 22 items: 16 guns plus 6 ammo types. Page two shows only four of them, at
        // slots 18 to 21, so page one held 18 and slot 22 is empty.
        out = host.run("click 44", "inv");
        assertTrue(out.contains("top 18: GRAY_DYE x64 \"5.56mm Ammo\""), out);
        assertTrue(out.contains("top 21: NETHER_BRICK x64 \".45 ACP Ammo\""), out);
        assertFalse(out.contains("top 22:"), out);
        assertTrue(out.contains("top 36: ARROW x1 \"Previous page\""), out);
        assertTrue(out.contains("top 40: PAPER x1 \"Page 2/2\""), out);

        // Slot 34 on page one holds a 50-coin item, which a 0.0 balance cannot pay.
        out = host.run("click 36", "click 34", "inv");
        assertTrue(out.contains("Not enough money! Price: 50.0, your balance: 0.0"), out);
        // No player inventory slot line appears, so the refused purchase gave nothing.
        assertFalse(out.contains("\n  0: "), out);
        host.run("stop");
    }

    /** The default currency: the balance comes from %vault_eco_balance%, a purchase runs `eco take` as the console. */
    @Test
    void buysWithTheEconomy() throws Exception {
        // The Essentials balance file must exist before start so that Steve holds 1500.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/Essentials")).resolve("balances.yml"), "Steve: 1500\n");
        Host host = start("", false, "PlaceholderAPI", "Essentials");
        String out = host.run("/gun buy", "click 3", "inv", "click 19");
        assertTrue(out.contains("\"AWM\" lore=[Damage: 30.0, Magazine: 5, Fire rate: 40 RPM, Reload time: 4.0 s, Bullet speed: 400.0 m/s, , "
                + "Price: 2500.0 coins, Balance: 1500.0 coins, , Insufficient balance]"), out);
        assertTrue(out.contains("Not enough money! Price: 2500.0, your balance: 1500.0"), out);

        // The HK416 costs exactly 1500, equal to the balance, and is bought. The same click
        // afterwards is refused at 0.0.
        out = host.run("click 1", "click 20", "inv", "click 20");
        assertTrue(out.contains("[CONSOLE] Took 1500.0 from Steve; balance now 0.0."), out);
        assertTrue(out.contains("Purchased HK416 for 1500.0"), out);
        assertTrue(out.contains("0: STONE_SWORD x1 \"HK416\""), out);
        assertTrue(out.contains("Not enough money! Price: 1500.0, your balance: 0.0"), out);
        host.run("stop");
    }

    /**
     * Item currency: too little is refused with price and balance; a gun, ammo, grenades and an
     * attachment are bought at the configured prices; clicks in the player's own inventory do
     * nothing; closing starts the next visit afresh.
     */
    @Test
    void buysWithCurrencyItems() throws Exception {
        // The per-item prices in gun_prices and attachment_prices apply here in place of the
        // listed coin prices.
        Host host = start("buy_system:\n  currency:\n    type: item\n    item_material: IRON_INGOT\n"
                + "  gun_prices:\n    p250: 5.0\n    ammo_9mm: 2.0\n    smoke: 3.0\n"
                + "  attachment_prices:\n    rifle_grip: 4.0\n", false);
        // Four ingots are one short of the P250's price of 5.
        String out = host.run("give IRON_INGOT 4", "/gun buy", "inv", "click 18");
        assertTrue(out.contains("top 18: WOODEN_HOE x1 \"P250\""), out);
        assertTrue(out.contains("Price: 5.0 × IRON INGOT, Balance: 4.0 × IRON INGOT, , Insufficient balance]"), out);
        assertTrue(out.contains("Not enough money! Price: 5.0, your balance: 4.0"), out);

        // 4 + 20 = 24 ingots, and paying 5 leaves the 19 shown as the balance.
        out = host.run("give IRON_INGOT 20", "click 18", "inv");
        assertTrue(out.contains("Purchased P250 for 5.0"), out);
        assertTrue(out.contains("WOODEN_HOE x1 \"P250\" lore=[ID: "), out);
        assertTrue(out.contains("Balance: 19.0 × IRON INGOT, , Click to buy]"), out);
        assertTrue(out.contains("top 44: GRAY_STAINED_GLASS_PANE"), out);

        // Ammo, smoke and the grip cost 2 + 3 + 4, taking 19 down to the 10 ingots checked below.
        out = host.run("click 7", "click 18", "click 8", "inv", "click 20", "click 17", "click 0", "click 25", "inv");
        assertTrue(out.contains("Purchased 9mm Ammo for 2.0"), out);
        assertTrue(out.contains("top 18: SLIME_BALL x16 \"HE Grenade\""), out);
        assertTrue(out.contains("top 19: FIRE_CHARGE x16 \"Molotov\""), out);
        assertTrue(out.contains("Purchased Smoke Grenade for 3.0"), out);
        assertTrue(out.contains("Purchased Rifle Grip for 4.0"), out);
        assertTrue(out.contains("0: IRON_INGOT x10\n"), out);
        assertTrue(out.contains("WHITE_DYE x64 \"9mm Ammo\""), out);
        assertTrue(out.contains("EGG x16 \"Smoke Grenade\""), out);
        assertTrue(out.contains("OAK_BUTTON x1 \"Rifle Grip\""), out);

        // Raw 73 is hotbar slot 1 (a category button's number), raw 63 storage slot 27 (an item's).
        out = host.run("click 73", "click 63");
        // No chat line from Steve means neither click in his own inventory bought anything.
        assertFalse(out.contains("[Steve]"), out);

        // After close, reopening starts again on the first tab, Pistols.
        out = host.run("close", "/gun buy", "inv");
        assertTrue(out.contains("top 0: WOODEN_HOE x1 \"Pistols ✓\""), out);
        host.run("stop");
    }

    /** A purchase that does not fit in a full inventory is dropped at the player's feet; a whole-number attachment price is kept. */
    @Test
    void fullInventoryAndWholeNumberPrice() throws Exception {
        Host host = start("buy_system:\n  currency:\n    type: item\n    item_material: IRON_INGOT\n"
                + "  gun_prices:\n    p250: 5.0\n  attachment_prices:\n    rifle_grip: 4\n", false);
        // 2240 dirt is 35 stacks of 64. With the ingot stack that fills all 36 storage slots, so
        // the P250 cannot fit and drops at the player's feet.
        String out = host.run("give IRON_INGOT 10", "give DIRT 2240", "/gun buy", "click 18", "click 17", "click 0", "inv");
        assertTrue(out.contains("[world] dropped WOODEN_HOE x1"), out);
        assertTrue(out.contains("Purchased P250 for 5.0"), out);
        assertTrue(out.contains("\"Rifle Grip\" lore=[Reduces rifle recoil, , -8% recoil, , Price: 4.0 × IRON INGOT"), out);
        host.run("stop");
        // After stop the file still reads "rifle_grip: 4", so the whole-number price was not
        // rewritten as 4.0.
        assertTrue(Files.readString(dir.resolve("plugins/JalneNia/config.yml")).contains("rifle_grip: 4\n"));
    }
}
