package com.Jalnenia.JalneNia.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Jalnenia.JalneNia.events.GunApplyRecoilEvent;
import com.Jalnenia.JalneNia.events.GunRecoilEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Guns as a player uses them on the stand-in server: firing, bullets, reloads, scope, recoil, walk speed, settings, join and quit. */
class GunJobsTest {
    @TempDir
    Path dir;
    Host host;

    /** Starts 001 in English with these config.yml lines added, after writing the given data files (name, text, ...). */
    private JavaPlugin start(String config, String... files) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/JalneNia"));
        Files.writeString(data.resolve("config.yml"), "language: en_US\n" + config);
        for (int i = 0; i < files.length; i += 2) Files.writeString(data.resolve(files[i]), files[i + 1]);
        host = Host.capturing(dir.toFile());
        JavaPlugin plugin = host.load(new File("target/classes"));
        host.start();
        host.run();
        return plugin;
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** The last line of the output that contains the key. */
    private static String last(String out, String key) {
        String found = "";
        for (String l : out.split("\n")) if (l.contains(key)) found = l;
        return found;
    }

    /** The player's last line printed by `entities`. */
    private static String player(String out, String name) {
        String found = "";
        for (String l : out.split("\n")) if (l.startsWith("[entity]") && l.contains(" PLAYER ") && l.matches(".* " + name + "( .*)?")) found = l;
        return found;
    }

    private static String spawned(String out) {
        return out.replaceAll("(?s).*spawned ZOMBIE id=(\\d+).*", "$1");
    }

    private static int magazine(String out) {
        return Integer.parseInt(last(out, "magazine_ammo=").replaceAll(".*magazine_ammo=(\\d+).*", "$1"));
    }

    @Test
    void semiAutoFiresOncePerClickWithinItsRate() throws Exception {
        start("");
        String out = host.run("/gun give p250", "/gun ammo 9mm 20", "spawn ZOMBIE 0.5 64 10.5", "wait 20",
                "particles", "right", "right", "particles", "entities", "inv");
        assertTrue(out.contains("[Steve actionbar] P250 12/13 | 20 9mm Ammo"), out);
        assertTrue(last(out, "[world] particles").contains("ANGRY_VILLAGER=10"), out);
        // The shot slows the shooter (potion and walk speed) beyond the gun-holding speed; the head hit doubles 6.
        assertTrue(player(out, "Steve").contains("effects=[SLOW:1:") && player(out, "Steve").contains("walk=0.155"), out);
        assertTrue(last(out, "ZOMBIE").contains("health=8.00"), out);
        // The second click, 50 ms later, falls inside the 150 ms between shots of a 400 rpm gun.
        assertFalse(out.contains("11/13"), out);
        assertEquals(12, magazine(out));

        out = host.run("wait 12", "entities");
        assertFalse(out.contains("SLOW"), out);
        assertTrue(player(out, "Steve").contains("walk=0.176"), out);
        out = host.run("look 0 8", "right", "wait 2", "entities");
        assertTrue(out.contains("[Steve actionbar] P250 11/13 | 20 9mm Ammo"), out);
        assertTrue(last(out, "ZOMBIE").contains("health=2.00"), out);
    }

    @Test
    void automaticFiresWhileClicksComeAndStops() throws Exception {
        start("");
        host.run("/gun give ak74", "give STONE");
        String out = host.run("right", "right", "right", "right", "right", "right", "right", "right", "right", "right", "inv");
        assertTrue(out.contains("[Steve actionbar] AK74 firing"), out);
        // Clicks every tick for 500 ms at 600 rpm; without them it would stop after 200 ms, at 27.
        int during = magazine(out);
        assertTrue(during <= 25, out);
        out = host.run("wait 8", "inv");
        int stopped = magazine(out);
        assertTrue(stopped < during, out);
        assertEquals(stopped, magazine(host.run("wait 6", "inv")));

        // An arm swing stops it at once, and so does a slot change.
        out = host.run("right", "right", "left", "inv");
        assertTrue(out.contains("[Steve actionbar] Stopped firing"), out);
        assertEquals(magazine(out), magazine(host.run("wait 4", "inv")));
        out = host.run("right", "right", "hold 1", "inv");
        assertTrue(magazine(out) < stopped - 1, out);
        assertEquals(magazine(out), magazine(host.run("wait 4", "inv")));
    }

