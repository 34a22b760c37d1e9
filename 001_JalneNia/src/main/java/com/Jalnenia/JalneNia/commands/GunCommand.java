/*
 * Runs the /gun command and its tab completion. onCommand lowercases the first argument and shows
 * help for anything in neither subcommand list. It checks jalnenia.use for buy and modify and
 * jalnenia.admin for the rest, then hands off to one handler per subcommand. The give handlers
 * read, in order, a type argument, an optional amount and an optional player name; the first
 * failure sends its own message and ends the command. Every reply goes through msg, which turns
 * alternating key/value arguments into placeholders. onTabComplete offers subcommands by
 * permission, then type names or online player names by position, filtered by the prefix of the
 * last argument.
 */
package com.Jalnenia.JalneNia.commands;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.enums.AttachmentType;
import com.Jalnenia.JalneNia.enums.GrenadeType;
import com.Jalnenia.JalneNia.managers.AmmoManager;
import com.Jalnenia.JalneNia.util.CatalogTags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * /gun 命令
 * 打开商店与改装界面、发放枪械/弹药/投掷物/配件、重载配置、切换语言
 */
public class GunCommand implements CommandExecutor, TabCompleter {

    /** 需要 jalnenia.use 的子命令，其余需要 jalnenia.admin */
    private static final List<String> USER_SUBCOMMANDS = Arrays.asList("buy", "modify");
    /**
     * The two lists decide both the permission and the help output: sendHelp prints user
     * subcommands first, then admin ones, in list order, and a word in neither list only produces
     * help.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = Arrays.asList(
            "list", "give", "ammo", "grenade", "attachment", "reload", "lang");

    private final JalneNia plugin;
    /** GunManager 的 AmmoManager 不对外提供；该类无状态，单独的实例行为相同 */
    private final AmmoManager ammoManager;
    /** 与 AmmoData 读取弹匣时使用的键相同 */
    private final NamespacedKey magazineAmmoKey;

    public GunCommand(JalneNia plugin) {
        this.plugin = plugin;
        this.ammoManager = new AmmoManager();
        // The key's namespace comes from the plugin, so given guns carry the tag as
        // jalnenia:magazine_ammo.
        this.magazineAmmoKey = new NamespacedKey(plugin, "magazine_ammo");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments sub is "", which is in neither list, so a bare /gun shows help.
        // Locale.ROOT keeps the lowercasing the same whatever the server's default locale is.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "";
        if (!USER_SUBCOMMANDS.contains(sub) && !ADMIN_SUBCOMMANDS.contains(sub)) {
            sendHelp(sender);
            return true;
        }
        // By this point sub is in exactly one list, so anything that is not a user subcommand
        // needs the admin permission.
        if (!sender.hasPermission(USER_SUBCOMMANDS.contains(sub) ? "jalnenia.use" : "jalnenia.admin")) {
            sender.sendMessage(msg("permission.no_permission"));
            return true;
        }

        switch (sub) {
            case "buy":
                handleBuy(sender);
                break;
            case "modify":
                handleModify(sender);
                break;
            case "list":
                handleList(sender);
                break;
            case "give":
                handleGive(sender, args);
                break;
            case "ammo":
                handleAmmo(sender, args);
                break;
            case "grenade":
                handleGrenade(sender, args);
                break;
            case "attachment":
                handleAttachment(sender, args);
                break;
            case "reload":
                handleReload(sender);
                break;
            case "lang":
                handleLang(sender, args);
                break;
            default:
                break;
        }
        // Every path has already sent its own reply, and returning true stops Bukkit from also
        // printing the command's usage text.
        return true;
    }

