/*
 * Implements a multiblock missile silo: a smoker core standing on a 3x3 iron-block base, with
 * two-high iron bars on the four corners, is recognised by isValidSilo, loaded by right-clicking
 * it while holding a missile item, and then run from a 27-slot chest menu. Per-silo state is held
 * in SiloData objects keyed by the core block's Location in the silos map. An entry is created on
 * the first right-click and dropped when the smoker is broken. Menu clicks are routed to TNT
 * loading, target selection, ejection or launch. Typed coordinates go through a pending-player map
 * that the chat handler reads, and the world work is then scheduled back onto the main thread.
 * launchMissile consumes the silo's load and runs a repeating task that flies an armor stand up,
 * across and down onto the target before exploding.
 */
package com.jalnenia;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * All state lives in the maps below, so one instance must stay registered for silos to keep
 * their loads and targets between clicks.
 */
public class MissileSiloMechanics implements Listener {
    private final JalneNia plugin;

    /**
     * onGUIClick recognises the menu only by comparing this title with the view title, so
     * openSiloGUI must pass this same title to createInventory, or menu clicks will no longer be
     * cancelled or handled.
     */
    private static final String SILO_GUI_TITLE = "§8Missile Silo Controls";

    /**
     * An entry means the player's next chat message is read as coordinates for that SiloData
     * instead of being sent to chat. It is removed on cancel, on a successful parse or on quit; an
     * unparseable message leaves it in place so the player can try again. Concurrent, because the
     * chat handler reads and removes entries off the main thread.
     */
    private final Map<java.util.UUID, SiloData> pendingCoordPlayers = new java.util.concurrent.ConcurrentHashMap<>(); // Store players pending chat coordinates

    /**
     * The silo whose menu each player opened last; onGUIClick acts on it, because the inventory
     * keeps no link to its SiloData. Removed on quit.
     */
    private final Map<java.util.UUID, SiloData> openSilos = new HashMap<>();

    /**
     * One mutable record per silo core. The same instance can be referenced from both silos and
     * pendingCoordPlayers, so a target typed in chat lands on the silo that opened the prompt.
     */
    public static class SiloData {
        /**
         * Block location of the smoker, with whole-number coordinates; spawn and launch positions
         * add 0.5 to centre on the block.
         */
        public Location coreLocation;
        /**
         * Gates the menu: onBlockInteract opens it only when true, and onGUIClick closes it when
         * false. Eject and launch both reset it.
         */
        public boolean loaded = false;
        /**
         * Kept between 0 and 64 by the add path in onGUIClick; eject, launch and breaking the core
         * all return or consume it and reset it to zero.
         */
        public int tntCount = 0;
        /**
         * Null means no target; both the launch button and launchMissile refuse to fire in that
         * case.
         */
        public Location targetLocation = null;
        /**
         * Stationary marker stand shown above a loaded core; null when nothing is displayed.
         */
        public org.bukkit.entity.ArmorStand displayStand = null;

        public SiloData(Location loc) {
            this.coreLocation = loc;
        }

        /**
         * Linear from 2.0 at 0 TNT up to 20.0 at 32 TNT, then clamped. For example, 16 TNT gives 2
         * + 0.5 * 18 = 11.0, and 48 TNT would give 29.0 but is held at 20.0.
         */
        public double getExplosiveStrength() {
            return Math.min(20.0, 2.0 + (tntCount / 32.0) * 18.0);
        }
    }

    /**
     * Keys are block locations, and Location equality compares world and exact coordinates, so
     * lookups must use getBlock().getLocation() style keys, as the interact, click and break
     * handlers do.
     */
    private final Map<Location, SiloData> silos = new HashMap<>();

    public MissileSiloMechanics(JalneNia plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the world live and is called again on every interaction, so taking away a bar or base
     * block disables a silo even though its SiloData entry stays.
     */
    public static boolean isValidSilo(Block core) {
        if (core == null) return false;
        if (core.getType() != Material.SMOKER) return false;

        org.bukkit.World world = core.getWorld();
        int x = core.getX();
        int y = core.getY();
        int z = core.getZ();

        // Check 3x3 iron block base layer below center
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The whole 3x3 layer directly under the core, nine blocks, must be iron blocks.
                if (world.getBlockAt(x + dx, y - 1, z + dz).getType() != Material.IRON_BLOCK) {
                    return false;
                }
            }
        }

