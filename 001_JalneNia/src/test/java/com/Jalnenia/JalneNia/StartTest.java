/*
 * Starts the plugin from target/classes and checks that /gun list shows the default ak74 entry
 * with no message_key_not_exists text. It then checks that an edit to the guns.yml written by that
 * start is picked up when a second Host starts over the same directory.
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

/** 001 starts on the stand-in server, answers a command, and a changed guns.yml is loaded on the next start. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void startsRunsACommandAndReloadsGunsOnRestart() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        String out = host.run("/gun list", "stop");
        assertTrue(out.contains("ak74"), out);
        assertFalse(out.contains("message_key_not_exists"), out);

        Path guns = dir.resolve("plugins/JalneNia/guns.yml");
        // The file edited here is the one the first start wrote, so the second start must read it
        // back rather than replace it.
        Files.writeString(guns, Files.readString(guns).replace("display_name: \"AK74\"", "display_name: \"AK74 Custom\""));
        Host again = Host.capturing(dir.toFile());
        again.load(new File("target/classes"));
        again.start();
        assertTrue(again.run("/gun list", "stop").contains("AK74 Custom"));
    }
}
