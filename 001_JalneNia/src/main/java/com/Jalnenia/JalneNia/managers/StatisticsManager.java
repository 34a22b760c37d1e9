/*
 * Keeps per-shooter hit and kill counters in an in-memory map keyed by player UUID, and rewrites
 * the whole statistics.yml after every counter change. Each record method increments one counter
 * on the shooter's entry, saves, then runs the console commands configured under
 * statistics_commands.<event>. Entity variants skip Player targets, so player and entity counters
 * never count the same victim. A command entry may be a plain string, or a section with an
 * optional condition and a command string or list. Conditions get placeholder substitution,
 * including PlaceholderAPI when that plugin is loaded, before a small comparison evaluator
 * decides. Commands are scheduled to run as the console, and loadStatistics replaces the cache
 * from the file.
 */
package com.Jalnenia.JalneNia.managers;

import com.Jalnenia.JalneNia.JalneNia;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * 统计数据管理器
 * 负责管理玩家击杀统计数据的记录、保存和读取
 */
public class StatisticsManager {
    
    private final JalneNia plugin;
    
    // 玩家统计数据缓存
    private final Map<UUID, PlayerStatistics> playerStats;
    
    // 玩家统计数据类
    public static class PlayerStatistics {
        /**
         * Plain public counters that the record methods mutate directly. saveStatistics and
         * loadStatistics map each one to a snake_case YAML key.
         */
        public int playerHeadshotKills = 0;
        public int entityHeadshotKills = 0;
        public int playerKills = 0;
        public int entityKills = 0;
        public int grenadePlayerKills = 0;
        public int grenadeEntityKills = 0;
        
        // 命中率统计
        public int playerHeadshotHits = 0;
        public int entityHeadshotHits = 0;
        public int playerHits = 0;
        public int entityHits = 0;
        
        // 临时标志
        public boolean lastHitWasHeadshot = false;
        /**
         * Neither flag is written by saveStatistics or read by loadStatistics, so they are not
         * persisted.
         */
        public boolean lastHitWasPlayer = false;
    }
    
    /**
     * 构造函数
     * 
     * @param plugin 插件主类实例
     */
    public StatisticsManager(JalneNia plugin) {
        this.plugin = plugin;
        this.playerStats = new HashMap<>();
    }
    
    /**
     * 记录玩家爆头命中
     */
    public void recordPlayerHeadshotHit(Player shooter, Player target) {
        // Only the shooter's entry changes; the target gets no entry and no counter.
        PlayerStatistics stats = getOrCreateStats(shooter.getUniqueId());
        stats.playerHeadshotHits++;
        saveStatistics();
        // 执行命中指令
        executeCommand("statistics_commands.player_headshot_hit", shooter, target);
    }
    
    /**
     * 记录玩家击中实体爆头
     */
    public void recordEntityHeadshotHit(Player shooter, LivingEntity target) {
        // A Player target makes the whole call a no-op, with no count, no save and no command.
        if (!(target instanceof Player)) {
            PlayerStatistics stats = getOrCreateStats(shooter.getUniqueId());
            stats.entityHeadshotHits++;
            saveStatistics();
            // 执行命中指令
            executeEntityCommand("statistics_commands.entity_headshot_hit", shooter, target);
        }
    }
    
    /**
     * 记录击中玩家
     */
    public void recordPlayerHit(Player shooter, Player target) {
        PlayerStatistics stats = getOrCreateStats(shooter.getUniqueId());
        stats.playerHits++;
        saveStatistics();
        // 执行命中指令
        executeCommand("statistics_commands.player_hit", shooter, target);
    }
    
    /**
     * 记录击中实体
     */
    public void recordEntityHit(Player shooter, LivingEntity target) {
        if (!(target instanceof Player)) {
            PlayerStatistics stats = getOrCreateStats(shooter.getUniqueId());
            stats.entityHits++;
            saveStatistics();
            // 执行命中指令
            executeEntityCommand("statistics_commands.entity_hit", shooter, target);
        }
    }
    
