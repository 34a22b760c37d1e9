/*
 * Starts the plugin from the built classes in a capturing Host, runs /gun and /guninfo, lists the
 * inventory and stops, checking the listed gun, the handed-out item, the reply for an unknown gun
 * and the disable message.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** 002 starts on the stand-in server, hands out a configured gun, and stops. */
class StartTest {
    @TempDir
    Path dir;

    @Test
    void startsGivesAGunAndStops() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        String out = host.run("/gun list", "/gun ak47", "inv", "/guninfo nosuchgun", "stop");
        assertTrue(out.contains("- ak47 (AK-47)"), out);
        // The gun is a crossbow carrying its gun id and a full magazine of 30 as stored data.
        assertTrue(out.contains("CROSSBOW x1 \"AK-47\" data={jalnenia:gun_id=ak47, jalnenia:ammo=30}"), out);
        assertTrue(out.contains("Gun not found."), out);
        assertTrue(out.contains("JalneNia has been disabled!"), out);
    }
}