    @Test
    void bulletsPierceStopAndDrop() throws Exception {
        start("");
        // Glass and grass are passed; stone stops a bullet of penetration 0 but not one of penetration 2.
        String out = host.run("/gun give p250", "/gun give ak74", "spawn ZOMBIE 0.5 64 30.5", "setblock 0 65 10 GLASS",
                "setblock 0 65 15 TALL_GRASS", "right", "wait 8", "entities");
        assertTrue(last(out, "ZOMBIE").contains("health=8.00"), out);
        out = host.run("setblock 0 65 10 STONE", "look 0 0", "right", "wait 8", "entities");
        assertTrue(out.contains("P250 11/13") && last(out, "ZOMBIE").contains("health=8.00"), out);
        assertTrue(host.run("hold 1", "look 0 0", "right", "wait 8").contains("[world] Zombie died"));

        // A far target, once the body is gone: the bullet needs about 11 ticks at 100 blocks a second and by then has dropped below the head.
        out = host.run("wait 20", "setblock 0 65 10 AIR", "hold 0", "spawn ZOMBIE 0.5 64 60.5", "look 0 0", "right", "wait 5", "entities");
        assertTrue(last(out, "ZOMBIE").contains("health=20.00"), out);
        out = host.run("wait 8", "entities");
        assertTrue(last(out, "ZOMBIE").contains("health=14.00"), out);
    }

    @Test
    void solidBlocksStopBulletsAndEachIsCountedOnce() throws Exception {
        start("");
        // Lanes from the spawn: a target 3 blocks behind stone, one behind a grass block, one behind stone
        // with tall grass just before it; none is hit.
        String out = host.run("/gun give p250", "/gun give desert_eagle",
                "setblock 0 65 5 STONE", "spawn ZOMBIE 0.5 64 8.5", "look 0 0", "right", "wait 5",
                "setblock 0 65 -10 GRASS_BLOCK", "spawn ZOMBIE 0.5 64 -29.5", "look 180 0", "right", "wait 5",
                "setblock -7 65 0 TALL_GRASS", "setblock -8 65 0 STONE", "spawn ZOMBIE -29.5 64 0.5", "look 90 0", "right", "wait 5",
                "entities");
        assertEquals(3, out.lines().filter(l -> l.contains(" ZOMBIE ") && l.contains("health=20.00")).count(), out);
        // A round of penetration 1 goes through one stone block to the target far behind it.
        out = host.run("hold 1", "setblock 10 65 0 STONE", "spawn ZOMBIE 30.5 64 0.5", "look -90 0", "wait 10", "right", "wait 10");
        assertTrue(out.contains("[world] Zombie died"), out);
    }

    @Test
    void shotgunPelletsAndRocketBlast() throws Exception {
        String rpg = "\nrpg7:\n  behavior: rpg\n  category: other\n  material: NETHERITE_HOE\n  display_name: \"RPG-7\"\n"
                + "  damage: 1.0\n  rate: 30\n  magazine: 1\n  reload_mode: magazine\n  reload_duration: 3.0\n  fly_speed: 20\n"
                + "  bullet_drop: 0.0\n  penetration: 0\n  movement_spread: 0.1\n  ammo: \"rocket\"\n  is_automatic: false\n"
                + "  is_shotgun: false\n  is_sniper: false\n  bolt_after_shot: false\n  attachments: []\n"
                + "  recoil:\n    style: pattern\n    points: [[0, 5.0]]\n  sounds:\n    fire: []\n    reload: []\n    bolt: []\n";
        start("", "guns.yml", Files.readString(Path.of("target/classes/guns.yml")) + rpg);
        // Five pellets of 5 bring down a 20-health zombie that one pellet would leave at 15.
        String out = host.run("/gun give s686", "spawn ZOMBIE 0.5 64 3.5", "look 0 10", "right", "wait 20");
        assertTrue(out.contains("[world] Zombie died"), out);

        // The rocket's blast hurts the zombie it hits and one 3 blocks beside it, not one 8 blocks behind.
        out = host.run("/gun give rpg7", "hold 1", "spawn ZOMBIE 0.5 64 12.5", "spawn ZOMBIE 3.5 64 12.5",
                "spawn ZOMBIE 0.5 64 20.5", "look 0 0", "particles", "right", "particles", "wait 14", "entities");
        assertTrue(out.contains("[Steve actionbar] RPG-7 0/1"), out);
        assertTrue(last(out, "[world] particles").contains("FLAME=20, SMOKE=15"), out);
        List<String> zombies = out.lines().filter(l -> l.startsWith("[entity]") && l.contains("ZOMBIE")).toList();
        assertEquals(3, zombies.size(), out);
        assertTrue(zombies.stream().filter(l -> l.contains("health=20.00")).toList().equals(
                zombies.stream().filter(l -> l.contains("0.50 64.00 20.50")).toList()), out);
    }