    /**
     * 记录玩家爆头击杀
     */
    public void recordPlayerHeadshotKill(Player shooter, Player target, boolean wasHeadshot) {
        // With wasHeadshot false nothing happens, including no command dispatch.
        if (wasHeadshot) {
            PlayerStatistics stats = getOrCreateStats(shooter.getUniqueId());
            stats.playerHeadshotKills++;
            saveStatistics();
            // 执行击杀指令
            executeCommand("statistics_commands.player_headshot_kill", shooter, target);
        }
    }
    
    /**
     * 记录击杀实体爆头
     */
    public void recordEntityHeadshotKill(Player shooter, LivingEntity target, boolean wasHeadshot) {
        // Both conditions must hold: a non-player target and a headshot.
        if (!(target instanceof Player) && wasHeadshot) {
            PlayerStatistics stats = getOrCreateStats(shooter.getUniqueId());
            stats.entityHeadshotKills++;
            saveStatistics();
            // 执行击杀指令
            executeEntityCommand("statistics_commands.entity_headshot_kill", shooter, target);
        }
    }
    
    /**
     * 记录击杀玩家
     */
    public void recordPlayerKill(Player shooter, Player target) {
        PlayerStatistics stats = getOrCreateStats(shooter.getUniqueId());
        stats.playerKills++;
        saveStatistics();
        // 执行击杀指令
        executeCommand("statistics_commands.player_kill", shooter, target);
    }
    
    /**
     * 记录击杀实体
     */
    public void recordEntityKill(Player shooter, LivingEntity target) {
        if (!(target instanceof Player)) {
            PlayerStatistics stats = getOrCreateStats(shooter.getUniqueId());
            stats.entityKills++;
            saveStatistics();
            // 执行击杀指令
            executeEntityCommand("statistics_commands.entity_kill", shooter, target);
        }
    }
    
    /**
     * 记录手雷击杀玩家
     */
    public void recordGrenadePlayerKill(Player thrower, Player target) {
        // Grenade kills are credited to the thrower in counters separate from gun kills.
        PlayerStatistics stats = getOrCreateStats(thrower.getUniqueId());
        stats.grenadePlayerKills++;
        saveStatistics();
        // 执行击杀指令
        executeCommand("statistics_commands.grenade_player_kill", thrower, target);
    }
    
    /**
     * 记录手雷击杀实体
     */
    public void recordGrenadeEntityKill(Player thrower, LivingEntity target) {
        // As with the other entity methods, Player targets are ignored here.
        if (!(target instanceof Player)) {
            PlayerStatistics stats = getOrCreateStats(thrower.getUniqueId());
            stats.grenadeEntityKills++;
            saveStatistics();
            // 执行击杀指令
            executeEntityCommand("statistics_commands.grenade_entity_kill", thrower, target);
        }
    }
    
    /**
     * 获取或创建玩家统计数据
     */
    private PlayerStatistics getOrCreateStats(UUID playerId) {
        // The first event for a UUID creates an all-zero entry and stores it, so later increments
        // accumulate on the same object.
        return playerStats.computeIfAbsent(playerId, k -> new PlayerStatistics());
    }
    
    /**
     * 获取玩家统计数据
     */
    public PlayerStatistics getPlayerStatistics(UUID playerId) {
        // An unknown UUID gets a fresh zeroed object that is not stored, so changes made to it are
        // not kept.
        return playerStats.getOrDefault(playerId, new PlayerStatistics());
    }
    
