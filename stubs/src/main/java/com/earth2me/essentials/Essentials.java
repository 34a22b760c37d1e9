// Stand-in for an economy plugin (no registry serves one): Essentials (--with Essentials) with the balances of plugins/Essentials/balances.yml, its console command `eco take <player> <amount>`, and Vault's PlaceholderAPI expansion `vault` that answers %vault_eco_balance%.
package com.earth2me.essentials;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class Essentials extends JavaPlugin {
  private final Map<String, Double> balances = new HashMap<>();

  /** balances.yml holds `<name>: <amount>` lines; the expansion is registered when PlaceholderAPI is on the server. */
  @Override public void onEnable() {
    YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "balances.yml"));
    for (String name : file.getKeys(false)) balances.put(name.toLowerCase(Locale.ROOT), file.getDouble(name));
    getLogger().info(balances.size() + " balance(s) loaded from balances.yml");
    if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) return;
    new PlaceholderExpansion() {
      @Override public String getIdentifier() { return "vault"; }
      @Override public String getAuthor() { return "stand-in"; }
      @Override public String getVersion() { return "1.0"; }
      @Override public String onPlaceholderRequest(Player player, String params) {
        return player != null && params.equals("eco_balance") ? String.valueOf(balance(player.getName())) : null;
      }
    }.register();
  }

  /** A player's balance: 0 for a player with none on record. */
  double balance(String name) { return balances.getOrDefault(name.toLowerCase(Locale.ROOT), 0.0); }

  /** eco take <player> <amount>: a positive amount, no more than the balance, from a player with a balance or who has played. */
  @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (args.length != 3 || !args[0].equalsIgnoreCase("take")) return false;
    String name = args[1];
    if (!balances.containsKey(name.toLowerCase(Locale.ROOT)) && !getServer().getOfflinePlayer(name).hasPlayedBefore()) {
      sender.sendMessage("Error: player " + name + " not found.");
      return true;
    }
    double amount;
    try {
      amount = Double.parseDouble(args[2]);
    } catch (NumberFormatException e) {
      amount = Double.NaN;
    }
    double balance = balance(name);
    if (!(amount > 0)) {
      sender.sendMessage("Error: " + args[2] + " is not a valid amount.");
      return true;
    }
    if (amount > balance) {
      sender.sendMessage("Error: " + name + " has only " + balance + ".");
      return true;
    }
    balances.put(name.toLowerCase(Locale.ROOT), balance - amount);
    sender.sendMessage("Took " + amount + " from " + name + "; balance now " + (balance - amount) + ".");
    return true;
  }
}
