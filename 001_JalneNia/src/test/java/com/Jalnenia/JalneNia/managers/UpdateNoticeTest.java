package com.Jalnenia.JalneNia.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** An op who joins is told of a newer version 20 ticks later, a player without jalnenia.admin is not; no address, no request. */
class UpdateNoticeTest {
    @TempDir
    Path dir;

    @Test
    void anOpIsToldOfANewerVersionAndNobodyWhenTheAddressIsEmpty() throws Exception {
        // Lets the test show one request for the run that has an address and none for the run
        // without one.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, and the real port is read back from getAddress
        // when the config is written.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/version.json", exchange -> {
            requests.incrementAndGet();
            // This version has to differ from the plugin's current 1.0.0, or no notice would be
            // produced.
            byte[] body = "{\"version\": \"9.9.9\", \"notes\": \"Faster reloads\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        try {
            Path config = Files.createDirectories(dir.resolve("plugins/JalneNia")).resolve("config.yml");
            // The URL names this run's port, and the file has to exist before the Host starts so
            // that it is read on load.
            Files.writeString(config, "language: en_US\nupdate_check:\n  url: 'http://127.0.0.1:" + http.getAddress().getPort() + "/version.json'\n");
            Host host = start();
            // Steve (op) joined at tick 0 and the answer is in at tick 1; a line takes a tick, so
            // "wait 18" runs ticks 1 to 19 and "wait 0" tick 20.
            String before = host.run("wait 18");
            // By tick 19 the console has already logged the notice, but Steve's 20-tick delay has
            // not yet run out.
            assertTrue(before.contains("[INFO] [JalneNia] A new JalneNia version") && !before.contains("[Steve] A new"), before);
            String told = host.run("wait 0");
            assertTrue(told.contains("[Steve] A new JalneNia version is available: 9.9.9 (current: 1.0.0) Faster reloads"), told);
            // Alex joins without jalnenia.admin, and 25 ticks outlasts his own 20-tick delay, so a
            // missing line means he was never told.
            String alex = host.run("join Alex", "wait 25", "stop");
            assertFalse(alex.contains("[Alex] A new"), alex);
            // Exactly one request for the whole first run: Alex's join causes no second fetch.
            assertEquals(1, requests.get());

            Files.writeString(config, "language: en_US\nupdate_check:\n  url: ''\n");
            String none = start().run("wait 25", "stop");
            // An empty address produces no failure message either, so it is treated as switched
            // off rather than as a request that failed.
            assertFalse(none.contains("A new JalneNia version") || none.contains("Update check failed"), none);
            assertEquals(1, requests.get());
        } finally {
            // Stopping with no delay frees the port even when an assertion above has thrown.
            http.stop(0);
        }
    }

    /**
     * Each call builds a fresh Host over the same temp directory, so the config written just
     * before it decides what the plugin sees.
     */
    private Host start() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        return host;
    }
}