    /**
     * 保存统计数据到文件
     */
    public void saveStatistics() {
        // The file is rebuilt from the whole map on every call, so each recorded event writes
        // every player's counters.
        try {
            File statsFile = new File(plugin.getDataFolder(), "statistics.yml");
            
            // 确保文件存在
            if (!statsFile.exists()) {
                // Creates the plugin data folder and an empty file on the first save.
                statsFile.getParentFile().mkdirs();
                statsFile.createNewFile();
            }
            
            // 使用YamlConfiguration直接保存
            YamlConfiguration config = new YamlConfiguration();
            
            // 保存数据到配置
            for (Map.Entry<UUID, PlayerStatistics> entry : playerStats.entrySet()) {
                UUID playerId = entry.getKey();
                PlayerStatistics stats = entry.getValue();
                
                // Each player's counters sit under players.<uuid>, for example
                // players.<uuid>.player_kills.
                String path = "players." + playerId.toString();
                config.set(path + ".player_headshot_hits", stats.playerHeadshotHits);
                config.set(path + ".entity_headshot_hits", stats.entityHeadshotHits);
                config.set(path + ".player_headshot_kills", stats.playerHeadshotKills);
                config.set(path + ".entity_headshot_kills", stats.entityHeadshotKills);
                config.set(path + ".player_kills", stats.playerKills);
                config.set(path + ".entity_kills", stats.entityKills);
                config.set(path + ".grenade_player_kills", stats.grenadePlayerKills);
                config.set(path + ".grenade_entity_kills", stats.grenadeEntityKills);
                config.set(path + ".player_hits", stats.playerHits);
                config.set(path + ".entity_hits", stats.entityHits);
            }
            
            // 保存到文件
            config.save(statsFile);
            
        } catch (Exception e) {
            // Any I/O or YAML failure is only logged; the in-memory counters are unchanged and the
            // next event tries to save again.
            plugin.getLogger().warning("保存统计数据时出错: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * 从文件加载统计数据
     */
    public void loadStatistics() {
        try {
            File statsFile = new File(plugin.getDataFolder(), "statistics.yml");
            if (!statsFile.exists()) {
                // With no file, the cache is left as it is and no load message is logged.
                return;
            }
            
            // 直接使用YamlConfiguration加载
            YamlConfiguration config = new YamlConfiguration();
            // Parsing happens before the cache is cleared, so a file that fails to load leaves the
            // existing counters intact.
            config.load(statsFile);
            
            // 清空现有缓存
            playerStats.clear();
            
            // 读取玩家数据
            if (config.contains("players")) {
                // Without a players section the cache stays empty and a count of 0 is logged.
                ConfigurationSection playersSection = config.getConfigurationSection("players");
                for (String playerIdStr : playersSection.getKeys(false)) {
                    try {
                        // A key that is not a valid UUID throws IllegalArgumentException, which is
                        // caught per entry so the remaining players still load.
                        UUID playerId = UUID.fromString(playerIdStr);
                        String path = "players." + playerIdStr;
                        
                        PlayerStatistics stats = new PlayerStatistics();
                        // Missing keys default to 0, so an entry lacking some counters loads with
                        // those counters zeroed.
                        stats.playerHeadshotHits = config.getInt(path + ".player_headshot_hits", 0);
                        stats.entityHeadshotHits = config.getInt(path + ".entity_headshot_hits", 0);
                        stats.playerHeadshotKills = config.getInt(path + ".player_headshot_kills", 0);
                        stats.entityHeadshotKills = config.getInt(path + ".entity_headshot_kills", 0);
                        stats.playerKills = config.getInt(path + ".player_kills", 0);
                        stats.entityKills = config.getInt(path + ".entity_kills", 0);
                        stats.grenadePlayerKills = config.getInt(path + ".grenade_player_kills", 0);
                        stats.grenadeEntityKills = config.getInt(path + ".grenade_entity_kills", 0);
                        stats.playerHits = config.getInt(path + ".player_hits", 0);
                        stats.entityHits = config.getInt(path + ".entity_hits", 0);
                        
                        playerStats.put(playerId, stats);
                    } catch (IllegalArgumentException e) {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("uuid", playerIdStr);
                        plugin.getLogger().warning(plugin.getLanguageManager().getMessage("plugin.startup.invalid_player_uuid", placeholders));
                    }
                }
            }
            
            // The logged count is the number of players loaded, after invalid keys were skipped.
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("count", String.valueOf(playerStats.size()));
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("plugin.startup.statistics_loaded", placeholders));
        } catch (Exception e) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("error", e.getMessage());
            plugin.getLogger().warning(plugin.getLanguageManager().getMessage("plugin.startup.load_statistics_error", placeholders));
            e.printStackTrace();
        }
    }
    
    /**
     * 执行统计指令（玩家目标）
     */
    private void executeCommand(String configPath, Player shooter, Player target) {
        // 检查getConfig()返回的对象类型
        Object commandConfig = plugin.getConfig().get(configPath);
        
        // 处理 ConfigurationSection
        if (commandConfig instanceof ConfigurationSection) {
            // A section entry is the structured form: an optional condition that gates every
            // command, plus a command key.
            ConfigurationSection section = (ConfigurationSection) commandConfig;
            
            // 检查条件是否满足
            String condition = section.getString("condition", "");
            // A blank or absent condition always passes. Otherwise all commands of this entry are
            // skipped when the evaluated condition is false.
            if (!condition.isEmpty() && !checkCondition(condition, shooter, target)) {
                return; // 条件不满足，不执行指令
            }
            
            // 获取指令（支持单个字符串或列表）
            Object commandObj = section.get("command");
            // Without a command key, the section's value at the empty path is tried and used only
            // if it is a non-blank string; the method returns either way.
            if (commandObj == null) {
                // 如果没有指定command，尝试直接获取配置节点的字符串值
                String command = section.getString("");
                if (command != null && !command.trim().isEmpty()) {
                    executeCommandString(command, shooter, target);
                }
                return;
            }
            
            // 处理指令（可以是字符串或字符串列表）
            if (commandObj instanceof String) {
                executeCommandString((String) commandObj, shooter, target);
            } else if (commandObj instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> commands = (List<String>) commandObj;
                // List entries run in list order, and null or blank entries are skipped.
                for (String cmd : commands) {
                    if (cmd != null && !cmd.trim().isEmpty()) {
                        executeCommandString(cmd, shooter, target);
                    }
                }
            }
        } else if (commandConfig instanceof String) {
            // 配置值直接为指令字符串
            String command = (String) commandConfig;
            // A plain string value is run as-is unless it is blank. Values of any other type, or
            // an absent path, run nothing.
            if (!command.trim().isEmpty()) {
                executeCommandString(command, shooter, target);
            }
        }
    }
    
    /**
     * 执行指令字符串（玩家目标）
     */
    private void executeCommandString(String command, Player shooter, Player target) {
        // 替换占位符
        command = command.replace("{shooter}", shooter.getName());
        // Player names are inserted unchanged. For example, "give {shooter} diamond 1" with
        // shooter Steve becomes "give Steve diamond 1".
        command = command.replace("{target}", target.getName());
        
        // 支持目标玩家的UUID占位符
        command = command.replace("{target_uuid}", target.getUniqueId().toString());
        
        // 执行命令
        final String finalCommand = command;
        // runTask defers dispatch to the server's main thread on a later tick. The command runs as
        // the console sender, not as the shooter.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), finalCommand);
        });
    }
    
    /**
     * 检查条件是否满足
     */
    private boolean checkCondition(String condition, Player shooter, LivingEntity target) {
        // 替换条件中的占位符
        String processedCondition = replacePlaceholders(condition, shooter, target);
        
        // 使用简单的条件解析
        return evaluateCondition(processedCondition);
    }
    
    /**
     * 替换条件字符串中的占位符
     */
    private String replacePlaceholders(String condition, Player shooter, LivingEntity target) {
        // Substitution happens only here, for conditions; command strings get their own
        // replacement in the execute*String methods.
        String result = condition;
        
        // 替换玩家相关占位符
        result = result.replace("{shooter}", shooter.getName());
        if (target instanceof Player) {
            result = result.replace("{target}", target.getName());
        } else {
            // Non-player targets stand in as their entity type name, such as ZOMBIE, so a
            // condition like "{target} == ZOMBIE" can match.
            result = result.replace("{target}", target.getType().name());
        }
        result = result.replace("{target_uuid}", target.getUniqueId().toString());
        
        // 替换世界相关占位符
        result = result.replace("%world%", shooter.getWorld().getName());
        // For non-player targets %target_world% is left as literal text.
        if (target instanceof Player) {
            result = result.replace("%target_world%", target.getWorld().getName());
        }
        
        // 如果有PlaceholderAPI，使用它来解析占位符
        if (plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The shooter's placeholders are resolved first, then the target's for any that
            // remain. On an exception, the result keeps whatever was assigned before the failure.
            try {
                result = PlaceholderAPI.setPlaceholders(shooter, result);
                if (target instanceof Player) {
                    result = PlaceholderAPI.setPlaceholders((Player) target, result);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to parse PlaceholderAPI placeholders: " + e.getMessage());
            }
        }
        
        return result;
    }
    
    /**
     * 评估条件表达式
     * 支持的格式: 
     * - 数字比较: "5 > 3", "10 == 10", "5 != 3", "2 <= 5"
     * - 字符串比较: "abc == abc", "abc != def"
     * - 布尔值: "true", "false"
     */
    private boolean evaluateCondition(String condition) {
        // A condition that became blank after substitution counts as true.
        if (condition == null || condition.trim().isEmpty()) {
            return true; // 空条件默认为真
        }
        
        condition = condition.trim();
        
        // 按运算符拆分左右两侧
        String[] operators = {"!=", "==", "<=", ">=", "<", ">"};
        // Operators are tried in this list order, not by position in the text, and two-character
        // operators come before "<" and ">" so "<=" is not split as "<". For example, in "5 <= 3"
        // neither "!=" nor "==" is found; "<=" is found at index 2, giving left "5" and right "3"
        // and the result false.
        for (String op : operators) {
            int index = condition.indexOf(op);
            // An operator at index 0, as in "==x", has no left side and is skipped, so the loop
            // moves on to the next operator.
            if (index > 0) {
                String left = condition.substring(0, index).trim();
                String right = condition.substring(index + op.length()).trim();
                
                // 去除引号 (如果有)
                if (left.startsWith("\"") && left.endsWith("\"")) {
                    left = left.substring(1, left.length() - 1);
                }
                if (right.startsWith("\"") && right.endsWith("\"")) {
                    right = right.substring(1, right.length() - 1);
                }
                
                // 尝试数字比较
                try {
                    // Both sides must parse as doubles for a numeric comparison, so "10 == 10.0"
                    // is true.
                    double leftNum = Double.parseDouble(left);
                    double rightNum = Double.parseDouble(right);
                    
                    return switch (op) {
                        case "==" -> leftNum == rightNum;
                        case "!=" -> leftNum != rightNum;
                        case "<" -> leftNum < rightNum;
                        case ">" -> leftNum > rightNum;
                        case "<=" -> leftNum <= rightNum;
                        case ">=" -> leftNum >= rightNum;
                        default -> false;
                    };
                } catch (NumberFormatException e) {
                    // 不是数字，尝试字符串比较
                    if (op.equals("==")) {
                        // String equality is case-sensitive.
                        return left.equals(right);
                    } else if (op.equals("!=")) {
                        return !left.equals(right);
                    } else {
                        // 不支持的字符串操作符
                        plugin.getLogger().warning("String comparison only supports == and !=, found: " + op);
                        // Ordering operators on non-numeric text always yield false after a
                        // warning.
                        return false;
                    }
                }
            }
        }
        
        // 布尔值处理
        if (condition.equalsIgnoreCase("true")) {
            // A bare boolean is matched ignoring case, so "TRUE" passes.
            return true;
        } else if (condition.equalsIgnoreCase("false")) {
            return false;
        }
        
        // 无法识别的条件格式
        plugin.getLogger().warning("Invalid condition format: " + condition);
        // Text with no recognised operator and no boolean, such as an unresolved placeholder,
        // fails the condition.
        return false;
    }
    
    /**
     * 执行实体统计指令（生物目标）
     */
    private void executeEntityCommand(String configPath, Player shooter, LivingEntity target) {
        // 检查getConfig()返回的对象类型
        Object commandConfig = plugin.getConfig().get(configPath);
        
        // 处理 ConfigurationSection
        if (commandConfig instanceof ConfigurationSection) {
            // Mirrors the player-target version, but hands each command to
            // executeEntityCommandString so entity names are sanitised.
            ConfigurationSection section = (ConfigurationSection) commandConfig;
            
            // 检查条件是否满足
            String condition = section.getString("condition", "");
            // The condition sees the entity's type name for {target}, even when
            // executeEntityCommandString substitutes the custom name instead.
            if (!condition.isEmpty() && !checkCondition(condition, shooter, target)) {
                return; // 条件不满足，不执行指令
            }
            
            // 获取指令（支持单个字符串或列表）
            Object commandObj = section.get("command");
            // Same fallback as the player version: read the section's empty-path value as the
            // command and return.
            if (commandObj == null) {
                // 如果没有指定command，尝试直接获取配置节点的字符串值
                String command = section.getString("");
                if (command != null && !command.trim().isEmpty()) {
                    executeEntityCommandString(command, shooter, target);
                }
                return;
            }
            
            // 处理指令（可以是字符串或字符串列表）
            if (commandObj instanceof String) {
                executeEntityCommandString((String) commandObj, shooter, target);
            } else if (commandObj instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> commands = (List<String>) commandObj;
                // Blank and null list entries are skipped; the others run in order.
                for (String cmd : commands) {
                    if (cmd != null && !cmd.trim().isEmpty()) {
                        executeEntityCommandString(cmd, shooter, target);
                    }
                }
            }
        } else if (commandConfig instanceof String) {
            // 配置值直接为指令字符串
            String command = (String) commandConfig;
            // A plain string value runs unless blank.
            if (!command.trim().isEmpty()) {
                executeEntityCommandString(command, shooter, target);
            }
        }
    }
    
    /**
     * 执行实体指令字符串（生物目标）
     */
    private void executeEntityCommandString(String command, Player shooter, LivingEntity target) {
        // 替换占位符
        command = command.replace("{shooter}", shooter.getName());
        
        // 目标名称：使用自定义名称，如果没有自定义名称则使用实体类型名称
        String targetName = toCommandToken(target.getCustomName());
        // A custom name that is null or reduces to nothing yields the entity type name, for
        // example ZOMBIE.
        if (targetName == null) {
            targetName = target.getType().name();
        }
        // Only {shooter}, {target} and {target_uuid} are replaced in command text; other
        // placeholders are left untouched.
        command = command.replace("{target}", targetName);
        
        // 支持目标实体的UUID占位符
        command = command.replace("{target_uuid}", target.getUniqueId().toString());
        
        // 执行命令
        final String finalCommand = command;
        // As with player targets, the command is dispatched from the console on the main thread
        // via the scheduler.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), finalCommand);
        });
    }
    
    /**
     * 将自定义名称转换为单个指令参数（仅保留字母、数字与下划线）
     */
    private String toCommandToken(String name) {
        if (name == null) {
            return null;
        }
        // Every character that is not a letter, digit or underscore becomes an underscore, so the
        // name stays a single command argument. For example, "Big Boss!" becomes "Big_Boss_".
        String token = name.replaceAll("[^\\p{L}\\p{N}_]", "_");
        // A token made only of underscores, such as "!!!" turning into "___", returns null so the
        // caller falls back to the entity type name.
        return token.replace("_", "").isEmpty() ? null : token;
    }
}
