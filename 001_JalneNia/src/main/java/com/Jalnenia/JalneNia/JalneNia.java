/*
 * Builds the plugin's managers, GUIs, command handler and listeners when the server enables it,
 * and saves persisted data when it is disabled. onEnable runs in a fixed order: language, then
 * core managers, then loading and legacy migration of stored data, then GUI and command wiring,
 * event registration, statistics, optional PlaceholderAPI hooks and an update check. Other code
 * reaches the shared managers through the static instance and the getters. Each getter returns
 * null until onEnable has assigned its field.
 */
package com.Jalnenia.JalneNia;

import com.Jalnenia.JalneNia.commands.GunCommand;
import com.Jalnenia.JalneNia.gui.BuyGUI;
import com.Jalnenia.JalneNia.listeners.BuyGUIListener;
import com.Jalnenia.JalneNia.listeners.GunListener;
import com.Jalnenia.JalneNia.listeners.ModificationGUIListener;
import com.Jalnenia.JalneNia.managers.ConfigManager;
import com.Jalnenia.JalneNia.managers.GrenadeManager;
import com.Jalnenia.JalneNia.managers.GunManager;
import com.Jalnenia.JalneNia.managers.LanguageManager;
import com.Jalnenia.JalneNia.managers.ModificationManager;
import com.Jalnenia.JalneNia.managers.RecoilManager;
import com.Jalnenia.JalneNia.managers.StatisticsManager;
import com.Jalnenia.JalneNia.managers.UpdateChecker;
import com.Jalnenia.JalneNia.metrics.MetricsManager;
import com.Jalnenia.JalneNia.placeholders.JalneNiaPlaceholders;

import org.bukkit.plugin.java.JavaPlugin;

public class JalneNia extends JavaPlugin {
    
    /**
     * Static handle to the running plugin; null before onEnable and assigned there before any
     * manager is built.
     */
    private static JalneNia instance;
    private GunManager gunManager;
    private GrenadeManager grenadeManager;
    private LanguageManager languageManager;
    private ModificationManager modificationManager;
    private RecoilManager recoilManager;
    private ModificationGUIListener modificationGUIListener;
    private BuyGUI buyGUI;
    private BuyGUIListener buyGUIListener;
    private GunCommand gunCommand;
    private MetricsManager metricsManager;
    private StatisticsManager statisticsManager;
    private GunListener gunListener;
    private UpdateChecker updateChecker;
    
    @Override
    public void onEnable() {
        // Set first so that anything constructed below can already reach the plugin through
        // getInstance().
        instance = this;
        
        // Created before everything else because the log messages later in onEnable and in
        // onDisable are looked up through it.
        languageManager = new LanguageManager(this);
        languageManager.testLanguageSwitch();
        gunManager = new GunManager(this);
        grenadeManager = new GrenadeManager(this);
        modificationManager = new ModificationManager(this);
        recoilManager = new RecoilManager(this);

        // Modifications are loaded before the legacy migration on the next lines runs for online
        // players.
        modificationManager.loadModifications();

        // Ammo data is loaded from storage before ammo held by players who are already online is
        // migrated.
        gunManager.getAmmoData().loadAmmoData();
        gunManager.getAmmoData().migrateLegacyAmmoFromOnlinePlayers();
        modificationManager.migrateLegacyModificationsFromOnlinePlayers();

        modificationGUIListener = new ModificationGUIListener(this);
        buyGUI = new BuyGUI(this);
        buyGUIListener = new BuyGUIListener(this);
        gunCommand = new GunCommand(this);
        
        // The same GunCommand object handles both execution and tab completion for the "gun"
        // command.
        getCommand("gun").setExecutor(gunCommand);
        getCommand("gun").setTabCompleter(gunCommand);
        
        gunListener = new GunListener(this);
        getServer().getPluginManager().registerEvents(gunListener, this);
        getServer().getPluginManager().registerEvents(grenadeManager, this);
        getServer().getPluginManager().registerEvents(modificationGUIListener, this);
        getServer().getPluginManager().registerEvents(buyGUIListener, this);
        // The action bar updater starts only after the listener is built and registered.
        gunListener.startActionBarUpdate();
        
        metricsManager = new MetricsManager(this);
        statisticsManager = new StatisticsManager(this);
        
        statisticsManager.loadStatistics();
        
        // PlaceholderAPI is optional: placeholders are registered only when that plugin is
        // present, and either outcome is logged.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new JalneNiaPlaceholders(this).register();
            getLogger().info(languageManager.getMessage("plugin.startup.placeholderapi_registered"));
        } else {
            getLogger().info(languageManager.getMessage("plugin.startup.placeholderapi_not_installed"));
        }
        
        updateChecker = new UpdateChecker(this);
        updateChecker.checkForUpdates();
        
        getLogger().info(languageManager.getMessage("plugin.enabled"));
    }
    
    @Override
    public void onDisable() {
        // The null checks cover a disable after onEnable stopped partway, which leaves any manager
        // it never reached unassigned.
        if (modificationManager != null) {
            modificationManager.saveModifications();
            modificationManager.cleanup();
        }
        
        // Ammo data is saved while gunManager is still present, before gunManager.cleanup() runs
        // further down.
        if (gunManager != null && gunManager.getAmmoData() != null) {
            gunManager.getAmmoData().saveAmmoData();
        }
        
        if (statisticsManager != null) {
            statisticsManager.saveStatistics();
        }
        
        // Cleanup runs after every save above has finished.
        if (gunManager != null) {
            gunManager.cleanup();
        }
        
        if (grenadeManager != null) {
            grenadeManager.cleanup();
        }
        
        getLogger().info(languageManager.getMessage("plugin.disabled"));
    }
    
    public static JalneNia getInstance() {
        return instance;
    }
    
    public GunManager getGunManager() {
        return gunManager;
    }
    
    public GrenadeManager getGrenadeManager() {
        return grenadeManager;
    }
    
    public LanguageManager getLanguageManager() {
        return languageManager;
    }
    
    public ModificationManager getModificationManager() {
        return modificationManager;
    }
    
    public RecoilManager getRecoilManager() {
        return recoilManager;
    }
    
    public ModificationGUIListener getModificationGUIListener() {
        return modificationGUIListener;
    }
    
    /**
     * Delegates to the gun manager, so it needs gunManager to be set and gives no separate config
     * field.
     */
    public ConfigManager getConfigManager() {
        return gunManager.getConfigManager();
    }
    
    public BuyGUI getBuyGUI() {
        return buyGUI;
    }
    
    public BuyGUIListener getBuyGUIListener() {
        return buyGUIListener;
    }
    
    public MetricsManager getMetricsManager() {
        return metricsManager;
    }
    
    public StatisticsManager getStatisticsManager() {
        return statisticsManager;
    }
    
    public GunListener getGunListener() {
        return gunListener;
    }
    
    public GunCommand getGunCommand() {
        return gunCommand;
    }
    
    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }
    

}
