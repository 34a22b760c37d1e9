package com.jalnenia.stats;

import com.jalnenia.JalneNia;
import com.jalnenia.events.GunHitEvent;
import com.jalnenia.events.GunKillEvent;
import com.jalnenia.events.GunShootEvent;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each player's record while the player is online: loaded on join, saved on quit and by
 * saveAll. Records live in stats.yml in the plugin's data folder, one section per UUID, so an
 * offline player who has played is found there.
 */
public class StatsManager implements Listener {

    private final JalneNia plugin;
    private final File file;
    private final Map<UUID, PlayerStats> loaded = new ConcurrentHashMap<>();
    private final Set<UUID> hitThisShot = ConcurrentHashMap.newKeySet();

    public StatsManager(JalneNia plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "stats.yml");
    }

    /** Loads the records of players already online, as after a reload. */
    public void init() {
        plugin.getDataFolder().mkdirs();
        for (org.bukkit.entity.Player player : Bukkit.getOnlinePlayers()) {
            loaded.put(player.getUniqueId(), loadOrCreate(player.getUniqueId(), player.getName()));
        }
    }

    /** The record of an online player, or null when it is not loaded. */
    public PlayerStats getStats(UUID uuid) {
        return loaded.get(uuid);
    }

    /** The loaded record, else the saved one; null when the player has none. Safe off the main thread. */
    public PlayerStats getStatsOrLoad(UUID uuid, String name) {
        PlayerStats stats = loaded.get(uuid);
        return stats != null ? stats : read(uuid);
    }

    /** Saves every loaded record, on this thread or (async) off the main thread. */
    public void saveAll(boolean async) {
        List<PlayerStats> all = new ArrayList<>(loaded.values());
        if (async) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> write(all));
        } else {
            write(all);
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        loaded.put(uuid, loadOrCreate(uuid, event.getPlayer().getName()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        PlayerStats stats = loaded.remove(event.getPlayer().getUniqueId());
        if (stats != null) {
            write(List.of(stats));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onShoot(GunShootEvent event) {
        PlayerStats stats = loaded.get(event.getPlayer().getUniqueId());
        if (stats != null) stats.addShot();
        hitThisShot.remove(event.getPlayer().getUniqueId());
    }

    /** GunHitEvent fires for each pellet; a shot counts one hit however many of its pellets land. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHit(GunHitEvent event) {
        PlayerStats stats = loaded.get(event.getShooter().getUniqueId());
        if (stats != null && hitThisShot.add(event.getShooter().getUniqueId())) stats.addHit();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onKill(GunKillEvent event) {
        PlayerStats stats = loaded.get(event.getShooter().getUniqueId());
        if (stats != null) stats.addKill();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        PlayerStats stats = loaded.get(event.getEntity().getUniqueId());
        if (stats != null) stats.addDeath();
    }

    private PlayerStats loadOrCreate(UUID uuid, String name) {
        PlayerStats stats = read(uuid);
        if (stats == null) {
            return new PlayerStats(uuid, name, 0, 0, 0, 0);
        }
        stats.setUsername(name);
        return stats;
    }

    private synchronized PlayerStats read(UUID uuid) {
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection(uuid.toString());
        if (section == null) {
            return null;
        }
        return new PlayerStats(uuid, section.getString("name"), section.getInt("kills"), section.getInt("deaths"),
                section.getInt("shots"), section.getInt("hits"));
    }

    private synchronized void write(List<PlayerStats> records) {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (PlayerStats stats : records) {
            String key = stats.getUuid().toString();
            yaml.set(key + ".name", stats.getUsername());
            yaml.set(key + ".kills", stats.getKills());
            yaml.set(key + ".deaths", stats.getDeaths());
            yaml.set(key + ".shots", stats.getShotsFired());
            yaml.set(key + ".hits", stats.getHits());
        }
        try {
            yaml.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save player stats: " + e.getMessage());
        }
    }
}
