/*
 * Sends /gun commands through Host as the player Steve, with config.yml set to en_US. The tests
 * check chat replies, inventory dumps, opened screens and tab completions in the captured output.
 * start gives each test a freshly started plugin, and the plugin instance returned by load gives
 * direct access to managers for checks the output cannot show. The player Alex, whose /gun give is
 * refused, covers the permission checks.
 */
package com.Jalnenia.JalneNia.commands;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Jalnenia.JalneNia.JalneNia;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** /gun as a player types it on the stand-in server, with config.yml set to English. */
class GunCommandTest {
    @TempDir
    Path dir;
    Path data;
    Host host;
    JalneNia plugin;

    @BeforeEach
    void start() throws Exception {
        data = Files.createDirectories(dir.resolve("plugins/JalneNia"));
        // Writing config.yml before the first start fixes the language at en_US, so the English
        // reply texts below can be matched.
        Files.writeString(data.resolve("config.yml"), "language: en_US\n");
        host = Host.capturing(dir.toFile());
        plugin = (JalneNia) host.load(new File("target/classes"));
        host.start();
        host.run();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void listsAndGivesGuns() {
        // /gun give p250 Bob puts the player name in the third word, which resolveTarget looks up
        // and cannot find.
        String out = host.run("/gun list", "/gun give ak74", "inv", "/gun give nosuchgun", "/gun give p250 Bob");
        assertTrue(out.contains("[Steve] - ak74 (AK74)"), out);
        assertTrue(out.contains("[Steve] Gave AK74 to Steve"), out);
        // The pattern requires a 36-character UUID after "ID: ", the catalog id tag, and a
        // magazine count of 30 from the ak74 definition.
        assertTrue(out.matches("(?s).*0: IRON_SWORD x1 \"AK74\" lore=\\[ID: [0-9a-f-]{36}\\] "
                + "data=\\{jalnenia:gun_catalog_id=ak74, jalnenia:magazine_ammo=30\\}.*"), out);
        // The ID line is what lets attachments be installed on the gun.
        assertNotNull(plugin.getModificationManager().getOrCreateGunModification(Bukkit.getPlayer("Steve")));
        assertTrue(out.contains("[Steve] Unknown gun: nosuchgun"), out);
        assertTrue(out.contains("[Steve] No online player named Bob"), out);
    }

    @Test
    void givesAmmoGrenadesAndAttachments() {
        // 64 rounds of 762 fill exactly one stack, and t13 is matched by enum name. The amount 0
        // in the later grenade command is refused by parseAmount.
        String out = host.run("/gun ammo 762 64", "/gun grenade t13 2", "/gun attachment rifle_grip", "inv",
                "/gun ammo foo", "/gun grenade t13 0", "/gun attachment nosuch");
        assertTrue(out.contains("[Steve] Gave 64 x 7.62mm Ammo to Steve"), out);
        // Inventory slots follow the order the items were given: ammo in 0, grenades in 1, the
        // grip in 2.
        assertTrue(out.contains("0: LIGHT_GRAY_DYE x64 data={jalnenia:ammo_type_id=ammo_762}"), out);
        assertTrue(out.contains("1: MAGMA_CREAM x2 \"T13 Grenade\""), out);
        assertTrue(out.contains("2: OAK_BUTTON x1 \"Rifle Grip\""), out);
        assertTrue(out.contains("jalnenia:attachment_type_id=rifle_grip"), out);
        assertTrue(out.contains("[Steve] Unknown ammo type: foo"), out);
        assertTrue(out.contains("[Steve] Invalid amount: 0"), out);
        assertTrue(out.contains("[Steve] Unknown attachment: nosuch"), out);
    }

    @Test
    void buyAndModifyOpenTheirScreens() {
        // The first /gun modify runs with an empty hand, so the screen replies with the hold-a-gun
        // message. After the give, the same command opens the modification screen.
        String out = host.run("/gun modify", "/gun buy", "close", "/gun give ak74", "/gun modify");
        assertTrue(out.contains("[Steve] Hold a gun in your main hand first"), out);
        assertTrue(out.contains("[Steve screen] opened \"Gun Shop\""), out);
        assertTrue(out.contains("[Steve screen] opened \"Gun Modification\""), out);
    }

    @Test
    void reloadReadsEditedGunsAndConfig() throws Exception {
        Path guns = data.resolve("guns.yml");
        // Both files are edited before /gun reload. A Chinese reply and the new display name show
        // that the config, language and guns were all reloaded.
        Files.writeString(guns, Files.readString(guns).replace("display_name: \"AK74\"", "display_name: \"AK74 Reloaded\""));
        File configFile = data.resolve("config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        config.set("language", "zh_CN");
        // The buy toggle is read when /gun buy runs, so it must answer with the disabled message
        // right after the reload.
        config.set("buy_system.enabled", false);
        config.save(configFile);
        String out = host.run("/gun reload", "/gun list", "/gun buy");
        assertTrue(out.contains("[Steve] 配置、语言与枪械已重新加载"), out);
        assertTrue(out.contains("[Steve] - ak74 (AK74 Reloaded)"), out);
        assertTrue(out.contains("[Steve] 购买系统已关闭"), out);
    }

    @Test
    void switchesLanguageAndRefusesAnUnknownCode() throws Exception {
        String out = host.run("/gun lang zh_CN", "/gun give nosuchgun", "/gun lang xx_XX");
        assertTrue(out.contains("[Steve] 未知的枪械: nosuchgun"), out);
        assertTrue(out.contains("[Steve] 未知的语言: xx_XX"), out);
        // Switching language is expected to be written to config.yml, not only to take effect in
        // memory.
        assertTrue(Files.readString(data.resolve("config.yml")).contains("language: zh_CN"));
        out = host.run("/gun lang en_US", "/gun give nosuchgun");
        assertTrue(out.contains("[Steve] Unknown gun: nosuchgun"), out);
    }

    @Test
    void completesAndRefusesGiveWithoutAdmin() {
        // Each "tab" line asks for completions of the partial command. Alex's "/gun g" must
        // complete to nothing, because give and grenade are admin subcommands, while "/gun b"
        // offers buy.
        String out = host.run("tab /gun g", "tab /gun give a", "tab /gun ammo ammo_7", "tab /gun grenade t",
                "tab /gun attachment rifle_g", "tab /gun lang z", "tab /gun give ak74 S",
                "join Alex", "as Alex /gun give ak74", "as Alex tab /gun g", "as Alex tab /gun b", "as Alex /gun buy");
        assertTrue(out.contains("[Steve tab] [give, grenade]"), out);
        // Only gun ids beginning with "a" remain, in sorted order.
        assertTrue(out.contains("[Steve tab] [aa12, ak74, aug, awm]"), out);
        assertTrue(out.contains("[Steve tab] [ammo_762]"), out);
        assertTrue(out.contains("[Steve tab] [t13]"), out);
        assertTrue(out.contains("[Steve tab] [rifle_grip]"), out);
        assertTrue(out.contains("[Steve tab] [zh_CN]"), out);
        assertTrue(out.contains("[Steve tab] [Steve]"), out);
        assertTrue(out.contains("[Alex] You do not have permission to do that"), out);
        assertTrue(out.contains("[Alex tab] []") && out.contains("[Alex tab] [buy]"), out);
        assertTrue(out.contains("[Alex screen] opened \"Gun Shop\""), out);
    }
}
