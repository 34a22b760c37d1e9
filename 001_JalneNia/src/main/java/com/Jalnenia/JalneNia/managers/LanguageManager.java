/*
 * Loads bundled translation files into a map keyed by language code and serves messages from the
 * current language, with fallbacks. At construction each bundled file is copied into the plugin's
 * messages folder if missing, parsed, topped up with keys the bundled copy has but the disk copy
 * lacks, and stored; then the language named in config.yml is chosen, defaulting to zh_CN.
 * getMessage tries the current language, then zh_CN, then en_US, finally returning the key itself,
 * and replaces {name} placeholders in the text found. setLanguage switches and persists the
 * choice, and reloadLanguages rebuilds the map and picks the language again.
 */
package com.Jalnenia.JalneNia.managers;

import com.Jalnenia.JalneNia.JalneNia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * 语言管理器
 * 支持多语言消息系统
 */
public class LanguageManager {
    /** 打包在插件资源 messages 目录中的语言文件 */
    private static final String[] BUNDLED_LANGUAGE_CODES = {
            "zh_CN", "en_US", "zh_TW", "ja_JP", "ko_KR", "ru_RU", "de_DE", "fr_FR", "es_ES", "pt_BR"
    };

    private final JalneNia plugin;
    /**
     * Keyed by code without the .yml suffix; a code is present only if its file was copied or
     * already existed.
     */
    private final Map<String, FileConfiguration> languages;
    /**
     * Meant to be a key of languages; if it is not, getMessage takes the no-configuration branch
     * and returns keys.
     */
    private String currentLanguage;
    
    public LanguageManager(JalneNia plugin) {
        this.plugin = plugin;
        this.languages = new HashMap<>();
        this.currentLanguage = "zh_CN";
        // Loading runs in the constructor, so the plugin's data folder and config must be usable
        // before this object is built.
        loadLanguages();
    }
    
    /**
     * 加载所有语言文件
     */
    private void loadLanguages() {
        File languageFolder = new File(plugin.getDataFolder(), "messages");
        if (!languageFolder.exists()) {
            // If the folder cannot be created, the copies below raise IOException and those
            // languages are skipped with a warning.
            languageFolder.mkdirs();
        }

        // Only codes in the bundled list are loaded; other .yml files placed in the folder are
        // ignored.
        for (String code : BUNDLED_LANGUAGE_CODES) {
            loadLanguageFile(code + ".yml");
        }
        
        // 加载当前语言设置
        loadCurrentLanguage();
    }
    
    /**
     * 加载指定语言文件
     */
    private void loadLanguageFile(String fileName) {
        File languageFile = new File(plugin.getDataFolder(), "messages/" + fileName);
        
        // 如果文件不存在，从资源中复制
        if (!languageFile.exists()) {
            plugin.getLogger().info("Language file does not exist, copying: " + fileName);
            try (InputStream inputStream = plugin.getResource("messages/" + fileName)) {
                if (inputStream != null) {
                    Files.copy(inputStream, languageFile.toPath());
                    plugin.getLogger().info("Successfully copied language file: " + fileName);
                } else {
                    plugin.getLogger().warning("Language file not found in resources: " + fileName);
                    // A code with neither a file on disk nor a bundled resource is left out of
                    // languages entirely.
                    return;
                }
            } catch (IOException e) {
                plugin.getLogger().warning("Cannot copy language file: " + fileName + " - " + e.getMessage());
                return;
            }
        }
        
        FileConfiguration config = YamlConfiguration.loadConfiguration(languageFile);
        // "en_US.yml" becomes the key "en_US".
        String languageCode = fileName.replace(".yml", "");
        
        // A file just copied from the bundle is merged too; it already has every key, so nothing
        // is saved for it.
        ensureDefaultMessages(config, fileName);

        languages.put(languageCode, config);
        plugin.getLogger().info("Loaded language file: " + fileName + " (key: " + languageCode + ")");
    }

