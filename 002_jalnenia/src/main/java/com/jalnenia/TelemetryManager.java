/*
 * Sends an anonymous heartbeat to a Supabase Edge Function every few minutes. Defaults are first
 * written into the plugin config under telemetry. and then read back. The endpoint URL and its key
 * are the first two lines of the same DPAPI-protected secret file that UpdateChecker reads, and are
 * decrypted through UpdateChecker. Without a readable secret nothing is ever sent.
 */
package com.jalnenia;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.scheduler.BukkitTask;

/**
 * Nothing is sent until start has run, because the constructor reads the config but not the
 * secret.
 */
public class TelemetryManager {
    private final JalneNia plugin;
    /**
     * A single client is shared by every post, and its 10-second connect timeout sits alongside
     * the per-request timeout set in post.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private boolean enabled;
    private int intervalMinutes;
    /**
     * endpointUrl and apiKey stay null until readSecret succeeds, and isConfigured requires both.
     */
    private String secretFile, endpointUrl, apiKey;
    /**
     * The repeating heartbeat, or null when none is scheduled.
     */
    private BukkitTask task;

    public TelemetryManager(JalneNia plugin) {
        this.plugin = plugin;
        // Defaults are applied first, so readConfig finds every key already present.
        applyDefaults();
        readConfig();
    }

    private void applyDefaults() {
        ConfigurationSection cfg = plugin.getConfig();
        // A missing section forces a save even when no setIfMissing call below reports an
        // addition.
        boolean save = !cfg.contains("telemetry");
        if (save) cfg.createSection("telemetry");
        // With |=, save stays true once any call returns true, so the config is written at most
        // once per call.
        save |= UpdateChecker.setIfMissing(cfg, "telemetry.enabled", true);
        save |= UpdateChecker.setIfMissing(cfg, "telemetry.interval-minutes", 60);
        save |= UpdateChecker.setIfMissing(cfg, "telemetry.secret-file", "telemetry/secret.bin");
        if (save) plugin.saveConfig();
    }

    private void readConfig() {
        ConfigurationSection cfg = plugin.getConfig();
        enabled = cfg.getBoolean("telemetry.enabled", true);
        // Clamped to at least one minute, so 0 or a negative value becomes 1 and the timer period
        // stays above zero.
        intervalMinutes = Math.max(1, cfg.getInt("telemetry.interval-minutes", 60));
        secretFile = cfg.getString("telemetry.secret-file", "telemetry/secret.bin");
    }

    private void readSecret() {
        // Cleared first, so a disabled or failed reload never keeps an old endpoint.
        endpointUrl = null;
        apiKey = null;
        if (!enabled) return;
        Path base = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        // Normalizing after resolve collapses "..", so the startsWith check compares real
        // locations; for example, "../x" lands outside base and is refused.
        Path file = base.resolve(secretFile == null ? "telemetry/secret.bin" : secretFile).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            plugin.getLogger().warning("Telemetry secret file is missing or outside the plugin folder; telemetry is disabled.");
            return;
        }
        try {
            // Line 1 is the Edge Function URL and line 2 its key; line 3 belongs to UpdateChecker.
            String[] lines = UpdateChecker.decryptWindowsSecret(file).trim().split("\\R", -1);
            if (lines.length < 2 || lines[0].isBlank() || lines[1].isBlank()) {
                throw new IllegalStateException("secret file must contain an endpoint URL and a key on lines 1 and 2");
            }
            URI uri = URI.create(lines[0].trim());
            // Non-HTTPS and hostless URIs are refused; a malformed URI makes URI.create throw, and
            // that ends up in the catch below.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                throw new IllegalStateException("telemetry endpoint must be HTTPS");
            }
            endpointUrl = uri.toString();
            apiKey = lines[1].trim();
        } catch (Exception e) {
            // After any failure isConfigured is false, whichever step threw.
            endpointUrl = null;
            apiKey = null;
            plugin.getLogger().warning("Telemetry secret could not be read (" + e.getClass().getSimpleName() + "); telemetry is disabled.");
        }
    }

    public void start() {
        // Cancelling any running timer first lets start be called again, as reload does, without
        // leaving two timers running.
        shutdown();
        readConfig();
        readSecret();
        if (!enabled || !isConfigured()) return;
        // The first beat comes after 1200 ticks and the period is 1200 ticks times the interval;
        // at 20 ticks a second that is one minute, so 60 gives one beat an hour.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                () -> post(false), 1200L, 1200L * intervalMinutes);
    }

    public void reload() {
        applyDefaults();
        start();
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Queues one heartbeat (or a test one) off the main thread; false when nothing can be sent. */
    public boolean sendNow(boolean test) {
        // This is the same test start uses, so sendNow returns false exactly when start would not
        // have scheduled anything.
        if (!enabled || !isConfigured()) return false;
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> post(test));
        return true;
    }

    private void post(boolean test) {
        // Carries the plugin name and version, the online player count, the loaded gun count and
        // the test flag, and no player names or UUIDs.
        String body = "{\"plugin\":\"" + plugin.getName() + "\",\"version\":\"" + plugin.getDescription().getVersion()
                + "\",\"players\":" + Bukkit.getOnlinePlayers().size() + ",\"guns\":" + plugin.getLoadedGunCount()
                + ",\"test\":" + test + "}";
        try {
            // The same key goes in both the Bearer Authorization header and the apikey header.
            HttpRequest request = HttpRequest.newBuilder(URI.create(endpointUrl)).timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + apiKey)
                    .header("apikey", apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            // The body is discarded and only the status is used; send blocks, but on the async
            // task it was scheduled on.
            HttpResponse<Void> response = http.send(request, HttpResponse.BodyHandlers.discarding());
            // Only a test send, which an admin asked for, reports a failure.
            if (test && response.statusCode() / 100 != 2) {
                plugin.getLogger().warning("Telemetry test failed: HTTP " + response.statusCode());
            }
        } catch (Exception e) {
            // Failures of scheduled heartbeats are dropped without logging.
            if (test) plugin.getLogger().warning("Telemetry test failed: " + e.getClass().getSimpleName());
        }
    }

    public boolean isEnabled() { return enabled; }
    public boolean isConfigured() { return endpointUrl != null && apiKey != null; }
    public int getIntervalMinutes() { return intervalMinutes; }

    public String getEndpointHost() {
        // Returns "none" when unconfigured and otherwise only the host, so the key and path are
        // not shown.
        return endpointUrl == null ? "none" : URI.create(endpointUrl).getHost();
    }

    /** What a heartbeat carries. */
    public String getDataSummary() {
        // Uses the same values as the post body, minus the test flag.
        return "plugin version " + plugin.getDescription().getVersion() + ", " + Bukkit.getOnlinePlayers().size()
                + " online player(s), " + plugin.getLoadedGunCount() + " loaded gun(s)";
    }
}
