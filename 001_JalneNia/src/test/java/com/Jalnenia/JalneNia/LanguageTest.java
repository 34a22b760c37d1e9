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
        Files.writeString(config, Files.readString(config).replace("language: en_US", "language: zh_CN"));
        String zh = startAndStop();
        assertTrue(zh.contains("开始语言自检...") && zh.contains("当前语言: zh_CN") && zh.contains("JalneNia 已启用"), zh);
        assertFalse((en + zh).contains("Message key") || (en + zh).contains("消息键"), en + zh);
    }

    private String startAndStop() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        return host.run("stop");
    }
}
