package com.evretec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Starts the stand-in K21 (stubs/k21_device.py) once for the test JVM, with its state and output
 * under target/k21, and lets a test write the state it needs.
 */
public final class K21Stub {
    public static final Path DIR = Paths.get(System.getProperty("user.dir"), "..", "target", "k21").normalize();
    public static final Path STATE = DIR.resolve("state.json");
    public static final Path OUT = DIR.resolve("out");

    private K21Stub() {
    }

    /** Starts the stand-in if this JVM has not yet, and gives it the state json (an object's text). */
    public static synchronized void start(String state) throws Exception {
        setState(state);
        // A system property, not a static field: Robolectric loads this class once per sandbox.
        if (System.getProperty("k21.started") != null) {
            return;
        }
        Files.createDirectories(OUT);
        Process process = new ProcessBuilder("python3", "k21_device.py", "--state", STATE.toString(),
                "--out", OUT.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        File link = new File("/dev/ttyHSL1");
        for (int i = 0; i < 100 && !(link.exists() && new File("/dev/k21_power").exists()); i++) {
            Thread.sleep(50);
        }
        System.setProperty("k21.started", "true");
    }

    public static void setState(String json) throws IOException {
        Files.createDirectories(DIR);
        Files.write(STATE, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The data, in hex, of the last request the stand-in got for cmd (e.g. "1D08"), or null. */
    public static String lastRequest(String cmd) throws IOException {
        Path log = out("requests.log");
        String last = null;
        if (Files.exists(log)) {
            for (String line : Files.readAllLines(log)) {
                if (line.startsWith(cmd + " ")) {
                    last = line.substring(cmd.length() + 1);
                }
            }
        }
        return last;
    }

    /** The printer's paper so far: 48 bytes a dot row. */
    public static byte[] paper() throws IOException {
        Path raw = out("paper.raw");
        return Files.exists(raw) ? Files.readAllBytes(raw) : new byte[0];
    }

    public static Path out(String name) {
        return OUT.resolve(name);
    }
}