    private void handleBuy(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(msg("command.player_only"));
            return;
        }
        // The toggle is read on each call, so turning buy_system.enabled off and running /gun
        // reload takes effect on the next /gun buy.
        if (!plugin.getConfigManager().isBuySystemEnabled()) {
            sender.sendMessage(msg("command.buy_disabled"));
            return;
        }
        plugin.getBuyGUI().openBuyGUI((Player) sender);
    }

    private void handleModify(CommandSender sender) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(msg("command.player_only"));
            return;
        }
        // The GUI itself answers modify.no_gun_held when the main hand holds no gun.
        plugin.getModificationGUIListener().getModificationGUI().openModificationGUI((Player) sender);
    }

    private void handleList(CommandSender sender) {
        List<String> ids = plugin.getConfigManager().listGunDefinitionIds();
        if (ids.isEmpty()) {
            sender.sendMessage(msg("command.no_guns"));
            return;
        }
        // Sorting makes the output order independent of the order in guns.yml, e.g. aa12, ak74,
        // aug, awm.
        Collections.sort(ids);
        sender.sendMessage(msg("command.list_header", "count", String.valueOf(ids.size())));
        for (String id : ids) {
            GunDefinition def = plugin.getConfigManager().getGunDefinition(id);
            // If a definition cannot be looked up by its own listed id, the id is printed in place
            // of the display name.
            sender.sendMessage(msg("command.list_entry", "id", id, "name", def != null ? def.getDisplayName() : id));
        }
    }

    private void handleGive(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(msg("command.help.give"));
            return;
        }
        GunDefinition def = plugin.getConfigManager().getGunDefinition(args[1]);
        if (def == null) {
            sender.sendMessage(msg("command.unknown_gun", "gun", args[1]));
            return;
        }
        // The player name is the third word, as in /gun give p250 Bob; without it the sender
        // receives the gun.
        Player target = resolveTarget(sender, args, 2);
        if (target == null) {
            return;
        }
        giveItem(target, createGunItemStack(def));
        sender.sendMessage(msg("command.gun_given", "gun", def.getDisplayName(), "player", target.getName()));
    }

    private void handleAmmo(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(msg("command.help.ammo"));
            return;
        }
        AmmoType ammoType = parseAmmoType(args[1]);
        if (ammoType == null) {
            sender.sendMessage(msg("command.unknown_ammo", "ammo", args[1]));
            return;
        }
        // The default is 64 and there is no upper limit. The player name comes only after the
        // amount, so naming a player requires an explicit amount, e.g. /gun ammo 762 32 Bob.
        int amount = parseAmount(sender, args, 2, 64);
        if (amount <= 0) {
            return;
        }
        Player target = resolveTarget(sender, args, 3);
        if (target == null) {
            return;
        }
        ammoManager.giveAmmo(target, ammoType, amount);
        sender.sendMessage(msg("command.ammo_given", "amount", String.valueOf(amount),
                "ammo", ammoType.getLocalizedDisplayName(), "player", target.getName()));
    }

    private void handleGrenade(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(msg("command.help.grenade"));
            return;
        }
        GrenadeType grenadeType;
        try {
            // Matches the enum constant name case-insensitively, e.g. t13 becomes T13. Any other
            // word ends up in the catch and gets the unknown-grenade message.
            grenadeType = GrenadeType.valueOf(args[1].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            sender.sendMessage(msg("command.unknown_grenade", "grenade", args[1]));
            return;
        }
        // Grenades default to 16, unlike ammo's 64; zero, negative or non-numeric values are
        // rejected by parseAmount, which has already replied.
        int amount = parseAmount(sender, args, 2, 16);
        if (amount <= 0) {
            return;
        }
        Player target = resolveTarget(sender, args, 3);
        if (target == null) {
            return;
        }
        giveItem(target, plugin.getGrenadeManager().createGrenadeItem(grenadeType, amount));
        sender.sendMessage(msg("command.grenade_given", "amount", String.valueOf(amount),
                "grenade", grenadeType.getLocalizedDisplayName(), "player", target.getName()));
    }

    private void handleAttachment(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(msg("command.help.attachment"));
            return;
        }
        AttachmentType attachmentType = null;
        // Attachments are matched on their getKey text, ignoring case, not on the enum name;
        // rifle_grip is an example. The first matching type wins.
        for (AttachmentType type : AttachmentType.values()) {
            if (type.getKey().equalsIgnoreCase(args[1])) {
                attachmentType = type;
                break;
            }
        }
        if (attachmentType == null) {
            sender.sendMessage(msg("command.unknown_attachment", "attachment", args[1]));
            return;
        }
        Player target = resolveTarget(sender, args, 2);
        if (target == null) {
            return;
        }
        giveItem(target, plugin.getModificationManager().buildAttachmentItemStack(attachmentType));
        sender.sendMessage(msg("command.attachment_given", "attachment", attachmentType.getLocalizedDisplayName(),
                "player", target.getName()));
    }

    private void handleReload(CommandSender sender) {
        // Config first, so the language reload reads the language set in the new config.yml, and
        // the recoil cache is rebuilt from the newly loaded guns.yml.
        plugin.getConfigManager().reloadConfig();
        plugin.getLanguageManager().reloadLanguages();
        plugin.getRecoilManager().rebuildFromConfig();
        sender.sendMessage(msg("command.reloaded"));
    }

    private void handleLang(CommandSender sender, String[] args) {
        String[] available = plugin.getLanguageManager().getAvailableLanguages();
        String availableText = String.join(", ", available);
        // With no code given, the command only reports the current language and the list of
        // choices; nothing changes.
        if (args.length < 2) {
            sender.sendMessage(msg("command.language_current",
                    "language", plugin.getLanguageManager().getCurrentLanguage(), "available", availableText));
            return;
        }
        for (String code : available) {
            if (code.equalsIgnoreCase(args[1])) {
                // The code passed on is the list's own spelling, so /gun lang ZH_cn sets zh_CN.
                plugin.getLanguageManager().setLanguage(code);
                sender.sendMessage(msg("command.language_switched", "language", code));
                return;
            }
        }
        // An unknown code leaves the current language as it was.
        sender.sendMessage(msg("command.unknown_language", "language", args[1], "available", availableText));
    }

    /**
     * 创建枪械物品：材质、目录 ID 标签、模型数据、名称、满弹匣，以及改装所需的 "ID: " 描述行
     */
    public ItemStack createGunItemStack(GunDefinition def) {
        // A null definition gives a null result. handleGive never passes one, because it checks
        // the lookup first.
        if (def == null) {
            return null;
        }
        ItemStack item = new ItemStack(def.getMaterial(), 1);
        ItemMeta meta = item.getItemMeta();
        // For a material whose meta is null, such as AIR, a bare item is returned with no name, ID
        // line, tags or magazine count.
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + def.getDisplayName());
            // ModificationManager and AmmoData take the text after "ID: " as the item id; without
            // this line no attachment can be installed on the gun.
            List<String> lore = new ArrayList<>();
            // A fresh UUID on each call gives every gun its own ID line. Two AK74s given in a row
            // therefore have different lore and don't stack.
            lore.add(ChatColor.DARK_GRAY + "ID: " + UUID.randomUUID());
            meta.setLore(lore);
            CatalogTags.applyGun(meta, plugin, def.getId());
            meta.setCustomModelData(CatalogTags.gunCustomModelData(def.getId()));
            // The gun starts with a full magazine, e.g. 30 for the default ak74.
            meta.getPersistentDataContainer().set(magazineAmmoKey, PersistentDataType.INTEGER, def.getMagazine());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * 放入背包，放不下的部分掉落在玩家脚下
     */
    private void giveItem(Player player, ItemStack item) {
        // addItem returns the leftovers keyed by argument index and an empty map when everything
        // fits. Each leftover stack is dropped at the player's feet, so nothing is lost when the
        // inventory is full.
        HashMap<Integer, ItemStack> excess = player.getInventory().addItem(item);
        for (ItemStack rest : excess.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), rest);
        }
    }

    /**
     * 目标玩家：给出名字时为该在线玩家，否则为执行者本人；找不到时发送提示并返回 null
     */
    private Player resolveTarget(CommandSender sender, String[] args, int index) {
        // An explicit name is used even when the sender is a player, and it lets the console give
        // items. The not-found message is sent here, so callers only need to return on null.
        if (args.length > index) {
            Player target = Bukkit.getPlayer(args[index]);
            if (target == null) {
                sender.sendMessage(msg("command.player_not_found", "player", args[index]));
            }
            return target;
        }
        // With no name given, only a player sender can be the target; the console gets the
        // player-only message.
        if (sender instanceof Player) {
            return (Player) sender;
        }
        sender.sendMessage(msg("command.player_only"));
        return null;
    }

    /**
     * 数量参数，缺省时为 defaultAmount；无效时发送提示并返回 -1
     */
    private int parseAmount(CommandSender sender, String[] args, int index, int defaultAmount) {
        // Worked cases: no argument gives the default, "5" gives 5, "0", "-3" or "abc" give a
        // message and -1. A number too large for an int also throws NumberFormatException and is
        // reported as invalid.
        if (args.length <= index) {
            return defaultAmount;
        }
        try {
            int amount = Integer.parseInt(args[index]);
            if (amount > 0) {
                return amount;
            }
        } catch (NumberFormatException ignored) {
            // 在下方提示
        }
        sender.sendMessage(msg("command.invalid_amount", "amount", args[index]));
        return -1;
    }

    /**
     * 与 guns.yml 的 ammo 写法相同：9mm、762 或 ammo_9mm 均可
     */
    private AmmoType parseAmmoType(String raw) {
        // Examples: " 762 " becomes AMMO_762 and ammo_762 stays AMMO_762. The prefix is only added
        // when absent, so a name is never prefixed twice.
        String name = raw.trim().toUpperCase(Locale.ROOT);
        if (!name.startsWith("AMMO_")) {
            name = "AMMO_" + name;
        }
        try {
            return AmmoType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Help lists every subcommand, whatever permissions the sender has.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(msg("command.help.header"));
        for (String sub : USER_SUBCOMMANDS) {
            sender.sendMessage(msg("command.help." + sub));
        }
        for (String sub : ADMIN_SUBCOMMANDS) {
            sender.sendMessage(msg("command.help." + sub));
        }
    }

    /**
     * 取消息并替换占位符，参数为键值交替
     */
    private String msg(String key, String... keyValues) {
        // Arguments are taken two at a time, so a trailing key with no value is dropped. For
        // example, "gun","AK74","player","Steve" becomes {gun=AK74, player=Steve}.
        Map<String, String> placeholders = new HashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            placeholders.put(keyValues[i], keyValues[i + 1]);
        }
        return plugin.getLanguageManager().getMessage(key, placeholders);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        // A sender with both permissions sees all nine subcommands; one with neither gets an empty
        // list.
        if (args.length == 1) {
            if (sender.hasPermission("jalnenia.use")) {
                options.addAll(USER_SUBCOMMANDS);
            }
            if (sender.hasPermission("jalnenia.admin")) {
                options.addAll(ADMIN_SUBCOMMANDS);
            }
        } else if (args.length > 1 && sender.hasPermission("jalnenia.admin")) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (args.length == 2) {
                switch (sub) {
                    case "give":
                        options.addAll(plugin.getConfigManager().listGunDefinitionIds());
                        break;
                    case "ammo":
                        for (AmmoType type : AmmoType.values()) {
                            // Suggests the full lowercase enum name, e.g. ammo_762, which
                            // parseAmmoType accepts because it keeps an existing AMMO_ prefix.
                            options.add(type.name().toLowerCase(Locale.ROOT));
                        }
                        break;
                    case "grenade":
                        for (GrenadeType type : GrenadeType.values()) {
                            options.add(type.name().toLowerCase(Locale.ROOT));
                        }
                        break;
                    case "attachment":
                        for (AttachmentType type : AttachmentType.values()) {
                            // These are the same keys handleAttachment matches against.
                            options.add(type.getKey());
                        }
                        break;
                    case "lang":
                        options.addAll(Arrays.asList(plugin.getLanguageManager().getAvailableLanguages()));
                        break;
                    default:
                        break;
                }
            } else if ((args.length == 3 && (sub.equals("give") || sub.equals("attachment")))
                    || (args.length == 4 && (sub.equals("ammo") || sub.equals("grenade")))) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    options.add(player.getName());
                }
            }
        }

        // The last word is the prefix being typed, compared ignoring case. After a trailing space
        // it is "", which matches every option. For example, "g" as the first word leaves give and
        // grenade, sorted.
        String prefix = args.length > 0 ? args[args.length - 1].toLowerCase(Locale.ROOT) : "";
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                matches.add(option);
            }
        }
        Collections.sort(matches);
        return matches;
    }
}
