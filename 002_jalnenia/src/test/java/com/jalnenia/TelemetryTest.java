/*
 * Exercises /telemetry and /updatecheck with no secret configured: both report their status,
 * refuse to send or check, and pick up new intervals after their reload subcommand once config.yml
 * has been edited on disk. A deopped player is then refused both commands.
 */
package com.jalnenia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** /telemetry and /updatecheck report their state, refuse to send without a secret, and re-read the config. */
class TelemetryTest {
    @TempDir
    Path dir;

    @Test
    void statusTestAndReloadWithoutASecret() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        String status = host.run("/telemetry");
        assertTrue(status.contains("Status: enabled") && status.contains("Endpoint host: none") && status.contains("Secret: missing"), status);
        assertTrue(status.contains("Heartbeat every: 60 minute(s)") && status.contains("12 loaded gun(s)"), status);
        assertTrue(host.run("/telemetry test").contains("Telemetry is disabled or no valid secret is loaded."));

        Path config = dir.resolve("plugins/JalneNia/config.yml");
        // The edit replaces the exact default lines, so it only takes effect while config.yml
        // still holds interval-minutes: 60 and check-interval-minutes: 360.
        Files.writeString(config, Files.readString(config).replace("interval-minutes: 60", "interval-minutes: 15")
                .replace("check-interval-minutes: 360", "check-interval-minutes: 90"));
        assertTrue(host.run("/telemetry reload", "/telemetry").contains("Heartbeat every: 15 minute(s)"));

        String updates = host.run("/updatecheck status", "/updatecheck check");
        assertTrue(updates.contains("Latest: not checked") && updates.contains("Secret: missing"), updates);
        assertTrue(updates.contains("Update checking is disabled or no valid secret is loaded."), updates);
        assertTrue(host.run("/updatecheck reload", "/updatecheck status").contains("Check every: 90 minute(s)"));

        String refused = host.run("deop", "/telemetry", "/updatecheck");
        // Splitting with limit -1 gives three pieces exactly when the refusal appears twice, once
        // for each command.
        assertTrue(refused.split("You do not have permission to execute this command.", -1).length == 3, refused);
    }
}