    /**
     * 用资源中的默认语言文件补齐缺失的key，并保存到磁盘
     */
    private void ensureDefaultMessages(FileConfiguration config, String fileName) {
        boolean changed = false;
        // The bundled resource is read again as UTF-8 so non-ASCII text decodes the same on any
        // platform charset.
        try (InputStream inputStream = plugin.getResource("messages/" + fileName)) {
            if (inputStream != null) {
                FileConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                changed = mergeMessages(defaultConfig, config);
                if (changed) {
                    File languageFile = new File(plugin.getDataFolder(), "messages/" + fileName);
                    // Saved only when at least one key was added, so unchanged files are not
                    // rewritten.
                    config.save(languageFile);
                    plugin.getLogger().info("Auto-completed missing message keys in: " + fileName);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to migrate message file " + fileName + ": " + e.getMessage());
        }
    }

    private boolean mergeMessages(FileConfiguration defaultConfig, FileConfiguration targetConfig) {
        boolean changed = false;
        if (defaultConfig == null) {
            return false;
        }

        // getKeys(true) walks every nested path; sections are skipped so only leaf values are
        // copied, and existing values are never overwritten. Example: defaults a.b and a.c against
        // a target with a.b adds only a.c and returns true.
        for (String key : defaultConfig.getKeys(true)) {
            if (defaultConfig.isConfigurationSection(key)) {
                continue;
            }
            if (!targetConfig.contains(key)) {
                Object defaultValue = defaultConfig.get(key);
                targetConfig.set(key, defaultValue);
                changed = true;
            }
        }
        return changed;
    }
    
    /**
     * 从 config.yml 加载当前语言
     */
    private void loadCurrentLanguage() {
        FileConfiguration config = plugin.getConfig();
        // A missing language entry falls back to zh_CN, and so does an entry naming a language
        // that did not load.
        String language = config.getString("language", "zh_CN");
        
        // 调试信息
        plugin.getLogger().info("Language set in config: " + language);
        plugin.getLogger().info("Loaded languages: " + languages.keySet().toString());
        
        if (languages.containsKey(language)) {
            this.currentLanguage = language;
            plugin.getLogger().info("Current language set to: " + language);
        } else {
            plugin.getLogger().warning("Language " + language + " does not exist, using default: zh_CN");
            this.currentLanguage = "zh_CN";
        }
    }
    
    /**
     * 获取消息
     */
    public String getMessage(String key) {
        // With an empty map, placeholders such as {name} stay in the text as written.
        return getMessage(key, new HashMap<>());
    }
    
    /**
     * 获取消息并替换占位符
     */
    public String getMessage(String key, Map<String, String> placeholders) {
        FileConfiguration config = languages.get(currentLanguage);
        if (config == null) {
            // The warning is written out here: looking its text up would come back to this branch.
            plugin.getLogger().warning("No configuration for language " + currentLanguage
                    + "; available: " + languages.keySet());
            // Returning the key gives callers readable text instead of null when no language
            // loaded.
            return key;
        }
        
        // 先尝试从当前语言获取
        String message = config.getString(key);
        
        // 当前语言没有该key时记录警告
        if (message == null) {
            // Placeholders for the warning text, which is itself looked up through getMessage.
            Map<String, String> missingKeyPlaceholders = new HashMap<>();
            missingKeyPlaceholders.put("key", key);
            missingKeyPlaceholders.put("language", currentLanguage);
            // Logged before trying fallbacks, so a missing key warns even when a fallback supplies
            // it. A missing debug.* key is not reported: the report itself is a debug.* key and
            // would be looked up again without end when the language file lacks it too.
            if (!key.startsWith("debug.")) {
                plugin.getLogger().warning(plugin.getLanguageManager().getMessage("debug.message_key_not_exists", missingKeyPlaceholders));
            }
            
            // 尝试从其他语言获取（优先级：zh_CN > en_US）
            if (message == null && !currentLanguage.equals("zh_CN")) {
                // zh_CN is tried first whenever the current language is something else.
                FileConfiguration zh = languages.get("zh_CN");
                if (zh != null) {
                    message = zh.getString(key);
                }
            }
            
            // en_US is tried only if zh_CN gave nothing. Example: current ja_JP, key missing in
            // ja_JP and zh_CN but present in en_US returns the English text and logs an info line.
            if (message == null && !currentLanguage.equals("en_US")) {
                FileConfiguration en = languages.get("en_US");
                if (en != null) {
                    message = en.getString(key);
                    // Only the en_US fallback is logged; text found in zh_CN is used silently.
                    if (message != null && !key.startsWith("debug.")) {
                        Map<String, String> fallbackPlaceholders = new HashMap<>();
                        fallbackPlaceholders.put("key", key);
                        plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.get_message_from_default", fallbackPlaceholders));
                    }
                }
            }
            
            if (message == null) {
                return key; // 返回key作为最后备选
            }
        }
        
        // 替换占位符
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            // Plain text replacement of each {name}; names without a map entry stay in the text
            // unchanged.
            message = message.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        
        return message;
    }
    
    /**
     * 设置语言
     */
    public void setLanguage(String language) {
        // An unknown code leaves the current language unchanged and only logs a warning.
        if (languages.containsKey(language)) {
            this.currentLanguage = language;
            // 保存语言设置 - 保存到config.yml
            FileConfiguration config = plugin.getConfig();
            config.set("language", language);
            try {
                // Saves the whole in-memory config to config.yml, so any other unsaved in-memory
                // settings are written too.
                config.save(new File(plugin.getDataFolder(), "config.yml"));
            } catch (IOException e) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("error", e.getMessage());
                plugin.getLogger().warning(plugin.getLanguageManager().getMessage("debug.cannot_save_language", placeholders));
            }
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("language", language);
            // Looked up after the switch, so this log line appears in the newly chosen language.
            plugin.getLogger().info(plugin.getLanguageManager().getMessage("debug.language_switched", placeholders));
        } else {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("language", language);
            plugin.getLogger().warning(plugin.getLanguageManager().getMessage("debug.language_not_found", placeholders));
        }
    }
    
    /**
     * 获取当前语言
     */
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    /**
     * 获取可用语言列表
     */
    public String[] getAvailableLanguages() {
        // A new array each call; order follows the HashMap and is not sorted.
        return languages.keySet().toArray(new String[0]);
    }
    
    /**
     * 重新加载语言文件
     */
    public void reloadLanguages() {
        // The map is empty until loading finishes, and loading also re-reads the language setting
        // from the plugin's config.
        languages.clear();
        loadLanguages();
    }
    
    /**
     * 测试语言切换（用于调试）
     */
    public void testLanguageSwitch() {
        // One map is reused and keeps gaining entries; each message only replaces the names it
        // contains.
        Map<String, String> placeholders = new HashMap<>();
        plugin.getLogger().info(getMessage("plugin.startup.language_test_start"));
        placeholders.put("language", currentLanguage);
        plugin.getLogger().info(getMessage("plugin.startup.current_language", placeholders));
        placeholders.put("languages", languages.keySet().toString());
        plugin.getLogger().info(getMessage("plugin.startup.available_languages", placeholders));
        
        // 测试获取当前语言的消息
        String zhMessage = getMessage("permission.no_permission");
        placeholders.put("message", zhMessage);
        plugin.getLogger().info(getMessage("plugin.startup.chinese_message_test", placeholders));
        
        // 测试切换到英文
        if (languages.containsKey("en_US")) {
            // The current language is swapped to en_US just for one lookup and put back right
            // after it.
            String originalLanguage = currentLanguage;
            currentLanguage = "en_US";
            String enMessage = getMessage("permission.no_permission");
            placeholders.put("message", enMessage);
            plugin.getLogger().info(getMessage("plugin.startup.english_message_test", placeholders));
            
            // 恢复原语言
            currentLanguage = originalLanguage;
        }
        
        plugin.getLogger().info(getMessage("plugin.startup.language_test_complete"));
    }
}
