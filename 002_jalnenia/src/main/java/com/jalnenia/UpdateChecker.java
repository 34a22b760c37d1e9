/*
 * Checks a remote HTTPS endpoint for a newer plugin version and tells the console and permitted
 * players when one exists. Defaults are first written into the plugin config and then read back.
 * The endpoint URL comes from the third line of a DPAPI-protected file, which is decrypted through
 * PowerShell. A repeating async Bukkit timer, or a command sender, calls checkAsync; it sends the
 * request off the main thread, pulls fields from the JSON body with a regex, and hands the results
 * to the main thread to update the shared fields. The join handler and the status output only read
 * that cached state, and start must be called before any periodic checks run.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

public class UpdateChecker implements Listener {
    private static final String PREFIX = ChatColor.GOLD + "[JalneNia] " + ChatColor.RESET;
    /**
     * Matches an optional leading "v" and up to three dot-separated numbers, ignoring any text
     * after them. For example, "v1.2.3-beta" gives 1, 2, 3, and "2" gives only a major part, with
     * the missing parts later read as 0.
     */
    private static final Pattern VERSION = Pattern.compile("^v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");
    /**
     * Captures a quoted key and its quoted string value, allowing backslash escapes inside the
     * value; numeric, boolean or nested values never match.
     */
    private static final Pattern STRING_FIELD = Pattern.compile("\"([A-Za-z0-9_]+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");
    private static final Pattern ESCAPE = Pattern.compile("\\\\([\"\\\\nrt])");

    private final JalneNia plugin;
    /**
     * One client is shared by all checks; its 10-second connect timeout is separate from the
     * per-request timeout set in checkAsync.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final String currentVersion;

    private boolean enabled, notifyOnJoin;
    private int intervalMinutes;
    private String notifyPermission, secretFile, updateUrl;
    private BukkitTask task;
    /**
     * Becomes true only on the main thread, after a response with a usable version arrives; until
     * then the status shows "not checked".
     */
    private boolean checked;
    /**
     * notifiedVersion holds the last version that was broadcast, so repeated checks that return
     * the same newer version announce it only once.
     */
    private String latestVersion, releaseNotes, downloadUrl, notifiedVersion;

    public UpdateChecker(JalneNia plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();
        // Defaults are written before readConfig, so the values read in always match what was
        // saved to disk.
        applyDefaults();
        readConfig();
        readSecret();
    }

    private void applyDefaults() {
        ConfigurationSection cfg = plugin.getConfig();
        // save starts true when the whole section is absent, and each setIfMissing ORs in whether
        // it added a key, so the config is saved at most once and only when something changed.
        boolean save = !cfg.contains("updates");
        if (save) cfg.createSection("updates");
        save |= setIfMissing(cfg, "updates.enabled", true);
        save |= setIfMissing(cfg, "updates.check-interval-minutes", 360);
        save |= setIfMissing(cfg, "updates.notify-on-join", true);
        save |= setIfMissing(cfg, "updates.notify-permission", "jalnenia.admin");
        save |= setIfMissing(cfg, "updates.secret-file", "telemetry/secret.bin");
        if (save) plugin.saveConfig();
    }

    /**
     * Returns whether it wrote a value; an existing user setting is never overwritten.
     */
    static boolean setIfMissing(ConfigurationSection cfg, String path, Object value) {
        if (cfg.contains(path)) return false;
        cfg.set(path, value);
        return true;
    }

    private void readConfig() {
        ConfigurationSection cfg = plugin.getConfig();
        enabled = cfg.getBoolean("updates.enabled", true);
        // Clamped to at least 1, so a zero or negative setting becomes a one-minute interval and
        // never a zero-tick timer period.
        intervalMinutes = Math.max(1, cfg.getInt("updates.check-interval-minutes", 360));
        notifyOnJoin = cfg.getBoolean("updates.notify-on-join", true);
        notifyPermission = cfg.getString("updates.notify-permission", "jalnenia.admin");
        secretFile = cfg.getString("updates.secret-file", "telemetry/secret.bin");
    }

    private void readSecret() {
        // Cleared first, so a disabled or failed reload leaves no stale URL that would let checks
        // keep running.
        updateUrl = null;
        if (!enabled) return;
        Path base = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
        // A null setting falls back to the default; the path is normalized so a value like "../x"
        // resolves outside base and is rejected below.
        Path file = base.resolve(secretFile == null ? "telemetry/secret.bin" : secretFile).normalize();
        if (!file.startsWith(base) || !Files.isRegularFile(file)) {
            plugin.getLogger().warning("Update checker secret file is missing or outside the plugin folder; checks are disabled.");
            return;
        }
        try {
            // The decrypted text is trimmed and split on any line break, and only the third line
            // is used; fewer than three lines, or a blank third line, throws.
            String[] lines = decryptWindowsSecret(file).trim().split("\\R", -1);
            if (lines.length < 3 || lines[2].isBlank()) {
                throw new IllegalStateException("secret file must contain an update URL on line 3");
            }
            URI uri = URI.create(lines[2].trim());
            // Only https URIs with a host are kept; any exception in this block, including a
            // syntax error from URI.create, leaves updateUrl null.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
                throw new IllegalStateException("update URL must be HTTPS");
            }
            updateUrl = uri.toString();
        } catch (Exception e) {
            updateUrl = null;
            plugin.getLogger().warning("Update checker secret could not be read (" + e.getClass().getSimpleName() + "); checks are disabled.");
        }
    }

    // Decrypts the file with Windows DPAPI (current user scope) through PowerShell.
    static String decryptWindowsSecret(Path file) throws Exception {
        // PowerShell treats the typographic single quotes like ' inside single-quoted strings, so all are doubled.
        String escaped = file.toString().replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
        // The path goes inside a single-quoted PowerShell literal; the script reads the bytes,
        // unprotects them for the current user and writes the plaintext as UTF-8 to stdout.
        String script = "Add-Type -AssemblyName System.Security; "
                + "$b=[IO.File]::ReadAllBytes('" + escaped + "'); "
                + "$p=[Security.Cryptography.ProtectedData]::Unprotect($b,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser); "
                + "[Console]::Out.Write([Text.Encoding]::UTF8.GetString($p))";
        // Blocks until PowerShell exits, on whichever thread called the constructor or start.
        Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script).start();
        byte[] out = process.getInputStream().readAllBytes();
        byte[] err = process.getErrorStream().readAllBytes();
        // A non-zero exit becomes an exception, with the trimmed stderr appended when there is
        // any.
        if (process.waitFor() != 0) {
            String detail = new String(err, StandardCharsets.UTF_8).trim();
            throw new IllegalStateException("PowerShell DPAPI decryption failed" + (detail.isEmpty() ? "" : ": " + detail));
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    public void start() {
        // Cancelling first means repeated start or reload calls never leave two timers; config and
        // secret are re-read each time.
        stop();
        readConfig();
        readSecret();
        if (!enabled) return;
        if (updateUrl == null) {
            plugin.getLogger().warning("Update checker is enabled but no valid secret is loaded; no checks will run.");
            return;
        }
        // The first run comes after 600 ticks, about 30 seconds at 20 ticks per second, and then
        // every 1200 ticks per minute. For example, the default of 360 minutes gives 432000 ticks;
        // the long literal keeps this multiplication in long arithmetic.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin,
                () -> checkAsync(null), 600L, 1200L * intervalMinutes);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public void reload() {
        applyDefaults();
        start();
    }

    public void shutdown() {
        stop();
    }

    /**
     * A null requester marks a scheduled check: failures stay silent and only a newer version is
     * broadcast, while a real sender gets progress, errors and the status.
     */
    public void checkAsync(CommandSender requester) {
        if (!enabled || updateUrl == null) {
            if (requester != null) message(requester, ChatColor.RED + "Update checking is disabled or no valid secret is loaded.");
            return;
        }
        if (requester != null) requester.sendMessage(PREFIX + ChatColor.GRAY + "Checking for updates...");
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(updateUrl)).timeout(Duration.ofSeconds(10)).GET().build();
            // The callbacks run on HTTP client threads, so every field write and message is passed
            // to the main thread through runTask.
            http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .thenAccept(response -> {
                        // Any status other than 200 counts as a failure, and the cached state
                        // stays as it was.
                        if (response.statusCode() != 200) {
                            if (requester != null) message(requester, ChatColor.RED + "Update check failed: HTTP " + response.statusCode());
                            return;
                        }
                        String version = jsonString(response.body(), "version");
                        if (version == null || version.isBlank()) {
                            if (requester != null) message(requester, ChatColor.RED + "Update check failed: invalid response.");
                            return;
                        }
                        String notes = jsonString(response.body(), "notes");
                        String url = jsonString(response.body(), "download_url");
                        // Computed here off the main thread, which is possible because it reads
                        // only the final currentVersion and the local version.
                        boolean newer = isNewer(version);
                        // All shared fields are written on the main thread, where onPlayerJoin and
                        // sendStatus also read them.
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            checked = true;
                            latestVersion = version;
                            releaseNotes = notes == null ? "" : notes;
                            downloadUrl = url;
                            // For example, two checks that both return 1.3.0 broadcast once; a
                            // later 1.3.1 broadcasts again.
                            if (newer && !version.equals(notifiedVersion)) {
                                notifiedVersion = version;
                                broadcastUpdate();
                            }
                            if (requester != null) sendStatus(requester);
                        });
                    })
                    .exceptionally(error -> {
                        if (requester != null) message(requester, ChatColor.RED + "Update check failed: " + error.getClass().getSimpleName());
                        return null;
                    });
        } catch (Exception e) {
            if (requester != null) message(requester, ChatColor.RED + "Update check failed: " + e.getClass().getSimpleName());
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Uses only the cached result, so a join never triggers a request.
        if (!enabled || !notifyOnJoin || !isUpdateAvailable()) return;
        Player player = event.getPlayer();
        if (!player.hasPermission(notifyPermission)) return;
        player.sendMessage(PREFIX + ChatColor.YELLOW + "Update available: v" + latestVersion
                + ChatColor.GRAY + " - " + ChatColor.WHITE + shortNotes());
    }

    private void broadcastUpdate() {
        String message = PREFIX + ChatColor.YELLOW + "Update available: v" + latestVersion
                + ChatColor.GRAY + " - " + ChatColor.WHITE + shortNotes();
        Bukkit.getConsoleSender().sendMessage(message);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(notifyPermission)) player.sendMessage(message);
        }
    }

    public void sendStatus(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "--- JalneNia Updates ---");
        sender.sendMessage(ChatColor.GRAY + "Status: " + (enabled ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
        sender.sendMessage(ChatColor.GRAY + "Current: " + ChatColor.YELLOW + "v" + currentVersion);
        sender.sendMessage(ChatColor.GRAY + "Latest: " + ChatColor.YELLOW + (checked ? (latestVersion == null ? "none" : "v" + latestVersion) : "not checked"));
        sender.sendMessage(ChatColor.GRAY + "Update available: " + (isUpdateAvailable() ? ChatColor.GREEN + "yes" : ChatColor.RED + "no"));
        sender.sendMessage(ChatColor.GRAY + "Check every: " + ChatColor.YELLOW + intervalMinutes + " minute(s)");
        sender.sendMessage(ChatColor.GRAY + "Secret: " + (updateUrl != null ? ChatColor.GREEN + "loaded" : ChatColor.RED + "missing"));
        sender.sendMessage(ChatColor.GRAY + "Notes: " + ChatColor.WHITE + shortNotes());
        sender.sendMessage(ChatColor.GRAY + "Commands: /updatecheck [status | check | reload]");
    }

    /**
     * Messages raised on HTTP client threads are delivered on the main thread.
     */
    private void message(CommandSender sender, String text) {
        Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(text));
    }

    private String shortNotes() {
        if (releaseNotes == null || releaseNotes.isBlank()) return "no release notes";
        String singleLine = releaseNotes.replace('\r', ' ').replace('\n', ' ');
        // Longer notes keep 157 characters plus "...", so the result is never more than 160
        // characters.
        return singleLine.length() <= 160 ? singleLine : singleLine.substring(0, 157) + "...";
    }

    public boolean isEnabled() { return enabled; }
    public boolean isConfigured() { return updateUrl != null; }
    /**
     * Recomputed on each call against the current version, not stored.
     */
    public boolean isUpdateAvailable() { return checked && latestVersion != null && isNewer(latestVersion); }
    public int getIntervalMinutes() { return intervalMinutes; }
    public String getCurrentVersion() { return currentVersion; }
    public String getLatestVersion() { return checked ? (latestVersion == null ? "none" : "v" + latestVersion) : "not checked"; }

    /**
     * Compares the major, minor and patch parts in order, and the first part that differs decides.
     * For example, current 1.2.9 against remote 1.3.0: the majors match, and minor 3 > 2 returns
     * true; equal versions return false.
     */
    private boolean isNewer(String remote) {
        int[] current = parseVersion(currentVersion);
        int[] latest = parseVersion(remote);
        for (int i = 0; i < 3; i++) {
            if (latest[i] != current[i]) return latest[i] > current[i];
        }
        return false;
    }

    private static int[] parseVersion(String value) {
        Matcher m = VERSION.matcher(value == null ? "" : value.trim());
        // A string with no leading number counts as 0.0.0, so it is never newer than any parsed
        // current version.
        if (!m.find()) return new int[]{0, 0, 0};
        return new int[]{part(m.group(1)), part(m.group(2)), part(m.group(3))};
    }

    private static int part(String value) {
        if (value == null) return 0;
        // The regex admits only digits, so the fallback to 0 applies when a part overflows int,
        // such as "99999999999".
        try { return Integer.parseInt(value); } catch (NumberFormatException ignored) { return 0; }
    }

    // Returns the first string field with the given key; not a full JSON parser.
    private static String jsonString(String json, String key) {
        // Fields are scanned in the order they appear, and the first one with the key wins.
        Matcher m = STRING_FIELD.matcher(json == null ? "" : json);
        while (m.find()) if (key.equals(m.group(1))) return unescape(m.group(2));
        return null;
    }

    /**
     * Handles only quote, backslash, n, r and t escapes; an escaped r is removed entirely, and
     * other escapes stay as they are.
     */
    private static String unescape(String value) {
        // One pass, so the letter after an escaped backslash is not read as a second escape.
        return ESCAPE.matcher(value).replaceAll(m -> switch (m.group(1)) {
            case "n" -> "\n";
            case "r" -> "";
            case "t" -> "\t";
            default -> Matcher.quoteReplacement(m.group(1));
        });
    }
}