    @Test
    void reloadsByMagazineAndByShell() throws Exception {
        start("");
        String out = host.run("/gun give p250", "swap", "right", "swap");
        assertTrue(out.contains("[Steve actionbar] P250 magazine is full"), out);
        assertTrue(out.contains("[Steve actionbar] No 9mm Ammo"), out);

        out = host.run("/gun ammo 9mm 5", "swap", "swap", "right", "wait 34", "inv");
        assertTrue(out.contains("[Steve actionbar] P250 reloading..."), out);
        assertTrue(out.contains("[Steve actionbar] P250 is already reloading"), out);
        assertFalse(out.contains("P250 11/13"), out);
        assertTrue(out.contains("[Steve actionbar] P250 reloaded (+1)"), out);
        assertTrue(out.contains("magazine_ammo=13") && out.contains("WHITE_DYE x4"), out);

        // A slot change interrupts the reload: nothing is loaded or taken.
        out = host.run("right", "swap", "hold 1", "hold 0", "wait 36", "inv");
        assertTrue(out.contains("[Steve actionbar] Reload interrupted"), out);
        assertFalse(out.contains("reloaded"), out);
        assertTrue(out.contains("magazine_ammo=12") && out.contains("WHITE_DYE x4"), out);

        // Shell mode: a click on the empty gun loads one shell at a time and reports all it loaded; a short reserve stops it.
        out = host.run("/gun give s686", "/gun ammo 12 3", "hold 2", "right", "wait 10", "right", "wait 10", "right", "wait 30", "inv");
        assertTrue(out.contains("[Steve actionbar] S686 reloading..."), out);
        assertTrue(out.contains("[Steve actionbar] S686 reloaded (+2)"), out);
        assertTrue(last(out, "WOODEN_AXE").contains("magazine_ammo=2") && out.contains("BRICK x1"), out);
        out = host.run("right", "wait 10", "right", "wait 10", "right", "wait 30", "inv");
        assertTrue(out.contains("[Steve actionbar] No 12 Gauge Shells"), out);
        assertTrue(last(out, "WOODEN_AXE").contains("magazine_ammo=1"), out);
    }

    @Test
    void aGunChangedInTheInventoryEndsTheReloadAndItsSlowdown() throws Exception {
        start("");
        // Magazine mode: the P250 is swapped for the CZ75 in the held slot mid-reload.
        String out = host.run("/gun give p250", "/gun give cz75", "/gun ammo 9mm 5", "right", "wait 10", "swap",
                "click 37", "click 36", "entities", "wait 45", "entities");
        assertTrue(out.contains("[Steve actionbar] P250 reload started") && out.contains("effects=[SLOW:1"), out);
        assertFalse(player(out, "Steve").contains("SLOW") || out.contains("reloaded"), out);
        assertTrue(player(out, "Steve").contains("walk=0.176"), out);

        // Shell mode: the S686 in slot 3 is swapped for the CZ75 after its first shell.
        out = host.run("click 37", "/gun give s686", "/gun ammo 12 5", "hold 3", "right", "wait 12", "right", "wait 12",
                "right", "wait 1", "click 36", "click 39", "entities", "wait 30", "entities", "inv");
        assertTrue(out.contains("[Steve actionbar] S686 reloading...") && out.contains("effects=[SLOW:1"), out);
        assertFalse(player(out, "Steve").contains("SLOW"), out);
        assertTrue(last(out, "WOODEN_AXE").contains("magazine_ammo=1") && out.contains("BRICK x4"), out);
    }

    @Test
    void anInterruptedShellReloadLeavesNoStepsBehind() throws Exception {
        String pump = "\npump:\n  behavior: shotgun\n  category: shotgun\n  material: STONE_AXE\n  display_name: \"Pump\"\n"
                + "  damage: 5.0\n  rate: 600\n  magazine: 5\n  reload_mode: shell\n  reload_duration: 0.5\n  fly_speed: 80\n"
                + "  bullet_drop: 0.15\n  penetration: 0\n  movement_spread: 0.1\n  ammo: \"12\"\n  is_automatic: false\n"
                + "  is_shotgun: true\n  is_sniper: false\n  bolt_after_shot: false\n  attachments: []\n"
                + "  recoil:\n    style: pattern\n    points: [[0, 4.0]]\n  sounds:\n    fire: []\n    reload: []\n    bolt: []\n";
        start("", "guns.yml", Files.readString(Path.of("target/classes/guns.yml")) + pump);
        host.run("/gun give pump", "/gun ammo 12 20", "right", "wait 3", "right", "wait 3", "right", "wait 3", "right", "wait 3",
                "right", "wait 3");
        // Two shells of five are in when a slot change stops the reload; the new one loads the other three, no more.
        String out = host.run("swap", "wait 14", "hold 1", "hold 0", "inv", "swap", "wait 40", "inv");
        assertTrue(out.contains("[Steve actionbar] Reload interrupted") && out.contains("magazine_ammo=2"), out);
        assertTrue(out.contains("[Steve actionbar] Pump reloaded (+3)"), out);
        assertTrue(last(out, "STONE_AXE").contains("magazine_ammo=5") && last(out, "BRICK").contains("BRICK x15"), out);
    }

