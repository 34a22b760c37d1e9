package com.jalnenia;

import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

class ScratchVTest {
    @TempDir
    Path dir;

    @Test
    void scratch() throws Exception {
        Host host = Host.capturing(dir.toFile());
        host.load(new File("target/classes"));
        host.start();
        String[] lines = System.getProperty("lines").split(";");
        System.out.println(host.run(lines).replaceAll("(?m)^.*(actionbar|BLOCK_DISPLAY).*\n", ""));
    }
}
