/*
 * Registers bStats usage reporting as soon as it is constructed and adds one single-line chart,
 * which reports how many distinct gun catalog definitions are referenced by modified items. The
 * chart callback re-reads modifications.yml from the plugin data folder each time it is invoked.
 * It maps each entry's gunMaterial through the config manager to a gun definition and counts
 * unique definition ids. Failures while reading or parsing the file are logged and reported as 0.
 */
package com.Jalnenia.JalneNia.metrics;

import com.Jalnenia.JalneNia.JalneNia;
import com.Jalnenia.JalneNia.bstats.bukkit.Metrics;
import com.Jalnenia.JalneNia.bstats.charts.SingleLineChart;
import com.Jalnenia.JalneNia.config.GunDefinition;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * bStats指标统计管理器
 */
public class MetricsManager {
    
    private final JalneNia plugin;
    /**
     * Assigned once by initializeMetrics during construction; getMetrics exposes it.
     */
    private Metrics metrics;
    
    public MetricsManager(JalneNia plugin) {
        this.plugin = plugin;
        initializeMetrics();
    }
    
    private void initializeMetrics() {
        metrics = new Metrics(plugin, 27638);
        
        // bStats evaluates the supplier when it collects chart data, not here, so the value
        // reflects the file at collection time.
        metrics.addCustomChart(new SingleLineChart("number_of_guns", () -> getActualUsedGunCount()));

        getActualUsedGunCount();
    }

    private int getActualUsedGunCount() {
        try {
            File modificationsFile = new File(plugin.getDataFolder(), "modifications.yml");

            // No modifications file means no modified guns, so 0 is returned without a warning.
            if (!modificationsFile.exists()) {
                return 0;
            }

            YamlConfiguration modificationsConfig = new YamlConfiguration();
            modificationsConfig.load(modificationsFile);

            // A set so several modified items of the same gun model count once, e.g. items whose
            // materials map to definitions A, A and B give 2.
            Set<String> usedCatalogIds = new HashSet<>();

            if (!modificationsConfig.contains("modifications")) {
                return 0;
            }

            ConfigurationSection modificationsSection = modificationsConfig.getConfigurationSection("modifications");
            if (modificationsSection == null) {
                return 0;
            }

            // getKeys(false) lists only the direct children of the section, one key per modified
            // item id.
            for (String itemId : modificationsSection.getKeys(false)) {
                String gunMaterialName = modificationsConfig.getString("modifications." + itemId + ".gunMaterial");
                if (gunMaterialName == null) {
                    continue;
                }

                // Material.valueOf throws IllegalArgumentException for names that are not enum
                // constants; such entries are skipped rather than aborting the whole count.
                try {
                    Material gunMaterial = Material.valueOf(gunMaterialName);
                    GunDefinition def =
                        plugin.getConfigManager().getGunDefinitionByMaterial(gunMaterial);
                    // Materials with no gun definition add nothing to the count.
                    if (def != null) {
                        usedCatalogIds.add(def.getId());
                    }
                } catch (IllegalArgumentException e) {
                    // 忽略无效的材质名
                }
            }

            return usedCatalogIds.size();

        } catch (Exception e) {
            plugin.getLogger().warning("统计实际使用枪械数量时出错: " + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }
    
    public Metrics getMetrics() {
        return metrics;
    }
}