    /** Records the plugin's recoil events, and cancels or scales them as told. */
    public static class RecoilWatcher implements Listener {
        final List<String> seen = new ArrayList<>();
        String mode = "";

        @EventHandler
        public void onRecoil(GunRecoilEvent e) {
            seen.add("recoil " + e.getShotCount() + (e.isScoped() ? " scoped" : ""));
            if (mode.equals("cancel")) e.setCancelled(true);
        }

        @EventHandler
        public void onApply(GunApplyRecoilEvent e) {
            seen.add("apply");
            if (mode.equals("double")) e.scaleRecoil(2.0);
        }
    }

    @Test
    void scopeAndRecoil() throws Exception {
        JavaPlugin plugin = start("");
        RecoilWatcher watcher = new RecoilWatcher();
        Bukkit.getPluginManager().registerEvents(watcher, plugin);
        // The first shot kicks the view 1.2 up; scoped, 0.6 of that. (The stand-in view is set the way the
        // plugin's fallback sets it, from where it looks.)
        assertTrue(player(host.run("/gun give p250", "right", "entities"), "Steve").endsWith("/-1.2"));
        String out = host.run("wait 20", "left", "wait 1", "entities");
        assertTrue(out.contains("[Steve actionbar] Scope on") && player(out, "Steve").contains("effects=[SLOW:5:"), out);
        assertTrue(player(host.run("look 0 0", "right", "entities"), "Steve").endsWith("/-0.7"));
        out = host.run("left", "entities");
        assertTrue(out.contains("[Steve actionbar] Scope off") && !out.contains("SLOW:5"), out);
        assertEquals(List.of("recoil 1", "apply", "recoil 1 scoped", "apply"), watcher.seen);

        watcher.mode = "cancel";
        assertFalse(player(host.run("wait 20", "look 0 0", "right", "entities"), "Steve").contains("look="));
        assertEquals("recoil 1", watcher.seen.get(watcher.seen.size() - 1));
        watcher.mode = "double";
        assertTrue(player(host.run("wait 20", "look 0 0", "right", "entities"), "Steve").endsWith("/-2.4"));
    }

    @Test
    void recoilNudgesTheViewFromWhereItLooks() throws Exception {
        start("");
        // The kick of 1.2 is taken off a pitch of 10; the sideways kick stays small.
        String[] look = player(host.run("/gun give p250", "look 30 10", "right", "entities"), "Steve").replaceAll(".* look=", "").split("/");
        assertTrue(Math.abs(Float.parseFloat(look[0]) - 30) < 1 && look[1].equals("8.8"), String.join("/", look));
    }

    /** Notes whether the interactions came out cancelled. */
    public static class InteractWatcher implements Listener {
        final List<Boolean> blocks = new ArrayList<>();
        final List<Boolean> entities = new ArrayList<>();

        @EventHandler(priority = EventPriority.MONITOR)
        public void onInteract(PlayerInteractEvent e) { blocks.add(e.isCancelled()); }

        @EventHandler(priority = EventPriority.MONITOR)
        public void onInteractEntity(PlayerInteractEntityEvent e) { entities.add(e.isCancelled()); }
    }

