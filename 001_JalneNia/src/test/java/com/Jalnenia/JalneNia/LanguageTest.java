/*
 * Starts and stops the plugin through Host in a temporary directory and checks the captured
 * console text for the self-test and enable/disable messages in the configured language. The first
 * test runs twice, switching config.yml from en_US to zh_CN in between, and fails if any "Message
 * key" fallback text appears. The second starts once with a plain file where the messages
 * directory goes, then once with a user language file that defines a single key.
 */
package com.Jalnenia.JalneNia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** 001 logs its self-test and enable message in the language config.yml names, with no missing key, and saves on stop. */
class LanguageTest {
    @TempDir
    Path dir;

    @Test
    void startsInTheConfiguredLanguageAndSavesOnStop() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/JalneNia"));
        Files.writeString(data.resolve("config.yml"), "language: en_US\n");
        String en = startAndStop();
        assertTrue(en.contains("Starting language self-test...") && en.contains("Current language: en_US"), en);
        assertTrue(en.contains("JalneNia enabled") && en.contains("JalneNia disabled"), en);
        assertTrue(Files.exists(data.resolve("statistics.yml")));

        Path config = data.resolve("config.yml");
        // Only the language line is replaced, so everything else the first run saved into
        // config.yml is kept.
        Files.writeString(config, Files.readString(config).replace("language: en_US", "language: zh_CN"));
        String zh = startAndStop();
        assertTrue(zh.contains("开始语言自检...") && zh.contains("当前语言: zh_CN") && zh.contains("JalneNia 已启用"), zh);
        assertFalse((en + zh).contains("Message key") || (en + zh).contains("消息键"), en + zh);
    }

    /** With no language file to be had, messages show their keys; a user's partial translation falls back per key. */
    @Test
    void startsWithoutOrWithAPartialLanguageFile() throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins/JalneNia"));
        Files.writeString(data.resolve("config.yml"), "language: en_US\n");
        // A plain file named messages sits where the language directory is expected, so no
        // language file can be read. The output must report the zh_CN lookup and show the raw key
        // plugin.enabled.
        Files.writeString(data.resolve("messages"), "");
        String none = startAndStop();
        assertTrue(none.contains("No configuration for language zh_CN; available: []") && none.contains("plugin.enabled"), none);

        Files.delete(data.resolve("messages"));
        Files.createDirectories(data.resolve("messages"));
        // This file defines only plugin.enabled, so the enable line comes from it. The disable
        // line is expected in Chinese, which shows the per-key fallback.
        Files.writeString(data.resolve("messages/ja_JP.yml"), "plugin:\n  enabled: \"JalneNia 有効\"\n");
        Files.writeString(data.resolve("config.yml"), "language: ja_JP\n");
        String ja = startAndStop();
        assertTrue(ja.contains("JalneNia 有効") && ja.contains("JalneNia 已禁用"), ja);
    }

    /**
     * Each call builds a new Host over the same directory, so every run is a full start from the
     * files the previous run left on disk.
     */
    private String startAndStop() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        return host.run("stop");
    }
}
