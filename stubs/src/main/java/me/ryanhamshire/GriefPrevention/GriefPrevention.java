// Stand-in for GriefPrevention (no registry serves it): the GriefPrevention plugin (--with GriefPrevention), its claims and PvP setting read from plugins/GriefPrevention/claims.yml.
package me.ryanhamshire.GriefPrevention;

import java.io.File;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class GriefPrevention extends JavaPlugin {
  public static GriefPrevention instance;
  public DataStore dataStore;
  private boolean pvpRulesApply;

  /** pvpRulesApply: true|false, claims: <id>: {lesser: {x, z}, greater: {x, z}, owner: <name>, builders: [<name>...]}. */
  @Override public void onEnable() {
    instance = this;
    dataStore = new DataStore() { };
    YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "claims.yml"));
    pvpRulesApply = file.getBoolean("pvpRulesApply");
    ConfigurationSection claims = file.getConfigurationSection("claims");
    if (claims != null) {
      for (String id : claims.getKeys(false)) {
        ConfigurationSection c = claims.getConfigurationSection(id);
        dataStore.claims.add(new Claim(c.getInt("lesser.x"), c.getInt("lesser.z"), c.getInt("greater.x"), c.getInt("greater.z"),
            c.getString("owner"), c.getStringList("builders")));
      }
    }
    getLogger().info(dataStore.claims.size() + " claim(s) loaded from claims.yml, PvP rules " + (pvpRulesApply ? "apply" : "do not apply"));
  }

  /** Whether PvP rules apply in claims: the one setting pvpRulesApply of claims.yml, the same in every world. */
  public boolean pvpRulesApply(org.bukkit.World world) { return pvpRulesApply; }
}