    @Test
    void holdingSlowsWalkAndSettingsGuardClicks() throws Exception {
        JavaPlugin plugin = start("");
        InteractWatcher watcher = new InteractWatcher();
        Bukkit.getPluginManager().registerEvents(watcher, plugin);
        String out = host.run("/gun give p250", "give STONE", "spawn ZOMBIE 3.5 64 3.5", "wait 20");
        out = host.run("damage " + spawned(out) + " 3 by Steve", "entities");
        assertTrue(player(out, "Steve").contains("walk=0.176") && last(out, "ZOMBIE").contains("health=17.00"), out);
        // Right after switching from the gun to a block, a right-click is held back until the next holding check.
        out = host.run("hold 1", "right 0 63 2", "wait 20", "entities", "right 0 63 2");
        assertFalse(player(out, "Steve").contains("walk="), out);
        assertEquals(List.of(true, false), watcher.blocks);
        host.stop();

        plugin = start("settings:\n  disable_left_click: true\n  disable_right_click_interaction: false\n");
        watcher = new InteractWatcher();
        Bukkit.getPluginManager().registerEvents(watcher, plugin);
        // A gun deals no melee damage, except within 500 ms of a shot; other items may not right-click entities.
        out = host.run("/gun give p250", "give STONE", "spawn ZOMBIE 3.5 64 3.5", "wait 20");
        String id = spawned(out);
        out = host.run("hold 1", "right 0 63 2", "interact " + id, "hold 0", "damage " + id + " 3 by Steve", "entities",
                "right", "damage " + id + " 3 by Steve", "entities");
        assertEquals(List.of(false), watcher.blocks.subList(0, 1));
        assertEquals(List.of(true), watcher.entities);
        assertTrue(last(out.split("> right\n")[0], "ZOMBIE").contains("health=20.00"), out);
        assertTrue(last(out, "ZOMBIE").contains("health=17.00"), out);
    }

    @Test
    void leftClickSettingLeavesEntitiesToOtherItems() throws Exception {
        JavaPlugin plugin = start("settings:\n  disable_left_click: true\n  disable_right_click_interaction: false\n");
        InteractWatcher watcher = new InteractWatcher();
        Bukkit.getPluginManager().registerEvents(watcher, plugin);
        // With no gun in hand or held before, a right click on a mob with a block goes through.
        host.run("give STONE", "interact " + spawned(host.run("spawn ZOMBIE 3.5 64 3.5")));
        assertEquals(List.of(false), watcher.entities);
    }

    @Test
    void joinMigratesLegacyDataAndQuitClearsState() throws Exception {
        start("", "ammo.yml", "ammo:\n  legacy-1: 12\n  legacy-2: 7\n", "modifications.yml",
                "modifications:\n  legacy-1:\n    gunMaterial: IRON_SWORD\n    attachments:\n      MAGAZINE: RIFLE_MAG_LEVEL1\n");
        host.run("join Alex");
        // Guns from before guns kept their own data: only their ID lines tie them to the legacy files.
        Bukkit.getPlayer("Alex").getInventory().setItem(5, legacyGun("legacy-1"));
        Bukkit.getPlayer("Alex").getEnderChest().setItem(0, legacyGun("legacy-2"));
        assertTrue(Files.exists(dir.resolve("plugins/JalneNia/ammo.yml")));
        String out = host.run("quit Alex", "join Alex", "as Alex inv");
        assertTrue(last(out, "5: IRON_SWORD").contains("jalnenia:magazine_ammo=12")
                && last(out, "5: IRON_SWORD").contains("jalnenia:gun_mod_attachments="), out);
        assertTrue(Bukkit.getPlayer("Alex").getEnderChest().getItem(0).getItemMeta().getPersistentDataContainer().toString()
                .contains("jalnenia:magazine_ammo=7"));
        assertFalse(Files.exists(dir.resolve("plugins/JalneNia/ammo.yml")));
        assertFalse(Files.exists(dir.resolve("plugins/JalneNia/modifications.yml")));

        // Quitting mid-reload gives the player back the walk speed and clears the slowness.
        out = host.run("as Alex give STONE", "as Alex op", "as Alex /gun give p250", "as Alex /gun ammo 9mm 5",
                "as Alex hold 1", "wait 20", "as Alex right", "as Alex swap", "entities");
        assertTrue(player(out, "Alex").contains("effects=[SLOW:1") && player(out, "Alex").contains("walk=0.155"), out);
        out = host.run("quit Alex", "join Alex", "entities", "wait 40", "as Alex inv");
        assertFalse(player(out, "Alex").contains("walk=") || player(out, "Alex").contains("effects="), out);
        assertFalse(out.contains("[Alex actionbar] P250 reloaded"), out);
        assertTrue(last(out, "WOODEN_HOE").contains("magazine_ammo=12") && out.contains("WHITE_DYE x5"), out);
    }

    private static ItemStack legacyGun(String id) {
        ItemStack gun = new ItemStack(Material.IRON_SWORD);
        ItemMeta meta = gun.getItemMeta();
        meta.setLore(List.of("§8ID: " + id));
        gun.setItemMeta(meta);
        return gun;
    }
}