        // Check 4 corners at y and y+1
        int[][] corners = {
            {-1, -1}, {1, -1}, {-1, 1}, {1, 1}
        };
        // Only the four diagonal corners are checked, at the core's level and one above; the four
        // edge positions beside the core are not examined, so any block may stand there.
        for (int[] corner : corners) {
            if (world.getBlockAt(x + corner[0], y, z + corner[1]).getType() != Material.IRON_BARS) {
                return false;
            }
            if (world.getBlockAt(x + corner[0], y + 1, z + corner[1]).getType() != Material.IRON_BARS) {
                return false;
            }
        }

        return true;
    }

    /**
     * Never registers a silo; it only refuses a core item placed on an incomplete structure and
     * prints building instructions. The SiloData entry is created on the first right-click.
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack hand = event.getItemInHand();
        Block placed = event.getBlockPlaced();
        if (placed == null || placed.getType() != Material.SMOKER) return;

        // Smokers placed from any other item pass through untouched. onBlockInteract accepts any
        // smoker on a valid structure, so the core item is only enforced at placement time.
        if (isMissileSiloCoreItem(hand)) {
            if (!isValidSilo(placed)) {
                event.setCancelled(true);
                Player player = event.getPlayer();
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                player.sendMessage(ChatColor.RED + "⚠ Missile Silo Core must be placed on a valid Missile Silo structure!");
                player.sendMessage(ChatColor.GOLD + "=== How to build a Missile Silo ===");
                player.sendMessage(ChatColor.YELLOW + "1. Build a 3x3 platform of Iron Blocks on the ground.");
                player.sendMessage(ChatColor.YELLOW + "2. Place Iron Bars 2 blocks high on all 4 corners of the 3x3 platform.");
                player.sendMessage(ChatColor.YELLOW + "3. Place the Missile Silo Core (Smoker) in the center on top of the Iron Blocks.");
            } else {
                Player player = event.getPlayer();
                player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_PLACE, 1f, 1f);
                player.sendMessage(ChatColor.GREEN + "✅ Missile Silo Core assembled! Right-click with a Tactical Missile to load it.");
            }
        }
    }

    /**
     * Accepts an item tagged with the plugin's core key in its persistent data. Failing that, it
     * accepts a smoker whose display name, with colour codes removed, matches case-insensitively.
     */
    private boolean isMissileSiloCoreItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        org.bukkit.persistence.PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (plugin.missileSiloCoreKey != null && pdc.has(plugin.missileSiloCoreKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            return true;
        }
        if (item.getType() == Material.SMOKER && item.getItemMeta().hasDisplayName()) {
            String stripped = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            return stripped.equalsIgnoreCase("Missile Silo Core");
        }
        return false;
    }

    @EventHandler
    public void onBlockInteract(PlayerInteractEvent event) {
        // Interact events fire once per hand; skipping the off-hand copy keeps one right-click
        // from loading or opening the menu twice.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null || clicked.getType() != Material.SMOKER) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (!isValidSilo(clicked)) return;

        // Cancelling stops the smoker's own furnace inventory from opening over the silo menu.
        event.setCancelled(true);
        Player player = event.getPlayer();
        Location loc = clicked.getLocation();
        // First right-click on a valid structure creates the entry, so silos exist only after
        // someone interacts with them.
        SiloData data = silos.computeIfAbsent(loc, SiloData::new);

        ItemStack hand = player.getInventory().getItemInMainHand();
        boolean isMissile = isMissileItem(hand);

        if (!data.loaded) {
            if (isMissile) {
                // Consumes one missile from the held stack; when the amount reaches 0 the stack
                // disappears from the hand.
                hand.setAmount(hand.getAmount() - 1);
                data.loaded = true;
                spawnMissileDisplay(data);
                player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1f, 1.2f);
                player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_CHAIN, 1f, 0.8f);
                player.sendMessage(ChatColor.GREEN + "🚀 Tactical Missile loaded into Silo! Right-click Silo Core to access control panel.");
            } else {
                player.sendMessage(ChatColor.YELLOW + "⚠ Missile Silo Core assembled! Right-click with a Tactical Missile to load it.");
            }
        } else {
            // Once loaded, any right-click opens the menu whatever is held, so a second missile in
            // hand is not consumed.
            openSiloGUI(player, data);
        }
    }

    /**
     * Same two-step test as the core item: the persistent-data key first, then a firework rocket
     * whose colour-stripped name matches.
     */
    private boolean isMissileItem(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        org.bukkit.persistence.PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        if (plugin.missileItemKey != null && pdc.has(plugin.missileItemKey, org.bukkit.persistence.PersistentDataType.STRING)) {
            return true;
        }
        if (item.getType() == Material.FIREWORK_ROCKET && item.getItemMeta().hasDisplayName()) {
            String stripped = ChatColor.stripColor(item.getItemMeta().getDisplayName());
            return stripped.equalsIgnoreCase("Tactical Missile");
        }
        return false;
    }

    /**
     * Both this handler and onBlockInteract receive every interact event. Here a missile is
     * blocked from normal firework use anywhere except on a valid silo core. event.getItem() also
     * covers an off-hand missile.
     */
    @EventHandler
    public void onPlayerInteractMissile(PlayerInteractEvent event) {
        if (!isMissileItem(event.getItem())) return;
        Action action = event.getAction();
        if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
            // If they click a valid silo core, let the silo block handler run instead
            Block clickedBlock = event.getClickedBlock();
            // A click on a valid silo skips the refusal message, so loading a missile does not
            // also print a warning.
            if (clickedBlock != null && clickedBlock.getType() == Material.SMOKER && isValidSilo(clickedBlock)) {
                return; 
            }
            // Cancelling keeps the firework rocket from being used as a normal rocket.
            event.setCancelled(true);
            Player player = event.getPlayer();
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            player.sendMessage(ChatColor.RED + "⚠ You cannot launch a Tactical Missile by hand!");
            player.sendMessage(ChatColor.YELLOW + "Right-click on an assembled Missile Silo to load and launch it.");
        }
    }

    /**
     * Always clears any existing stand first, so repeated loads never stack several displays on
     * one core.
     */
    private void spawnMissileDisplay(SiloData data) {
        removeMissileDisplay(data);
        // 0.5 centres the stand on the block horizontally, and 0.9 raises it above the smoker's
        // top face.
        Location spawnLoc = data.coreLocation.clone().add(0.5, 0.9, 0.5);
        org.bukkit.entity.ArmorStand stand = (org.bukkit.entity.ArmorStand) spawnLoc.getWorld().spawnEntity(spawnLoc, EntityType.ARMOR_STAND);
        stand.setInvisible(true);
        stand.setGravity(false);
        // A marker stand has no hitbox, so players cannot hit or collide with the decoration.
        stand.setMarker(true);
        stand.getEquipment().setHelmet(new ItemStack(Material.TNT));
        stand.getEquipment().setItemInMainHand(new ItemStack(Material.END_ROD));
        stand.setCustomName("§c§lTactical Missile");
        stand.setCustomNameVisible(true);
        data.displayStand = stand;
    }

    /**
     * Removes the stand only when it is still alive. If the entity has already died, the stale
     * reference stays but fails the isDead check next time.
     */
    private void removeMissileDisplay(SiloData data) {
        if (data.displayStand != null && !data.displayStand.isDead()) {
            data.displayStand.remove();
            data.displayStand = null;
        }
    }

    /**
     * Builds a fresh inventory on every call. Click handling reopens it after each change to
     * refresh counts and lore instead of editing items in place.
     */
    public void openSiloGUI(Player player, SiloData data) {
        Inventory inv = Bukkit.createInventory(player, 27, SILO_GUI_TITLE);
        openSilos.put(player.getUniqueId(), data);

        // Glass filler
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta glassMeta = glass.getItemMeta();
        glassMeta.setDisplayName(" ");
        glass.setItemMeta(glassMeta);
        // Fills all 27 slots with blank-named panes; the control items then overwrite slots 10,
        // 12, 14, 16 and 22. Clicks on pane slots match no branch in onGUIClick and do nothing.
        for (int i = 0; i < 27; i++) {
            inv.setItem(i, glass);
        }

        // TNT Charge display
        ItemStack tntItem = new ItemStack(Material.TNT, Math.max(1, data.tntCount));
        ItemMeta tntMeta = tntItem.getItemMeta();
        tntMeta.setDisplayName("§c§lWarhead TNT Charge");
        // The lore lists the TNT controls. onGUIClick removes up to 16 per right-click, or
        // everything with shift, and adds 1 per left-click, or as much as fits with shift.
        List<String> lore = Arrays.asList(
            "§7Current Load: §e" + data.tntCount + " TNT",
            "§7Explosive Power: §c" + String.format("%.1f", data.getExplosiveStrength()) + " / 20.0",
            "§7(Max 20.0 yield reached at 32 TNT)",
            "",
            "§e[Left-Click] Add 1 TNT from Inventory",
            "§e[Shift-Left-Click] Add Max TNT from Inventory",
            "§c[Right-Click] Remove TNT to Inventory"
        );
        tntMeta.setLore(lore);
        tntItem.setItemMeta(tntMeta);
        inv.setItem(10, tntItem);

        // Target setup
        ItemStack coordItem = new ItemStack(Material.COMPASS);
        ItemMeta coordMeta = coordItem.getItemMeta();
        coordMeta.setDisplayName("§b§lTarget Location");
        // The target is shown with block (floored) coordinates, whatever fractional values a chat
        // entry stored.
        String targetLoreString = data.targetLocation != null 
            ? "X: " + data.targetLocation.getBlockX() + " Y: " + data.targetLocation.getBlockY() + " Z: " + data.targetLocation.getBlockZ() 
            : "§cNot Set (Required)";
        List<String> coordLore = Arrays.asList(
            "§7Target Coordinates:",
            "§f" + targetLoreString,
            "",
            "§e[Left-Click] Lock target to crosshair block",
            "§b[Right-Click] Type X Z coordinates in chat"
        );
        coordMeta.setLore(coordLore);
        coordItem.setItemMeta(coordMeta);
        inv.setItem(12, coordItem);

        // Missile Status
        ItemStack statusItem = new ItemStack(Material.FIREWORK_ROCKET);
        ItemMeta statusMeta = statusItem.getItemMeta();
        // Always reads as armed, because the menu is only reachable for a loaded silo.
        statusMeta.setDisplayName("§a§lMissile Armed");
        statusMeta.setLore(Arrays.asList(
            "§7Status: §aARMED & READY",
            "§7Warhead Power: §c" + String.format("%.1f", data.getExplosiveStrength()) + " / 20.0",
            "§7Target: " + (data.targetLocation != null ? "§aLOCKED" : "§cNOT SET"),
            "§7Range: §eUnlimited"
        ));
        statusItem.setItemMeta(statusMeta);
        inv.setItem(14, statusItem);

        // Launch button
        ItemStack launchItem = new ItemStack(Material.REDSTONE_BLOCK);
        ItemMeta launchMeta = launchItem.getItemMeta();
        launchMeta.setDisplayName("§c§l🚀 LAUNCH MISSILE!");
        // The launch lore shows only X and Z of the target; Y appears on the compass item.
        launchMeta.setLore(Arrays.asList(
            "§7Click to launch missile at locked target!",
            data.targetLocation != null 
                ? "§aTarget: X: " + data.targetLocation.getBlockX() + " Z: " + data.targetLocation.getBlockZ() 
                : "§c⚠ TARGET NOT SET! Click Compass first.",
            "§cWARNING: Causes massive high-yield explosion."
        ));
        launchItem.setItemMeta(launchMeta);
        inv.setItem(16, launchItem);

        // Eject missile
        ItemStack eject = new ItemStack(Material.HOPPER);
        ItemMeta ejectMeta = eject.getItemMeta();
        ejectMeta.setDisplayName("§eRetrieve Missile");
        ejectMeta.setLore(Arrays.asList("§7Click to eject Tactical Missile & TNT back to inventory."));
        eject.setItemMeta(ejectMeta);
        inv.setItem(22, eject);

        player.openInventory(inv);
        player.playSound(player.getLocation(), Sound.BLOCK_IRON_DOOR_OPEN, 1f, 1.2f);
    }

    /**
     * Handles every click in a view with the silo title and acts on the silo whose menu the player
     * opened last, because the inventory keeps no link to its SiloData.
     */
    @EventHandler
    public void onGUIClick(InventoryClickEvent event) {
        if (!event.getView().getTitle().equals(SILO_GUI_TITLE)) return;
        // Cancelled before any other check, so no item can be moved in either the menu or the
        // player's own inventory below it while the view is open.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player player = (Player) event.getWhoClicked();
        // Raw slots 0 to 26 are the menu; 27 and up are the player's inventory, and those clicks
        // are ignored after cancelling.
        int slot = event.getRawSlot();

        if (slot < 0 || slot >= 27) return;

        // Use the silo whose menu this player opened
        SiloData opened = openSilos.get(player.getUniqueId());
        Block coreBlock = opened == null ? null : opened.coreLocation.getBlock();

        // Closes the menu when nothing suitable is found or the chosen block is no longer a
        // smoker.
        if (coreBlock == null || coreBlock.getType() != Material.SMOKER) {
            player.closeInventory();
            return;
        }

        // A smoker that has never been right-clicked has no entry, and an unloaded silo cannot be
        // driven, so both cases close the menu.
        SiloData data = silos.get(coreBlock.getLocation());
        if (data == null || !data.loaded) {
            player.closeInventory();
            return;
        }

        if (slot == 10) { // TNT management
            if (event.isRightClick()) {
                // Remove TNT
                if (data.tntCount > 0) {
                    // Example: with 40 loaded, a right-click returns 16 and leaves 24; a
                    // shift-right-click returns all 40.
                    int removeAmt = event.isShiftClick() ? data.tntCount : Math.min(16, data.tntCount);
                    data.tntCount -= removeAmt;
                    player.getInventory().addItem(new ItemStack(Material.TNT, removeAmt));
                    player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 1f);
                }
            } else {
                // Add TNT
                int maxAdd = 64 - data.tntCount;
                if (maxAdd > 0) {
                    int inInv = countTNT(player);
                    if (inInv > 0) {
                        // Shift adds as much as both capacity and inventory allow: 60 loaded and
                        // 10 held gives min(4, 10) = 4; a plain click always adds 1.
                        int toAdd = event.isShiftClick() ? Math.min(maxAdd, inInv) : 1;
                        data.tntCount += toAdd;
                        // The count was checked against countTNT just before, so the removal asked
                        // for never exceeds what the inventory holds.
                        removeTNT(player, toAdd);
                        player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_GENERIC, 1f, 1.2f);
                    } else {
                        player.sendMessage(ChatColor.RED + "You don't have any TNT in your inventory!");
                    }
                }
            }
            // Reopening rebuilds the menu so the stack size and lore show the new count.
            openSiloGUI(player, data);
        } else if (slot == 12) { // Target coordinates
            if (event.isRightClick()) {
                // Right-click: Prompt for chat coordinates
                player.closeInventory();
                pendingCoordPlayers.put(player.getUniqueId(), data);
                player.sendMessage(ChatColor.GOLD + "=============================================");
                player.sendMessage(ChatColor.AQUA + "🎯 Type target coordinates in chat!");
                player.sendMessage(ChatColor.YELLOW + "Formats accepted: " + ChatColor.WHITE + "X Z " + ChatColor.GRAY + "(e.g. '100 -250') or " + ChatColor.WHITE + "X Y Z " + ChatColor.GRAY + "(e.g. '100 64 -250')");
                player.sendMessage(ChatColor.GRAY + "Type " + ChatColor.RED + "cancel" + ChatColor.GRAY + " to exit coordinate targeting mode.");
                player.sendMessage(ChatColor.GOLD + "=============================================");
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1.2f);
            } else {
                // Left-click: look at target block
                Block targetBlock = player.getTargetBlockExact(200);
                if (targetBlock != null) {
                    // Stores the block's corner location; launchMissile adds 0.5, 1, 0.5 to aim at
                    // the top centre of that block.
                    data.targetLocation = targetBlock.getLocation();
                    player.sendMessage(ChatColor.GREEN + "🎯 Missile target locked to X: " + data.targetLocation.getBlockX() +
                        " Y: " + data.targetLocation.getBlockY() + " Z: " + data.targetLocation.getBlockZ());
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f);
                } else {
                    player.sendMessage(ChatColor.RED + "No block in line of sight to lock target!");
                }
                openSiloGUI(player, data);
            }
        } else if (slot == 22) { // Eject
            // A new missile item from the plugin is handed out, not the stack consumed at loading,
            // and the display stand is cleared so the silo looks empty.
            data.loaded = false;
            removeMissileDisplay(data);
            player.getInventory().addItem(plugin.createMissileItem());
            if (data.tntCount > 0) {
                player.getInventory().addItem(new ItemStack(Material.TNT, data.tntCount));
                data.tntCount = 0;
            }
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 1f, 0.8f);
            player.sendMessage(ChatColor.YELLOW + "Ejected Tactical Missile & TNT from Silo.");
            player.closeInventory();
        } else if (slot == 16) { // Launch
            // Refuses while leaving the menu open, so the player can set a target from the compass
            // right away.
            if (data.targetLocation == null) {
                player.sendMessage(ChatColor.RED + "⚠ Cannot launch missile: Target coordinates are not set!");
                player.sendMessage(ChatColor.YELLOW + "Set target coordinates by Right-clicking the Target Compass to type in chat, or Left-clicking to aim at a block.");
                player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                return;
            }
            player.closeInventory();
            // launchMissile checks the target again and also performs the region check, which can
            // still refuse after the menu has closed.
            launchMissile(player, data);
        }
    }

    /**
     * This chat event may run off the main server thread, so the world reads and target writes for
     * a valid entry are scheduled with runTask.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!pendingCoordPlayers.containsKey(player.getUniqueId())) return;

        // Cancelling keeps coordinate entries, and the word cancel, out of public chat for as long
        // as the player is pending.
        event.setCancelled(true);
        SiloData data = pendingCoordPlayers.get(player.getUniqueId());
        String input = event.getMessage().trim();

        if (input.equalsIgnoreCase("cancel")) {
            pendingCoordPlayers.remove(player.getUniqueId());
            player.sendMessage(ChatColor.YELLOW + "Coordinate entry cancelled.");
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            return;
        }

        // Commas and whitespace both separate tokens, so "100, -250" and "100 -250" both give two
        // parts; trim has already removed leading spaces that would yield an empty first token.
        String[] parts = input.split("[,\\s]+"); // Split by comma or whitespace
        if (parts.length == 2) {
            // X and Z coords (Y defaults to highest block, or 64 if below the world's minimum height)
            try {
                double x = Double.parseDouble(parts[0]);
                double z = Double.parseDouble(parts[1]);
                // parseDouble accepts "NaN" and "Infinity"; throwing here sends those inputs to
                // the same invalid-coordinates message.
                if (!Double.isFinite(x) || !Double.isFinite(z)) {
                    throw new NumberFormatException();
                }
                // Removed before scheduling, so a second message is not captured while the task is
                // queued. A border failure does not re-add it, so the player must press the
                // compass again.
                pendingCoordPlayers.remove(player.getUniqueId());

                // Schedule to run on main server thread
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!isInsideWorldBorder(player.getWorld(), x, z)) {
                        player.sendMessage(ChatColor.RED + "⚠ Target coordinates are outside the world border!");
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        return;
                    }
                    // The highest block at the column decides Y; the int casts truncate toward
                    // zero, so -250.7 looks up column -250.
                    int targetY = player.getWorld().getHighestBlockYAt((int) x, (int) z);
                    if (targetY < player.getWorld().getMinHeight()) {
                        // When the looked-up height is below the world's minimum, Y falls back to
                        // 64.
                        targetY = 64; // fallback
                    }
                    // X and Z are stored unfloored; launchMissile still adds 0.5 to them, so 100.0
                    // becomes 100.5.
                    data.targetLocation = new Location(player.getWorld(), x, targetY, z);
                    player.sendMessage(ChatColor.GREEN + "🎯 Target coordinates locked to X: " + (int) x + " Y: " + targetY + " Z: " + (int) z + "!");
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f);
                    openSiloGUI(player, data);
                });
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + "⚠ Invalid coordinates! Format: X Z (e.g. '100 -250') or X Y Z (e.g. '100 64 -250'). Type 'cancel' to stop.");
            }
        } else if (parts.length == 3) {
            // X, Y and Z coords
            try {
                double x = Double.parseDouble(parts[0]);
                double y = Double.parseDouble(parts[1]);
                double z = Double.parseDouble(parts[2]);
                if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
                    throw new NumberFormatException();
                }
                pendingCoordPlayers.remove(player.getUniqueId());

                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (!isInsideWorldBorder(player.getWorld(), x, z)) {
                        player.sendMessage(ChatColor.RED + "⚠ Target coordinates are outside the world border!");
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        return;
                    }
                    // A typed Y is used as given, with no ground lookup, so the target can be in
                    // the air or underground.
                    data.targetLocation = new Location(player.getWorld(), x, y, z);
                    player.sendMessage(ChatColor.GREEN + "🎯 Target coordinates locked to X: " + (int) x + " Y: " + (int) y + " Z: " + (int) z + "!");
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 2f);
                    openSiloGUI(player, data);
                });
            } catch (NumberFormatException e) {
                player.sendMessage(ChatColor.RED + "⚠ Invalid coordinates! Format: X Z (e.g. '100 -250') or X Y Z (e.g. '100 64 -250'). Type 'cancel' to stop.");
            }
        } else {
            player.sendMessage(ChatColor.RED + "⚠ Invalid format! Type coordinates as 'X Z' or 'X Y Z' (e.g. '500 -1200'), or type 'cancel'.");
        }
    }

    /**
     * Only X and Z matter for the border, so Y is fixed at 0.
     */
    private boolean isInsideWorldBorder(org.bukkit.World world, double x, double z) {
        return world.getWorldBorder().isInside(new Location(world, x, 0, z));
    }

    /**
     * Leaving clears a pending coordinate prompt so it cannot capture chat on the player's next
     * session.
     */
    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        pendingCoordPlayers.remove(event.getPlayer().getUniqueId());
        openSilos.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Consumes the silo's load up front, then leaves all flight and detonation to a timer task
     * that captures the rocket, target, power and player.
     */
    private void launchMissile(Player p, SiloData data) {
        if (data.targetLocation == null) {
            p.sendMessage(ChatColor.RED + "⚠ Cannot launch missile: Target coordinates are not set!");
            p.sendMessage(ChatColor.YELLOW + "Set target coordinates in chat or aim at a block before launching.");
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }
        Location start = data.coreLocation.clone().add(0.5, 1.0, 0.5);
        Location target = data.targetLocation;
        // Only the target is checked against region protection; a refusal returns before anything
        // is consumed, so the silo stays loaded.
        if (!plugin.getRegionSupport().canShootOrDamage(p, target)) {
            p.sendMessage(ChatColor.RED + "Cannot launch missile into a protected region!");
            return;
        }

        // Power is read before tntCount is reset. The silo is emptied immediately, so it can be
        // reloaded while this missile is still flying.
        double power = data.getExplosiveStrength();
        removeMissileDisplay(data);
        data.loaded = false;
        data.tntCount = 0;

        org.bukkit.World world = start.getWorld();
        // Loading both chunks makes sure the launch stand and later teleports and explosions have
        // a loaded world to act on.
        if (!start.getChunk().isLoaded()) start.getChunk().load();
        if (!target.getChunk().isLoaded()) target.getChunk().load();

        // Initial launch effects
        try {
            world.playSound(start, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.5f);
            world.playSound(start, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 2.0f, 1.5f);
        } catch (Throwable ignored) {}

        // Spawn visual rocket armor stand
        org.bukkit.entity.ArmorStand rocket = (org.bukkit.entity.ArmorStand) world.spawnEntity(start, EntityType.ARMOR_STAND);
        rocket.setInvisible(true);
        rocket.setGravity(false);
        if (rocket.getEquipment() != null) {
            rocket.getEquipment().setHelmet(new ItemStack(Material.TNT));
            rocket.getEquipment().setItemInMainHand(new ItemStack(Material.END_ROD));
        }
        rocket.setCustomName("§c§l🚀 Tactical Missile");
        rocket.setCustomNameVisible(true);

        // Flight task: rise above the silo, jump over the target, then drop onto it and detonate
        Location finalTarget = target.clone().add(0.5, 1.0, 0.5);

        // Starts after 1 tick and repeats every 2 ticks; ticks counts runs, not server ticks, and
        // the task cancels itself on detonation.
        new org.bukkit.scheduler.BukkitRunnable() {
            int ticks = 0;
            double currentY = start.getY();
            // The apex is 45 blocks above the higher of launch and target. From y 65 to a target
            // at 71 it is 116, reached after 21 climbs of 2.5.
            double apexY = Math.max(start.getY(), finalTarget.getY()) + 45.0;
            boolean descending = false;

            @Override
            public void run() {
                ticks++;
                if (!descending) {
                    // Vertical ascent
                    currentY += 2.5;
                    Location airborneSpot = start.clone();
                    airborneSpot.setY(currentY);
                    if (rocket.isValid()) {
                        rocket.teleport(airborneSpot);
                    }
                    // Spawn rising rocket flame effects
                    try {
                        world.spawnParticle(Particle.FLAME, airborneSpot, 15, 0.3, 0.3, 0.3, 0.1);
                        world.spawnParticle(Particle.CAMPFIRE_COSY_SMOKE, airborneSpot, 10, 0.2, 0.5, 0.2, 0.05);
                        world.playSound(airborneSpot, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.5f, 0.6f);
                    } catch (Throwable ignored) {}

                    // The climb also ends after more than 25 runs, so it never exceeds 26 × 2.5 =
                    // 65 blocks. The stand is then moved horizontally straight over the target at
                    // apex height.
                    if (currentY >= apexY || ticks > 25) {
                        descending = true;
                        if (!finalTarget.getChunk().isLoaded()) finalTarget.getChunk().load();
                        if (rocket.isValid()) {
                            rocket.teleport(new Location(world, finalTarget.getX(), apexY, finalTarget.getZ()));
                        }
                    }
                } else {
                    // Vertical descent
                    Location current = rocket.isValid() ? rocket.getLocation() : new Location(world, finalTarget.getX(), apexY, finalTarget.getZ());
                    // Falls 3.5 blocks per run: from an apex of 116 to a target at 72 takes
                    // ceil(44 / 3.5) = 13 runs.
                    Location descendSpot = current.clone().subtract(0, 3.5, 0);
                    if (rocket.isValid()) {
                        rocket.teleport(descendSpot);
                    }
                    // Spawn falling missile engine particles
                    try {
                        world.spawnParticle(Particle.FLAME, descendSpot, 20, 0.4, 0.4, 0.4, 0.1);
                        world.spawnParticle(Particle.LAVA, descendSpot, 8, 0.3, 0.3, 0.3, 0.1);
                        world.playSound(descendSpot, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.5f, 1.2f);
                    } catch (Throwable ignored) {}

                    // Detonates on reaching the target height, after more than 70 runs in total
                    // across both phases, or as soon as the stand is gone.
                    if (descendSpot.getY() <= finalTarget.getY() || ticks > 70 || !rocket.isValid()) {
                        // Detonate!
                        try {
                            if (rocket.isValid()) rocket.remove();
                        } catch (Throwable ignored) {}

                        // The chunk is loaded again in case it unloaded during the flight, so the
                        // explosion hits real blocks.
                        if (!finalTarget.getChunk().isLoaded()) finalTarget.getChunk().load();

                        // Blast effects
                        try {
                            world.spawnParticle(Particle.FLASH, finalTarget, 10, 2, 2, 2, 0.0);
                        } catch (Throwable ignored) {}
                        try {
                            world.playSound(finalTarget, Sound.ENTITY_GENERIC_EXPLODE, 3.0f, 0.5f);
                            world.playSound(finalTarget, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, 3.0f, 0.8f);
                        } catch (Throwable ignored) {}

                        // Execute central blast
                        world.createExplosion(finalTarget, (float) power, true, true);

                        // Satellite spread-out cluster explosions for ultra-high yields
                        if (power > 8.0) {
                            // Example: power 20 gives (20 − 8) / 2.5 = 4.8, so 4 satellites of
                            // power 10; power 11 gives 1. With power capped at 20 the count tops
                            // out at 4.
                            int clusters = Math.min((int)((power - 8) / 2.5), 6);
                            for (int i = 0; i < clusters; i++) {
                                // Each offset is uniform within plus or minus power × 0.2, so ±4
                                // blocks at power 20, and the satellites stay at the target's
                                // height.
                                double offsetX = (Math.random() - 0.5) * (power * 0.4);
                                double offsetZ = (Math.random() - 0.5) * (power * 0.4);
                                Location satellite = finalTarget.clone().add(offsetX, 0, offsetZ);
                                world.createExplosion(satellite, (float) (power * 0.5), true, true);
                            }
                        }

                        // The report goes to the launching player even if they have moved far away
                        // or logged out during the flight.
                        p.sendMessage(ChatColor.GOLD + "💥 Tactical Missile detonated at X: " + finalTarget.getBlockX() + " Y: " + finalTarget.getBlockY() + " Z: " + finalTarget.getBlockZ() + " with explosive yield " + String.format("%.1f", power) + "!");
                        cancel();
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 2L);
    }

    /**
     * Any broken smoker removes its entry. A loaded silo drops a new missile item and its TNT at
     * the core; an unloaded one always has zero TNT, because TNT can only be added while loaded.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (block.getType() == Material.SMOKER) {
            Location loc = block.getLocation();
            SiloData data = silos.remove(loc);
            if (data != null && data.loaded) {
                removeMissileDisplay(data);
                block.getWorld().dropItemNaturally(block.getLocation(), plugin.createMissileItem());
                if (data.tntCount > 0) {
                    block.getWorld().dropItemNaturally(block.getLocation(), new ItemStack(Material.TNT, data.tntCount));
                }
            }
        }
    }

    /**
     * Sums the amounts of every TNT stack that getContents returns.
     */
    private int countTNT(Player p) {
        int amt = 0;
        for (ItemStack i : p.getInventory().getContents()) {
            if (i != null && i.getType() == Material.TNT) {
                amt += i.getAmount();
            }
        }
        return amt;
    }

    /**
     * Takes TNT from stacks in inventory order until amt is covered. Example: amt 10 over stacks
     * of 4 and 20 empties the first, leaving 6, then cuts the second to 14.
     */
    private void removeTNT(Player p, int amt) {
        for (ItemStack i : p.getInventory().getContents()) {
            if (i != null && i.getType() == Material.TNT) {
                if (i.getAmount() > amt) {
                    i.setAmount(i.getAmount() - amt);
                    break;
                } else {
                    amt -= i.getAmount();
                    i.setAmount(0);
                }
            }
        }
    }
}
