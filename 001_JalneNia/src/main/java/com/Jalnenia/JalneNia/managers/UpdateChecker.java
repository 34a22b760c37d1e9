/*
 * Checks a configured address for a newer release. checkForUpdates reads update_check.url and,
 * when it is set, fetches it on an asynchronous task. The task pulls the "version" and "notes"
 * string fields out of the body with a regex and passes them to the main thread, which stores them
 * and logs a notice if the version is newer. hasUpdate and getUpdateMessage only read that stored
 * result, so they report no update until a check has finished. A network error, a non-200 status
 * or a missing version is logged as a warning and leaves any earlier result untouched.
 */
package com.Jalnenia.JalneNia.managers;

import com.Jalnenia.JalneNia.JalneNia;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * 更新检查器
 * 从 config.yml 的 update_check.url（HTTPS 地址，默认留空即不检查）读取 JSON 中的 version 与 notes，
 * 与 plugin.yml 的版本比较，结果供管理员进服时提示。
 */
public class UpdateChecker {

    /** 可选前缀 v，最多三段数字，其后的文字忽略，例如 "v1.2.3-beta" 为 1、2、3 */
    private static final Pattern VERSION = Pattern.compile("^v?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");
    /** 匹配 "键": "字符串值"，值中允许反斜杠转义；数字、布尔和嵌套值不匹配 */
    private static final Pattern STRING_FIELD = Pattern.compile("\"([A-Za-z0-9_]+)\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");

    private final JalneNia plugin;
    private final String currentVersion;
    // Written on the main thread after the asynchronous request finishes, and read there too.
    private String latestVersion;
    private String releaseNotes;

    public UpdateChecker(JalneNia plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();
    }

    /**
     * 异步检查更新；地址为空时不发出任何请求
     */
    public void checkForUpdates() {
        // The default "" means an absent key disables the check as well as a blank one.
        String url = plugin.getConfig().getString("update_check.url", "");
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        // client.send blocks until the response or a timeout arrives, so the request runs off the
        // main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String body;
            try {
                // The connect timeout and the request timeout are both 10 seconds, which bounds
                // how long the background task can hang.
                HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
                HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                        .timeout(Duration.ofSeconds(10)).GET().build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Any status other than 200 is thrown into the catch below and is logged the same
                // way as a network error.
                if (response.statusCode() != 200) {
                    throw new IllegalStateException("HTTP " + response.statusCode());
                }
                body = response.body();
            } catch (Exception e) {
                // The warning text is the exception's simple name plus its message, e.g.
                // "IllegalStateException: HTTP 404".
                String error = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
                Bukkit.getScheduler().runTask(plugin, () -> {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("error", error);
                    plugin.getLogger().warning(plugin.getLanguageManager().getMessage("update.check_failed", placeholders));
                });
                return;
            }
            // Field extraction runs on the background thread; only the two resulting strings are
            // handed to the main thread.
            String version = jsonString(body, "version");
            String notes = jsonString(body, "notes");
            // The result is handed to the main thread, where hasUpdate and getUpdateMessage read it.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A missing or blank version is logged as the error "no version", and the earlier
                // latestVersion and releaseNotes stay as they were.
                if (version == null || version.trim().isEmpty()) {
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("error", "no version");
                    plugin.getLogger().warning(plugin.getLanguageManager().getMessage("update.check_failed", placeholders));
                    return;
                }
                latestVersion = version.trim();
                // Notes are optional; without them the {notes} placeholder is filled with "".
                releaseNotes = notes != null ? notes : "";
                if (hasUpdate()) {
                    plugin.getLogger().info(getUpdateMessage());
                }
            });
        });
    }

    /**
     * 远端版本是否高于当前版本（仅读取缓存结果）
     */
    public boolean hasUpdate() {
        // Example: latest "v1.3" against current "1.2.9" parses to [1,3,0] and [1,2,9]. The second
        // part decides, so the result is true.
        return latestVersion != null && isNewer(latestVersion, currentVersion);
    }

    /**
     * 更新提示文本；没有更新时返回 null
     */
    public String getUpdateMessage() {
        if (!hasUpdate()) {
            return null;
        }
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("current", currentVersion);
        placeholders.put("latest", latestVersion);
        placeholders.put("notes", releaseNotes);
        return plugin.getLanguageManager().getMessage("update.available", placeholders);
    }

    /**
     * 依次比较主、次、修订号，第一个不同的部分决定结果；相同返回 false
     */
    private static boolean isNewer(String remote, String current) {
        int[] r = parseVersion(remote);
        int[] c = parseVersion(current);
        // The first differing part decides. Equal versions such as "1.2" and "1.2.0" both become
        // [1,2,0] and give false.
        for (int i = 0; i < 3; i++) {
            if (r[i] != c[i]) {
                return r[i] > c[i];
            }
        }
        return false;
    }

    private static int[] parseVersion(String value) {
        // The pattern is anchored at the start, so a value like "beta-2" does not match and counts
        // as 0.0.0. Such a remote version is never newer.
        Matcher m = VERSION.matcher(value == null ? "" : value.trim());
        if (!m.find()) {
            return new int[]{0, 0, 0};
        }
        return new int[]{part(m.group(1)), part(m.group(2)), part(m.group(3))};
    }

    /**
     * Absent optional groups arrive as null and count as 0. A part too large for an int, such as
     * 99999999999, also falls back to 0.
     */
    private static int part(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 返回第一个同名字符串字段的值（不是完整的 JSON 解析器），没有则返回 null
     */
    private static String jsonString(String json, String key) {
        // Every "key": "string" pair is visited in text order, including pairs inside nested
        // objects. The first one whose key equals the name wins.
        Matcher m = STRING_FIELD.matcher(json == null ? "" : json);
        while (m.find()) {
            if (key.equals(m.group(1))) {
                return m.group(2).replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
            }
        }
        return null;
    }
}
