/*
 * Loads the plugin's settings from config.yml and gun definitions from guns.yml, fills in any
 * missing config keys with built-in defaults, and saves the file back when anything was added.
 * loadConfig runs the whole pass in a fixed order. It creates config.yml from a language-matched
 * template if the file is absent, reloads it, and runs the ensure methods that add defaults. If
 * any of them changed the config, it saves and reloads. It then reads settings, buy-system prices,
 * grenade values, guns.yml definitions and default_guns overrides into fields. Every getter reads
 * only those fields, so edits on disk take effect only after loadConfig or reloadConfig runs
 * again.
 */
package com.Jalnenia.JalneNia.managers;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.config.GunDefinition;
import com.Jalnenia.JalneNia.config.GunYamlParser;
import com.Jalnenia.JalneNia.enums.AmmoType;
import com.Jalnenia.JalneNia.enums.AttachmentType;
import com.Jalnenia.JalneNia.enums.GrenadeType;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    /** 标记文件：存在时表示默认 guns.yml 已释放过，guns.yml 缺失时不再自动从 jar 还原。 */
    private static final String GUNS_YML_MARKER = ".jalnenia_guns_yml_installed";

    /**
     * Owning plugin: supplies the data folder, the Bukkit config object, bundled resources, the
     * logger and the language manager that builds every logged message.
     */
    private final JalneNia plugin;

    // 配置值
    private boolean disableLeftClick;
    /**
     * Read from settings.disable_right_click_interaction in loadSettings, with true as the
     * fallback when the key is unset.
     */
    private boolean disableRightClickInteraction;
    /**
     * Set in loadSettings, which runs before guns.yml and default_guns are read, so those later
     * steps of the same load already log with the new value.
     */
    private boolean debugMode;
    private boolean buySystemEnabled;
    /**
     * Keys are lower-cased with Locale.ROOT when stored, so getGunPrice lookups ignore case. The
     * map stays empty when the buy system is disabled.
     */
    private Map<String, Double> gunPrices;
    /**
     * Keys are stored exactly as spelled in the config, so getAttachmentPrice matches them
     * case-sensitively.
     */
    private Map<String, Double> attachmentPrices; // 配件价格映射
    private String balancePlaceholder;
    private String deductCommand;
    /** {@code vault} 或 {@code item} */
    private String buyCurrencyType;
    /** 物品货币材质（item 模式） */
    private Material buyCurrencyItemMaterial;
    /** guns.yml 中的枪械定义 */
    private Map<String, GunDefinition> gunDefinitions;

    // 抛投物配置
    private Map<String, Double> grenadeDurations;  // 手雷类型 -> 持续时间（秒）
    /**
     * Holds only entries whose configured damage is zero or more. Negative or non-numeric values
     * are left out, so the getter returns the caller's default for them.
     */
    private Map<String, Double> grenadeDamages;    // 手雷类型 -> 伤害（点数，1点=0.5颗心）
    private Map<String, Double> grenadeMinDamages; // 手雷类型 -> 最小伤害（点数）

    // 默认枪械配置覆盖
    private Map<String, DefaultGunOverride> defaultGunOverrides;


    /**
     * Loading runs at once, so every field is filled when the constructor returns. The plugin's
     * language manager must already be available, because loading logs through it unconditionally.
     */
    public ConfigManager(JalneNia plugin) {
        this.plugin = plugin;
        loadConfig();
    }


    /**
     * 加载配置文件
     * 如果配置文件不存在，根据服务器系统语言自动选择对应的配置文件模板
     * zh_CN 使用 config_zh_CN.yml，其他语言使用 config_en_US.yml
     * 如果配置文件不完整，自动使用默认值并保存到配置文件
     */
    public void loadConfig() {
        // 检查配置文件是否存在
        detectAndSetupConfigFile();
        
        // Re-reads config.yml from disk so edits made since the last load are seen. The overrides
        // map is cleared right after, so default_guns entries removed from the file do not survive
        // a reload.
        plugin.reloadConfig();
        if (defaultGunOverrides != null) {
            defaultGunOverrides.clear();
        }
        // The ensure methods below write defaults into this in-memory object. Nothing reaches disk
        // unless at least one of them reports a change.
        FileConfiguration config = plugin.getConfig();
        
        // 检查并自动完成配置文件
        boolean configChanged = false;
        // The results are combined into one flag so a single save covers every default added
        // during this pass.
        if (ensureDefaultConfig(config)) {
            configChanged = true;
        }
        if (ensureAttachmentPricesConfig(config)) {
            configChanged = true;
        }
        if (ensureStatisticsCommandsConfig(config)) {
            configChanged = true;
        }
        // 确保语言配置存在
        if (!config.contains("language")) {
            config.set("language", "zh_CN");
            configChanged = true;
        }
        
        // 如果配置有变化，保存并重新加载配置对象
        if (configChanged) {
            // If saving fails, the in-memory config still holds the added defaults, so this run
            // continues with them while the file on disk stays as it was.
            try {
                File configFile = new File(plugin.getDataFolder(), "config.yml");
                config.save(configFile);
                // 重新加载配置，确保获取最新的配置对象
                plugin.reloadConfig();
                config = plugin.getConfig();
                // 使用选定的语言输出消息
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("config.auto_completed"));
            } catch (Exception e) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("error", e.getMessage());
                plugin.getLogger().warning(plugin.getLanguageManager().getMessage("config.save_error", placeholders));
                e.printStackTrace();
            }
        }
        
        // 加载各个配置项
        loadSettings(config);
        // Must come after loadSettings, because loading guns.yml checks debugMode, which
        // loadSettings has just set for this load.
        loadGunDefinitionsFromFile();
        loadDefaultGunOverrides(config);
    }

    /**
     * 首次加载插件时，根据服务器系统语言自动选择配置文件模板并生成config.yml
     * 如果配置文件已存在，则跳过
     */
    private void detectAndSetupConfigFile() {
        // Template selection happens only when config.yml is missing. An existing file is never
        // overwritten here.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        
        // 如果配置文件已存在，不需要创建
        if (configFile.exists()) {
            return;
        }
        
        // 检测服务器系统语言
        String serverLanguage = detectServerLanguage();
        
        // 根据语言选择配置文件模板
        String configTemplateName;
        // Only the exact code zh_CN selects the Chinese template. detectServerLanguage returns
        // either that code or en_US.
        if ("zh_CN".equals(serverLanguage)) {
            configTemplateName = "config_zh_CN.yml";
        } else {
            // 默认使用英文版本
            configTemplateName = "config_en_US.yml";
        }
        
        // 尝试从资源中复制对应语言的配置文件模板
        try (InputStream inputStream = plugin.getResource(configTemplateName)) {
            // getResource returns null when the jar lacks the named template. In that case the
            // plugin's bundled config.yml is saved instead.
            if (inputStream != null) {
                // 复制配置文件模板
                Files.copy(inputStream, configFile.toPath());
                plugin.getLogger().info("Detected server language: " + serverLanguage + ", using config file: " + configTemplateName);
            } else {
                // 如果模板不存在，使用默认的config.yml
                plugin.saveDefaultConfig();
                plugin.getLogger().warning("Config template not found: " + configTemplateName + ", using default config.yml");
            }
        } catch (Exception e) {
            // 如果复制失败，使用默认的config.yml
            plugin.saveDefaultConfig();
            // Any exception during the copy also falls back to saveDefaultConfig. For instance, if
            // the data folder does not exist yet, Files.copy throws, and saveDefaultConfig then
            // creates the folder and the file.
            plugin.getLogger().warning("Failed to copy config template: " + configTemplateName + " - " + e.getMessage() + ", using default config.yml");
        }
    }
    
    /**
     * 检测服务器系统语言
     * @return 语言代码（"zh_CN" 或 "en_US"）
     */
    private String detectServerLanguage() {
        // 根据 JVM 的语言和国家属性检测
        String language = System.getProperty("user.language", "");
        String country = System.getProperty("user.country", "");
        // Chinese is chosen for any language starting with zh or for country CN, TW or HK. For
        // example, user.language=en with user.country=TW still yields zh_CN. Unset properties read
        // as empty strings and give en_US.
        if (language.toLowerCase().startsWith("zh")
                || "CN".equalsIgnoreCase(country)
                || "TW".equalsIgnoreCase(country)
                || "HK".equalsIgnoreCase(country)) {
            return "zh_CN";
        }

        return "en_US";
    }
    
    /**
     * 确保默认配置项存在，如果不存在则添加默认值
     * @param config 配置对象
     * @return 如果有修改返回 true
     */
    private boolean ensureDefaultConfig(FileConfiguration config) {
        // Each check adds only what is absent or malformed, so values an admin has set are kept. A
        // default entry the admin deletes, such as one grenade type or one gun price, is written
        // back on the next load.
        boolean changed = false;
        
        // 确保语言配置存在
        if (!config.contains("language")) {
            config.set("language", "zh_CN");
            changed = true;
        }
        
        // 确保抛投物配置存在（默认值）
        // 默认值：high_explosive(手雷): 持续时间5秒, 伤害40点(20颗心), 最小伤害2点(1颗心)
        //         molotov(燃烧瓶): 持续时间15秒, 伤害4点(2颗心), 最小伤害0
        //         smoke(烟雾弹): 持续时间30秒, 伤害0, 最小伤害0
        //         t13(干扰器): 持续时间0, 伤害20点(10颗心), 最小伤害0
        String[] grenadeTypes = {"high_explosive", "molotov", "smoke", "t13"};
        // These three arrays are indexed in step with grenadeTypes. Index 1, for example, gives
        // molotov a duration of 15.0, damage of 4.0 and a minimum of 0.0. Any type added to
        // grenadeTypes needs a value at the same index in all three arrays.
        double[] defaultDurations = {5.0, 15.0, 30.0, 0.0};
        double[] defaultDamages = {40.0, 4.0, 0.0, 20.0}; // 伤害点数：40点 = 20颗心
        double[] defaultMinDamages = {2.0, 0.0, 0.0, 0.0}; // 最小伤害点数：2点 = 1颗心
        
        // Three cases follow: no grenades key at all, a grenades section that may lack some types
        // or fields, and a grenades key that holds a plain value instead of a section.
        if (!config.contains("grenades")) {
            // 如果grenades节点不存在，创建并添加所有默认值
            for (int i = 0; i < grenadeTypes.length; i++) {
                config.set("grenades." + grenadeTypes[i] + ".duration", defaultDurations[i]);
                config.set("grenades." + grenadeTypes[i] + ".damage", defaultDamages[i]);
                config.set("grenades." + grenadeTypes[i] + ".min_damage", defaultMinDamages[i]);
            }
            changed = true;
        } else {
            // 如果grenades节点存在，检查每个投掷物的配置
            ConfigurationSection grenadesSection = config.getConfigurationSection("grenades");
            if (grenadesSection != null) {
                Set<String> existingGrenadeKeys = grenadesSection.getKeys(false);
                for (int i = 0; i < grenadeTypes.length; i++) {
                    String grenadeType = grenadeTypes[i];
                    String grenadePath = "grenades." + grenadeType;
                    
                    // 如果投掷物节点不存在，创建它并添加所有默认值
                    if (!existingGrenadeKeys.contains(grenadeType)) {
                        config.set(grenadePath + ".duration", defaultDurations[i]);
                        config.set(grenadePath + ".damage", defaultDamages[i]);
                        config.set(grenadePath + ".min_damage", defaultMinDamages[i]);
                        changed = true;
                    } else {
                        // 投掷物节点存在，检查 duration、damage 和 min_damage 字段
                        ConfigurationSection grenadeSection = grenadesSection.getConfigurationSection(grenadeType);
                        // A type key that holds a plain value instead of a section gets all three
                        // defaults. Setting the nested paths puts a section in place of the value.
                        if (grenadeSection == null) {
                            // 如果节点存在但不是ConfigurationSection，重新创建
                            config.set(grenadePath + ".duration", defaultDurations[i]);
                            config.set(grenadePath + ".damage", defaultDamages[i]);
                            config.set(grenadePath + ".min_damage", defaultMinDamages[i]);
                            changed = true;
                        } else {
                            // 检查duration字段
                            Object durationValue = config.get(grenadePath + ".duration");
                            // A field counts as valid only if it is a number. A quoted value such
                            // as '5' or an empty field is replaced by the default. Negative
                            // numbers pass this check and are only dropped later, when
                            // loadGrenadeConfig reads them.
                            if (durationValue == null || !(durationValue instanceof Number)) {
                                config.set(grenadePath + ".duration", defaultDurations[i]);
                                changed = true;
                            }
                            
                            // 检查damage字段
                            Object damageValue = config.get(grenadePath + ".damage");
                            if (damageValue == null || !(damageValue instanceof Number)) {
                                config.set(grenadePath + ".damage", defaultDamages[i]);
                                changed = true;
                            }
                            
                            // 检查min_damage字段
                            Object minDamageValue = config.get(grenadePath + ".min_damage");
                            if (minDamageValue == null || !(minDamageValue instanceof Number)) {
                                config.set(grenadePath + ".min_damage", defaultMinDamages[i]);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // 如果无法获取ConfigurationSection，直接使用config.set添加所有默认值
                for (int i = 0; i < grenadeTypes.length; i++) {
                    // Reached when grenades holds a plain value: writing the nested paths replaces
                    // it with a full set of defaults for all four types.
                    config.set("grenades." + grenadeTypes[i] + ".duration", defaultDurations[i]);
                    config.set("grenades." + grenadeTypes[i] + ".damage", defaultDamages[i]);
                    config.set("grenades." + grenadeTypes[i] + ".min_damage", defaultMinDamages[i]);
                }
                changed = true;
            }
        }
        
        // 确保 buy_system 节点存在
        if (!config.contains("buy_system")) {
            config.createSection("buy_system");
            changed = true;
        }
        
        // 确保 buy_system.enabled 存在
        if (!config.contains("buy_system.enabled")) {
            config.set("buy_system.enabled", true);
            changed = true;
        }
        
        // 确保 buy_system.gun_prices 节点存在
        if (!config.contains("buy_system.gun_prices")) {
            config.createSection("buy_system.gun_prices");
            changed = true;
        }
        
        // 确保默认枪械价格存在
        Map<String, Double> defaultPrices = new HashMap<>();
        
        // 手枪
        defaultPrices.put("p250", 500.0);
        defaultPrices.put("desert_eagle", 800.0);
        defaultPrices.put("cz75", 600.0);
        defaultPrices.put("usp", 1200.0);
        // 步枪
        defaultPrices.put("ak74", 1200.0);
        defaultPrices.put("hk416", 1500.0);
        defaultPrices.put("aug", 1400.0);
        // 霰弹枪
        defaultPrices.put("aa12", 1000.0);
        defaultPrices.put("s686", 800.0);
        // 狙击枪
        defaultPrices.put("awm", 2500.0);
        defaultPrices.put("kar98k", 2200.0);
        // 冲锋枪
        defaultPrices.put("pp19", 1000.0);
        defaultPrices.put("vector", 900.0);
        // 射手步枪 (DMR)
        defaultPrices.put("mk14", 1800.0);
        defaultPrices.put("sks", 1600.0);
        // 轻机枪 (LMG)
        defaultPrices.put("negev", 2000.0);

        // 弹药
        defaultPrices.put("ammo_9mm", 50.0);
        defaultPrices.put("ammo_762", 60.0);
        defaultPrices.put("ammo_556", 55.0);
        defaultPrices.put("ammo_12", 80.0);
        defaultPrices.put("ammo_50", 100.0);
        defaultPrices.put("ammo_45", 4320.0);

        // 投掷物
        defaultPrices.put("high_explosive", 200.0);
        defaultPrices.put("molotov", 150.0);
        defaultPrices.put("smoke", 100.0);
        defaultPrices.put("t13", 250.0);
        
        // 检查每个枪械是否有价格配置
        ConfigurationSection pricesSection = config.getConfigurationSection("buy_system.gun_prices");
        // Gun, ammo and grenade prices share this one section and key space. A missing key is
        // added. An existing key keeps its value even if that value is not a number.
        if (pricesSection == null) {
            // 如果pricesSection为null，直接添加所有默认价格
            for (Map.Entry<String, Double> entry : defaultPrices.entrySet()) {
                config.set("buy_system.gun_prices." + entry.getKey(), entry.getValue());
            }
            changed = true;
        } else {
            Set<String> existingPriceKeys = pricesSection.getKeys(false);
            for (Map.Entry<String, Double> entry : defaultPrices.entrySet()) {
                String key = entry.getKey();
                Double price = entry.getValue();
                if (!existingPriceKeys.contains(key)) {
                    config.set("buy_system.gun_prices." + key, price);
                    changed = true;
                }
            }
        }
        
        // 确保 settings 节点存在
        if (!config.contains("settings")) {
            config.createSection("settings");
            changed = true;
        }
        
        // 确保 settings.disable_left_click 存在
        if (!config.contains("settings.disable_left_click")) {
            // The defaults written to the file are: left click not disabled, right-click
            // interaction disabled, and debug mode off.
            config.set("settings.disable_left_click", false);
            changed = true;
        }
        
        // 确保 settings.disable_right_click_interaction 存在
        if (!config.contains("settings.disable_right_click_interaction")) {
            config.set("settings.disable_right_click_interaction", true);
            changed = true;
        }
        
        // 确保 settings.debug_mode 存在
        if (!config.contains("settings.debug_mode")) {
            config.set("settings.debug_mode", false);
            changed = true;
        }

        // 子弹/购买货币类型（vault | item）
        if (ensureBuyCurrencyDefaults(config)) {
            changed = true;
        }

        // 更新检查地址（HTTPS，留空则不检查）
        if (setIfAbsent(config, "update_check.url", "")) {
            changed = true;
        }

        // 清理残留 guns 段（枪械定义从 guns.yml 读取）
        if (config.contains("guns")) {
            // Gun definitions are read from guns.yml, so a guns section found in config.yml is
            // deleted on every load. Because this counts as a change, the file is rewritten
            // without it.
            config.set("guns", null);
            changed = true;
        }
        
        // 确保 buy_system.economy 节点存在
        if (!config.contains("buy_system.economy")) {
            config.createSection("buy_system.economy");
            changed = true;
        }
        
        // 确保 buy_system.economy.balance_placeholder 存在
        ConfigurationSection economySection = config.getConfigurationSection("buy_system.economy");
        // economySection is null only when buy_system.economy holds a plain value. Both economy
        // keys are then written, which replaces that value with a section.
        if (economySection == null) {
            // 如果无法获取ConfigurationSection，直接使用config.set添加默认值
            config.set("buy_system.economy.balance_placeholder", "%vault_eco_balance%");
            config.set("buy_system.economy.deduct_command", "eco take {player} {amount}");
            changed = true;
        } else {
            Set<String> existingEconomyKeys = economySection.getKeys(false);
            
            // 确保 balance_placeholder 存在
            if (!existingEconomyKeys.contains("balance_placeholder")) {
                config.set("buy_system.economy.balance_placeholder", "%vault_eco_balance%");
                changed = true;
            }
            
            // 确保 deduct_command 存在
            if (!existingEconomyKeys.contains("deduct_command")) {
                config.set("buy_system.economy.deduct_command", "eco take {player} {amount}");
                changed = true;
            }
        }
        
        return changed;
    }

    /** 仅当路径不存在时写入默认值 */
    private boolean setIfAbsent(FileConfiguration config, String path, Object value) {
        // Returns true only when it actually wrote, so callers can fold the result into their
        // change flag. An existing value of the wrong type counts as present and is left
        // untouched.
        if (!config.contains(path)) {
            config.set(path, value);
            return true;
        }
        return false;
    }

    /**
     * Adds the currency section and its type and item_material keys when they are absent,
     * defaulting to vault currency with IRON_INGOT as the item. Returns true if anything was
     * written.
     */
    private boolean ensureBuyCurrencyDefaults(FileConfiguration config) {
        boolean changed = false;
        if (!config.contains("buy_system.currency")) {
            config.createSection("buy_system.currency");
            changed = true;
        }
        if (setIfAbsent(config, "buy_system.currency.type", "vault")) {
            changed = true;
        }
        if (setIfAbsent(config, "buy_system.currency.item_material", "IRON_INGOT")) {
            changed = true;
        }
        return changed;
    }

    /**
     * 加载 guns.yml（与 config.yml 同目录）：
     * - 无标记+缺文件：释放默认文件并写 {@link #GUNS_YML_MARKER}。
     * - 有标记+缺文件：不自动还原，需管理员自行恢复。
     * - 有文件：只加载，不从 jar 覆盖。
     */
    private void loadGunDefinitionsFromFile() {
        // The map is replaced rather than cleared. Definitions from an earlier load therefore
        // vanish even when guns.yml is now missing and the method returns early with an empty
        // catalog.
        gunDefinitions = new HashMap<>();
        File gunsFile = new File(plugin.getDataFolder(), "guns.yml");
        File marker = new File(plugin.getDataFolder(), GUNS_YML_MARKER);
        if (!gunsFile.exists()) {
            if (marker.exists()) {
                plugin.getLogger().severe("[JalneNia] guns.yml 缺失；曾释放过默认文件，不会自动从 jar 还原。请自行恢复 guns.yml，或删除 "
                        + GUNS_YML_MARKER + " 后重启以重新释放默认 guns.yml。");
                return;
            }
            // saveResource with false does not overwrite. It runs only when guns.yml is absent and
            // the marker file has never been written.
            plugin.saveResource("guns.yml", false);
        }
        // Only top-level keys that hold sections are parsed. Scalar top-level keys are skipped
        // without any log.
        FileConfiguration gunsYaml = YamlConfiguration.loadConfiguration(gunsFile);
        for (String key : gunsYaml.getKeys(false)) {
            ConfigurationSection sec = gunsYaml.getConfigurationSection(key);
            if (sec == null) {
                continue;
            }
            // A failure in one entry is logged and skipped, so the other entries still load. Keys
            // are lower-cased, so entries that differ only in case share one slot, and the one
            // parsed later replaces the earlier one.
            try {
                GunDefinition def = GunYamlParser.parse(key, sec);
                gunDefinitions.put(key.toLowerCase(Locale.ROOT), def);
            } catch (Exception e) {
                plugin.getLogger().warning("[JalneNia] 解析 guns.yml 中 [" + key + "] 失败: " + e.getMessage());
            }
        }
        // The marker is written once guns.yml has been read, even if some entries failed to parse.
        // After that, deleting guns.yml is reported as an error instead of being silently
        // restored.
        if (!marker.exists()) {
            try {
                Files.writeString(marker.toPath(), "1");
            } catch (Exception e) {
                plugin.getLogger().warning("[JalneNia] 无法写入 guns.yml 标记文件: " + e.getMessage());
            }
        }
        if (debugMode) {
            plugin.getLogger().info("[JalneNia] 已从 guns.yml 加载 " + gunDefinitions.size() + " 条枪械定义");
        }
    }
    
    /**
     * 确保统计命令配置存在，如果不存在则添加默认值
     * @param config 配置对象
     * @return 如果有修改返回 true
     */
    private boolean ensureStatisticsCommandsConfig(FileConfiguration config) {
        // Makes sure each of the ten statistic keys exists under statistics_commands. Any key that
        // is missing or has an empty YAML value is written as an empty string.
        boolean changed = false;
        
        // 确保 statistics_commands 节点存在
        if (!config.contains("statistics_commands")) {
            config.createSection("statistics_commands");
            changed = true;
        }
        
        // 检查每个统计命令是否有配置
        String[] commandKeys = {
            "player_headshot_hit",
            "entity_headshot_hit",
            "player_headshot_kill",
            "entity_headshot_kill",
            "player_kill",
            "entity_kill",
            "grenade_player_kill",
            "grenade_entity_kill",
            "player_hit",
            "entity_hit"
        };
        
        // A null here means statistics_commands holds a plain value. createSection replaces it
        // with an empty section, so all ten keys are added below.
        ConfigurationSection statisticsSection = config.getConfigurationSection("statistics_commands");
        if (statisticsSection == null) {
            // 如果无法获取ConfigurationSection，重新创建该节点
            statisticsSection = config.createSection("statistics_commands");
            changed = true;
        }
        
        Set<String> existingKeys = statisticsSection != null ? statisticsSection.getKeys(false) : new HashSet<>();
        
        for (String key : commandKeys) {
            String path = "statistics_commands." + key;
            Object pathValue = config.get(path);
            
            // 检查键是否存在，或者值是否为null（YAML中空值可能表示为null）
            boolean keyExists = existingKeys != null && existingKeys.contains(key);
            // A key written with no value is in the key set but reads as null, so it is rewritten
            // as an empty string. A freshly created section, for example, gets all ten keys set to
            // empty strings.
            if (!keyExists || pathValue == null) {
                // 如果键不存在或值为null，添加或更新为空字符串
                config.set(path, "");
                changed = true;
                
                // 同步更新 existingKeys 引用，确保后续检查包含新添加的键
                if (existingKeys != null) {
                    // Keeps the local key set in step with what was just written. The command keys
                    // are all distinct, so the loop never revisits one.
                    existingKeys.add(key);
                }
            }
        }
        
        return changed;
    }
    
    /**
     * 确保配件价格配置存在,如果不存在则添加默认值
     * @param config 配置对象
     * @return 如果有修改返回 true
     */
    private boolean ensureAttachmentPricesConfig(FileConfiguration config) {
        // Adds a price for every AttachmentType constant, taken from that constant's own getPrice.
        // Existing numeric entries are kept. A non-numeric value, such as text, is replaced.
        boolean changed = false;
        
        // 确保 buy_system.attachment_prices 节点存在
        if (!config.contains("buy_system.attachment_prices")) {
            config.createSection("buy_system.attachment_prices");
            changed = true;
        }
        
        // 检查每个配件的价格配置
        for (AttachmentType attachment : AttachmentType.values()) {
            String key = "buy_system.attachment_prices." + attachment.getKey();
            // 如果该配件价格不存在或不是数字，使用 AttachmentType 中的价格
            if (!config.contains(key) || !(config.get(key) instanceof Number)) {
                config.set(key, attachment.getPrice());
                changed = true;
            }
        }
        
        return changed;
    }

    /**
     * 加载基本设置
     */
    private void loadSettings(FileConfiguration config) {
        // The ensure step has already written these keys into the config object, so the fallback
        // values passed here take effect only when a key is unset.
        this.disableLeftClick = config.getBoolean("settings.disable_left_click", true);
        this.disableRightClickInteraction = config.getBoolean("settings.disable_right_click_interaction", true);
        this.debugMode = config.getBoolean("settings.debug_mode", false);
        
        // 加载购买系统配置
        loadBuySystemConfig(config);
        
        // 加载手雷配置
        loadGrenadeConfig(config);
        
        // Buy-system and grenade values are read above, so this summary reflects their loaded
        // state. The price count is logged only when the buy system is enabled, because gunPrices
        // stays empty otherwise.
        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.settings_loaded"));
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("value", String.valueOf(disableLeftClick));
        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.disable_left_click", placeholders));
        // One placeholder map is reused: each put overwrites the value entry before the next
        // message is built from it.
        placeholders.put("value", String.valueOf(disableRightClickInteraction));
        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.disable_right_click", placeholders));
        placeholders.put("value", String.valueOf(debugMode));
        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.debug_mode", placeholders));
        placeholders.put("value", String.valueOf(buySystemEnabled));
        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.buy_system_enabled", placeholders));
        if (buySystemEnabled) {
            placeholders.put("count", String.valueOf(gunPrices.size()));
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.buy_system_prices", placeholders));
        }
    }

    /**
     * 重新加载配置
     */
    public void reloadConfig() {
        // Runs the full loadConfig pass: re-reads the file, refills every field, and replaces the
        // gun catalog and the overrides.
        loadConfig();
    }
    
    /**
     * 获取配置值
     */
    public boolean isDisableLeftClick() {
        return disableLeftClick;
    }
    
    public boolean isDisableRightClickInteraction() {
        return disableRightClickInteraction;
    }
    
    public boolean isDebugMode() {
        return debugMode;
    }

    /** guns.yml 中定义的枪械（key 小写） */
    public GunDefinition getGunDefinition(String gunId) {
        // Lower-cases with Locale.ROOT to match how loadGunDefinitionsFromFile stored the keys, so
        // AK74 and ak74 find the same entry. A null id or an unloaded catalog gives null.
        if (gunDefinitions == null || gunId == null) {
            return null;
        }
        return gunDefinitions.get(gunId.toLowerCase(Locale.ROOT));
    }

    /**
     * False when guns.yml was missing or empty, or when none of its entries parsed.
     */
    public boolean hasGunCatalog() {
        return gunDefinitions != null && !gunDefinitions.isEmpty();
    }

    /**
     * Scans all definitions in order. When several share a material, which one is returned depends
     * on HashMap iteration order.
     */
    public GunDefinition getGunDefinitionByMaterial(Material mat) {
        if (gunDefinitions == null || mat == null) {
            return null;
        }
        for (GunDefinition d : gunDefinitions.values()) {
            if (mat.equals(d.getMaterial())) {
                return d;
            }
        }
        return null;
    }

    /**
     * Returns a new list of the lower-cased ids in no defined order. An empty or unloaded catalog
     * gives an immutable empty list.
     */
    public List<String> listGunDefinitionIds() {
        if (gunDefinitions == null || gunDefinitions.isEmpty()) {
            return List.of();
        }
        return new ArrayList<>(gunDefinitions.keySet());
    }
    
    /**
     * 枪械类型分类枚举
     */
    public enum GunTypeCategory {
        /**
         * fromString maps any unmatched name to PISTOL, so this first constant also serves as the
         * fallback category.
         */
        PISTOL,   // 手枪
        RIFLE,    // 步枪
        SHOTGUN,  // 霰弹枪
        SNIPER,   // 狙击枪
        SMG,      // 冲锋枪
        DMR,      // 射手步枪
        LMG;      // 轻机枪
        
        /**
         * 获取枪械类型的显示名称
         */
        public String getDisplayName() {
            // Returns a fixed Chinese label for each constant. Every constant has its own case, so
            // the default branch is reached by none of them.
            switch (this) {
                case PISTOL:
                    return "手枪";
                case RIFLE:
                    return "步枪";
                case SHOTGUN:
                    return "霰弹枪";
                case SNIPER:
                    return "狙击枪";
                case SMG:
                    return "冲锋枪";
                case DMR:
                    return "狙击步枪";
                case LMG:
                    return "机枪";
                default:
                    return "手枪";
            }
        }
        
        /**
         * 从字符串解析枪械类型
         */
        public static GunTypeCategory fromString(String name) {
            // Matches the constant name while ignoring case, so smg gives SMG. Null, empty or
            // unknown text gives PISTOL instead of throwing.
            for (GunTypeCategory category : values()) {
                if (category.name().equalsIgnoreCase(name)) {
                    return category;
                }
            }
            return PISTOL; // 默认返回手枪
        }
    }

    /**
     * The stored type was lower-cased at load. If the field is unset, vault is assumed.
     */
    public String getBuyCurrencyType() {
        return buyCurrencyType != null ? buyCurrencyType : "vault";
    }

    /**
     * Any type other than item, whether vault or an unrecognised word, counts as not using item
     * currency.
     */
    public boolean isItemBuyCurrency() {
        return "item".equalsIgnoreCase(getBuyCurrencyType());
    }

    public Material getBuyCurrencyItemMaterial() {
        return buyCurrencyItemMaterial != null ? buyCurrencyItemMaterial : Material.IRON_INGOT;
    }

    /**
     * 加载购买系统配置
     */
    private void loadBuySystemConfig(FileConfiguration config) {
        // Both price maps are rebuilt on every load, so entries removed from the config disappear
        // after a reload.
        this.buySystemEnabled = config.getBoolean("buy_system.enabled", true);
        this.gunPrices = new HashMap<>();
        this.attachmentPrices = new HashMap<>();

        buyCurrencyType = config.getString("buy_system.currency.type", "vault");
        if (buyCurrencyType != null) {
            buyCurrencyType = buyCurrencyType.toLowerCase(Locale.ROOT);
        }
        String itemMatName = config.getString("buy_system.currency.item_material", "IRON_INGOT");
        // matchMaterial is tried first because it accepts looser spellings such as lower case. The
        // upper-cased valueOf is a second attempt, and anything still unknown becomes IRON_INGOT,
        // so the field always ends up with a material.
        buyCurrencyItemMaterial = Material.matchMaterial(itemMatName);
        if (buyCurrencyItemMaterial == null) {
            try {
                buyCurrencyItemMaterial = Material.valueOf(itemMatName.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                buyCurrencyItemMaterial = Material.IRON_INGOT;
            }
        }
        
        // 读取经济系统配置
        this.balancePlaceholder = config.getString("buy_system.economy.balance_placeholder", "%vault_eco_balance%");
        this.deductCommand = config.getString("buy_system.economy.deduct_command", "eco take {player} {amount}");
        
        // When the buy system is disabled, both price maps stay empty. getGunPrice then returns
        // 1000.0 for every key, and getAttachmentPrice returns the caller's default.
        if (buySystemEnabled) {
            // 读取枪械价格配置
            ConfigurationSection pricesSection = config.getConfigurationSection("buy_system.gun_prices");
            if (pricesSection != null) {
                Set<String> gunKeys = pricesSection.getKeys(false);
                for (String gunKey : gunKeys) {
                    // A non-numeric price reads as 1000.0. Every loaded price is logged at info
                    // level, whether or not debug mode is on.
                    double price = pricesSection.getDouble(gunKey, 1000.0);
                    gunPrices.put(gunKey.toLowerCase(Locale.ROOT), price);
                    Map<String, String> pricePlaceholders = new HashMap<>();
                    pricePlaceholders.put("gunKey", gunKey);
                    pricePlaceholders.put("price", String.valueOf(price));
                    plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.loaded_gun_price", pricePlaceholders));
                }
            } else {
                // 如果没有配置，使用默认价格
                initializeDefaultPrices();
            }
            
            // 读取配件价格配置
            ConfigurationSection attachmentPricesSection = config.getConfigurationSection("buy_system.attachment_prices");
            // The else branches here run only when the section is absent or holds a plain value,
            // which the ensure step normally prevents.
            if (attachmentPricesSection != null) {
                Set<String> attachmentKeys = attachmentPricesSection.getKeys(false);
                for (String attachmentKey : attachmentKeys) {
                    // Attachment keys keep their config spelling, unlike gun keys. A non-numeric
                    // value reads as 0.0.
                    double price = attachmentPricesSection.getDouble(attachmentKey, 0.0);
                    attachmentPrices.put(attachmentKey, price);
                }
            } else {
                // 如果没有配置，使用 AttachmentType 中的默认价格
                initializeDefaultAttachmentPrices();
            }
            
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.economy_system_config"));
            Map<String, String> ecoPlaceholders = new HashMap<>();
            ecoPlaceholders.put("placeholder", balancePlaceholder);
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.balance_placeholder", ecoPlaceholders));
            ecoPlaceholders.put("command", deductCommand);
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.deduct_command", ecoPlaceholders));
        } else {
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.buy_system_disabled"));
        }
    }
    
    /**
     * 初始化默认枪械价格
     */
    private void initializeDefaultPrices() {
        // 手枪
        gunPrices.put("p250", 500.0);
        // Fills gunPrices with the listed guns plus ammo_45 only, without the other ammo or
        // grenade keys that ensureDefaultConfig writes. Those other keys then fall back to 1000.0
        // in getGunPrice.
        gunPrices.put("desert_eagle", 800.0);
        gunPrices.put("cz75", 600.0);
        gunPrices.put("usp", 1200.0);
        // 步枪
        gunPrices.put("ak74", 1200.0);
        gunPrices.put("hk416", 1500.0);
        gunPrices.put("aug", 1400.0);
        // 霰弹枪
        gunPrices.put("aa12", 1000.0);
        gunPrices.put("s686", 800.0);
        // 狙击枪
        gunPrices.put("awm", 2500.0);
        gunPrices.put("kar98k", 2200.0);
        // 冲锋枪
        gunPrices.put("pp19", 1000.0);
        gunPrices.put("vector", 900.0);
        // 狙击步枪
        gunPrices.put("mk14", 1800.0);
        gunPrices.put("sks", 1600.0);
        // 机枪
        gunPrices.put("negev", 2000.0);
        // 弹药
        gunPrices.put("ammo_45", 4320.0);
        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.use_default_gun_prices"));
    }

    /**
     * 加载抛投物配置
     */
    private void loadGrenadeConfig(FileConfiguration config) {
        // The three maps are replaced on each load. A type stays out of a map when its field is
        // absent, non-numeric or negative, because getDouble falls back to -1.0 and only values of
        // zero or more are kept.
        this.grenadeDurations = new HashMap<>();
        this.grenadeDamages = new HashMap<>();
        this.grenadeMinDamages = new HashMap<>();
        
        if (config.contains("grenades")) {
            ConfigurationSection grenadesSection = config.getConfigurationSection("grenades");
            if (grenadesSection != null) {
                Set<String> grenadeKeys = grenadesSection.getKeys(false);
                for (String grenadeKey : grenadeKeys) {
                    ConfigurationSection grenadeSection = grenadesSection.getConfigurationSection(grenadeKey);
                    if (grenadeSection != null) {
                        // 读取持续时间
                        if (grenadeSection.contains("duration")) {
                            double duration = grenadeSection.getDouble("duration", -1.0);
                            if (duration >= 0) {
                                grenadeDurations.put(grenadeKey.toLowerCase(), duration);
                                if (debugMode) {
                                    plugin.getLogger().info("[ConfigManager] 加载投掷物 " + grenadeKey + " 持续时间: " + duration);
                                }
                            }
                        }
                        // 读取伤害
                        if (grenadeSection.contains("damage")) {
                            double damage = grenadeSection.getDouble("damage", -1.0);
                            if (damage >= 0) {
                                grenadeDamages.put(grenadeKey.toLowerCase(), damage);
                                if (debugMode) {
                                    plugin.getLogger().info("[ConfigManager] 加载投掷物 " + grenadeKey + " 伤害: " + damage);
                                }
                            }
                        }
                        // 读取最小伤害
                        if (grenadeSection.contains("min_damage")) {
                            double minDamage = grenadeSection.getDouble("min_damage", -1.0);
                            if (minDamage >= 0) {
                                grenadeMinDamages.put(grenadeKey.toLowerCase(), minDamage);
                                if (debugMode) {
                                    plugin.getLogger().info("[ConfigManager] 加载投掷物 " + grenadeKey + " 最小伤害: " + minDamage);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // 如果配置为空或读取失败，发出警告
        if (grenadeDamages.isEmpty() && grenadeMinDamages.isEmpty()) {
            // Warns only when both damage maps are empty. Missing durations alone do not trigger
            // the warning.
            plugin.getLogger().warning("[ConfigManager] 警告：未加载到任何投掷物伤害配置！请检查配置文件中的 grenades 部分。");
        }
    }
    
    /**
     * 获取投掷物持续时间（秒）
     * @param grenadeType 投掷物类型
     * @param defaultDuration 默认持续时间
     * @return 持续时间（秒），优先从配置文件读取，如果未配置则使用默认值
     */
    public double getGrenadeDuration(GrenadeType grenadeType, double defaultDuration) {
        // Looks up the GrenadeType constant name in lower case, so a constant named SMOKE would
        // read the smoke entry. A type absent from the config gives the caller's default.
        if (grenadeDurations == null) {
            return defaultDuration;
        }
        String key = grenadeType.name().toLowerCase(Locale.ROOT);
        return grenadeDurations.getOrDefault(key, defaultDuration);
    }
    
    /**
     * 获取投掷物伤害（点数）
     * @param grenadeType 投掷物类型
     * @param defaultDamage 默认伤害（作为后备值，优先从配置文件读取）
     * @return 伤害（点数），1点=0.5颗心
     */
    public double getGrenadeDamage(GrenadeType grenadeType, double defaultDamage) {
        // A configured value always wins over defaultDamage. For example, with damage 40.0 in the
        // config and 30.0 passed in, this returns 40.0. In debug mode every call is logged.
        if (grenadeDamages == null) {
            if (debugMode) {
                plugin.getLogger().warning("[ConfigManager] grenadeDamages 为 null，使用默认伤害: " + defaultDamage);
            }
            return defaultDamage;
        }
        String key = grenadeType.name().toLowerCase(Locale.ROOT);
        double damage = grenadeDamages.getOrDefault(key, defaultDamage);
        if (debugMode) {
            plugin.getLogger().info("[ConfigManager] 获取投掷物 " + key + " 伤害: " + damage + " (默认: " + defaultDamage + ")");
        }
        return damage;
    }
    
    /**
     * 获取投掷物最小伤害（点数）
     * @param grenadeType 投掷物类型
     * @param defaultMinDamage 默认最小伤害（作为后备值，优先从配置文件读取）
     * @return 最小伤害（点数），1点=0.5颗心
     */
    public double getGrenadeMinDamage(GrenadeType grenadeType, double defaultMinDamage) {
        // Same lookup as getGrenadeDamage, but against the min_damage map. A type configured with
        // a negative minimum was dropped on load, so the caller's default is returned for it.
        if (grenadeMinDamages == null) {
            if (debugMode) {
                plugin.getLogger().warning("[ConfigManager] grenadeMinDamages 为 null，使用默认最小伤害: " + defaultMinDamage);
            }
            return defaultMinDamage;
        }
        String key = grenadeType.name().toLowerCase(Locale.ROOT);
        double minDamage = grenadeMinDamages.getOrDefault(key, defaultMinDamage);
        if (debugMode) {
            plugin.getLogger().info("[ConfigManager] 获取投掷物 " + key + " 最小伤害: " + minDamage + " (默认: " + defaultMinDamage + ")");
        }
        return minDamage;
    }

    /**
     * 获取武器价格
     */
    public double getGunPrice(String gunKey) {
        // Case-insensitive lookup with 1000.0 for null or unknown keys. For example, AK74 finds
        // the ak74 default of 1200.0, while an unlisted key, or any key while the buy system is
        // off, gives 1000.0.
        if (gunKey == null) {
            return 1000.0; // 默认价格
        }
        return gunPrices.getOrDefault(gunKey.toLowerCase(Locale.ROOT), 1000.0);
    }
    
    /**
     * 获取配件价格
     * 当配置中没有该配件时，使用传入的默认价格
     */
    public double getAttachmentPrice(String attachmentKey, double defaultPrice) {
        // Exact-case lookup against the map built on the last load. A key spelled differently from
        // the config returns defaultPrice.
        return attachmentPrices.getOrDefault(attachmentKey, defaultPrice);
    }
    
    /**
     * 初始化默认配件价格（使用 AttachmentType 中的默认价格）
     */
    private void initializeDefaultAttachmentPrices() {
        // Reached only when buy_system.attachment_prices is not a section. Fills the map with the
        // same per-constant prices that ensureAttachmentPricesConfig writes to the config.
        for (AttachmentType attachment : AttachmentType.values()) {
            attachmentPrices.put(attachment.getKey(), attachment.getPrice());
        }
        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.use_default_attachment_prices"));
    }

    /**
     * 检查购买系统是否启用
     */
    public boolean isBuySystemEnabled() {
        return buySystemEnabled;
    }
    
    /**
     * 获取余额占位符
     */
    public String getBalancePlaceholder() {
        return balancePlaceholder;
    }
    
    /**
     * 获取扣款命令
     */
    public String getDeductCommand() {
        return deductCommand;
    }
    
    /**
     * 默认枪械配置覆盖类
     * 用于存储从配置文件中读取的默认枪械配置覆盖
     */
    public static class DefaultGunOverride {
        /**
         * Every field is a reference or boxed type that stays null unless its default_guns key
         * parsed, so null means the entry did not set that field.
         */
        private Material material;
        private String displayName;
        private Integer magazineSize;
        private Double fireRate;
        private Sound shootSound;
        private AmmoType ammoType;
        private Boolean isAutomatic; // 是否全自动射击模式
        
        public Material getMaterial() {
            return material;
        }
        
        public void setMaterial(Material material) {
            this.material = material;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }
        
        public Integer getMagazineSize() {
            return magazineSize;
        }
        
        public void setMagazineSize(Integer magazineSize) {
            this.magazineSize = magazineSize;
        }
        
        public Double getFireRate() {
            return fireRate;
        }
        
        public void setFireRate(Double fireRate) {
            this.fireRate = fireRate;
        }
        
        public Sound getShootSound() {
            return shootSound;
        }
        
        public void setShootSound(Sound shootSound) {
            this.shootSound = shootSound;
        }
        
        public AmmoType getAmmoType() {
            return ammoType;
        }
        
        public void setAmmoType(AmmoType ammoType) {
            this.ammoType = ammoType;
        }
        
        /**
         * Returns null when is_automatic was not set, so unboxing the result directly would throw
         * a NullPointerException.
         */
        public Boolean getIsAutomatic() {
            return isAutomatic;
        }
        
        public void setIsAutomatic(Boolean isAutomatic) {
            this.isAutomatic = isAutomatic;
        }
    }
    
    /**
     * 加载默认枪械配置覆盖
     * 从配置文件的 default_guns 部分读取所有可用的枪械配置覆盖
     */
    private void loadDefaultGunOverrides(FileConfiguration config) {
        // 初始化 defaultGunOverrides
        if (defaultGunOverrides == null) {
            // The map is created once and then reused. loadConfig clears it before this runs, so
            // entries from an earlier load are gone.
            defaultGunOverrides = new HashMap<>();
        }
        
        // This and the next two early returns leave the map empty: when default_guns is absent,
        // when it is not a section, or when it has no keys.
        if (!config.contains("default_guns")) {
            if (debugMode) {
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.default_guns_section_not_found"));
            }
            return;
        }
        
        ConfigurationSection defaultGunsSection = config.getConfigurationSection("default_guns");
        if (defaultGunsSection == null) {
            if (debugMode) {
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.default_guns_section_null"));
            }
            return;
        }
        
        // 遍历所有枪械配置（支持任意枪械类型，不限于特定枪械）
        Set<String> gunKeys = defaultGunsSection.getKeys(false);
        if (gunKeys.isEmpty()) {
            if (debugMode) {
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.default_guns_no_keys"));
            }
            return;
        }
        
        int loadedCount = 0;
        for (String gunKey : gunKeys) {
            ConfigurationSection gunSection = defaultGunsSection.getConfigurationSection(gunKey);
            if (gunSection == null) {
                continue;
            }
            
            // Each field is read only if its key is present. A present but invalid material, sound
            // or ammo type is logged as a warning and left null.
            DefaultGunOverride override = new DefaultGunOverride();
            boolean hasOverride = false;
            
            // 读取材质
            if (gunSection.contains("material")) {
                String materialStr = gunSection.getString("material");
                try {
                    // Names are upper-cased before matching, so stone works like STONE.
                    // Material.valueOf needs the exact constant name and rejects a namespaced
                    // form.
                    Material material = Material.valueOf(materialStr.toUpperCase());
                    override.setMaterial(material);
                    hasOverride = true;
                    if (debugMode) {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("gunKey", gunKey);
                        placeholders.put("material", material.toString());
                        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.loaded_material_override", placeholders));
                    }
                } catch (IllegalArgumentException e) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("gunKey", gunKey);
                    placeholders.put("material", materialStr);
                    plugin.getLogger().warning(plugin.getLanguageManager().getMessage("debug.invalid_material_default_gun", placeholders));
                }
            }
            
            // 读取显示名称
            if (gunSection.contains("name")) {
                String name = gunSection.getString("name");
                override.setDisplayName(name);
                hasOverride = true;
                if (debugMode) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("gunKey", gunKey);
                    placeholders.put("name", name);
                    plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.loaded_name_override", placeholders));
                }
            }
            
            // 读取弹匣容量
            if (gunSection.contains("magazine_size")) {
                // getInt and getDouble return 0 for a non-numeric value, so a bad magazine_size or
                // fire_rate is stored as 0 rather than skipped.
                int magazineSize = gunSection.getInt("magazine_size");
                override.setMagazineSize(magazineSize);
                hasOverride = true;
                if (debugMode) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("gunKey", gunKey);
                    placeholders.put("magazine", String.valueOf(magazineSize));
                    plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.loaded_magazine_override", placeholders));
                }
            }
            
            // 读取射速
            if (gunSection.contains("fire_rate")) {
                double fireRate = gunSection.getDouble("fire_rate");
                override.setFireRate(fireRate);
                hasOverride = true;
                if (debugMode) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("gunKey", gunKey);
                    placeholders.put("fireRate", String.valueOf(fireRate));
                    plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.loaded_fire_rate_override", placeholders));
                }
            }
            
            // 读取射击音效
            if (gunSection.contains("shoot_sound")) {
                String soundStr = gunSection.getString("shoot_sound");
                try {
                    Sound sound = Sound.valueOf(soundStr.toUpperCase());
                    override.setShootSound(sound);
                    hasOverride = true;
                    if (debugMode) {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("gunKey", gunKey);
                        placeholders.put("sound", sound.toString());
                        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.loaded_sound_override", placeholders));
                    }
                } catch (IllegalArgumentException e) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("gunKey", gunKey);
                    placeholders.put("sound", soundStr);
                    plugin.getLogger().warning(plugin.getLanguageManager().getMessage("debug.invalid_sound_default_gun", placeholders));
                }
            }

            // 读取是否全自动
            if (gunSection.contains("is_automatic")) {
                // getBoolean returns false for a non-boolean value, so any present is_automatic
                // key creates an override, possibly with false.
                override.setIsAutomatic(gunSection.getBoolean("is_automatic"));
                hasOverride = true;
                if (debugMode) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("gunKey", gunKey);
                    placeholders.put("value", String.valueOf(gunSection.getBoolean("is_automatic")));
                    plugin.getLogger().info("[JalneNia] default_guns." + gunKey + " is_automatic=" + placeholders.get("value"));
                }
            }
            
            // 读取弹药类型
            if (gunSection.contains("ammo_type")) {
                String ammoTypeStr = gunSection.getString("ammo_type");
                try {
                    AmmoType ammoType = AmmoType.valueOf(ammoTypeStr.toUpperCase());
                    override.setAmmoType(ammoType);
                    hasOverride = true;
                    if (debugMode) {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("gunKey", gunKey);
                        placeholders.put("ammoType", ammoType.toString());
                        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.loaded_ammo_type_override", placeholders));
                    }
                } catch (IllegalArgumentException e) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("gunKey", gunKey);
                    placeholders.put("ammoType", ammoTypeStr);
                    plugin.getLogger().warning(plugin.getLanguageManager().getMessage("debug.invalid_ammo_type_default_gun", placeholders));
                }
            }
            
            // 只有当至少有一个覆盖配置时才保存
            if (hasOverride) {
                // 使用小写键名以便匹配
                defaultGunOverrides.put(gunKey.toLowerCase(), override);
                // Counts only stored entries. A section whose only key is an invalid material, say
                // material: NOT_REAL, logs a warning but is neither stored nor counted, so
                // getDefaultGunOverride returns null for it.
                loadedCount++;
            }
        }
        
        // The loaded count is logged even outside debug mode. The case where nothing was loaded is
        // logged only in debug mode.
        if (loadedCount > 0) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("count", String.valueOf(loadedCount));
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.loaded_default_gun_overrides", placeholders));
        } else if (debugMode) {
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.no_default_gun_overrides_loaded"));
        }
    }
    
    /**
     * 获取默认枪械配置覆盖
     * 查找指定枪械类型的配置覆盖
     * 
     * @param gunKey 枪械键名（如 "SG44"、"AK74"、"Kar98k"、"MP40" 等，不区分大小写）
     * @return 如果找到对应的配置覆盖则返回，否则返回 null
     */
    public DefaultGunOverride getDefaultGunOverride(String gunKey) {
        // The map is null only if loadDefaultGunOverrides has never run, and loadConfig calls it
        // at the end of every load.
        if (defaultGunOverrides == null) {
            if (debugMode) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("gunType", gunKey != null ? gunKey : "");
                plugin.getLogger().warning(plugin.getLanguageManager().getMessage("debug.default_gun_overrides_null", placeholders));
            }
            return null;
        }
        if (gunKey == null || gunKey.isEmpty()) {
            return null;
        }
        // 转换为小写以便匹配
        String key = gunKey.toLowerCase(Locale.ROOT);
        // Returns the stored object itself, so setters called on it change what later lookups see
        // until the next reload replaces the entries.
        DefaultGunOverride override = defaultGunOverrides.get(key);
        // Debug output prints an empty string for each unset field. is_automatic is not part of
        // these details.
        if (debugMode) {
            if (override != null) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("gunKey", key);
                placeholders.put("material", override.getMaterial() != null ? override.getMaterial().toString() : "");
                placeholders.put("name", override.getDisplayName() != null ? override.getDisplayName() : "");
                placeholders.put("magazine", override.getMagazineSize() != null ? String.valueOf(override.getMagazineSize()) : "");
                placeholders.put("fireRate", override.getFireRate() != null ? String.valueOf(override.getFireRate()) : "");
                placeholders.put("sound", override.getShootSound() != null ? override.getShootSound().toString() : "");
                placeholders.put("ammo", override.getAmmoType() != null ? override.getAmmoType().toString() : "");
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.found_config_override_details", placeholders));
            } else {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("gunKey", key);
                plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.no_config_override_found", placeholders));
            }
        }
        return override;
    }
}
