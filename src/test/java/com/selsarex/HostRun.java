package com.selsarex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the example host as a person does: a child JVM in its own game folder, fed console lines.
 */
public final class HostRun {

    /** The game folder of the last run (saves/, config/, logs/). */
    public final Path dir;
    /** Everything the host printed: chat, action bar, log. */
    public final String out;

    private HostRun(Path dir, String out) {
        this.dir = dir;
        this.out = out;
    }

    /** Runs the script in a new game folder; flags are JVM options such as -Dselsarex.phase1=true. */
    public static HostRun run(String script, String... flags) {
        try {
            return run(Files.createTempDirectory("host"), script, flags);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the script in the given game folder, e.g. again on a world an earlier run saved. */
    public static HostRun run(Path dir, String script, String... flags) {
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
            cmd.addAll(List.of(flags));
            cmd.add("-cp");
            cmd.add(System.getProperty("java.class.path"));
            cmd.add("examplehost.launch.Launcher");
            Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
            try (OutputStream in = p.getOutputStream()) {
                in.write((script.strip() + "\nquit\n").getBytes(StandardCharsets.UTF_8));
            }
            byte[] bytes = p.getInputStream().readAllBytes();
            if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
            return new HostRun(dir, new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The UUID the host printed on the first line that starts with the given word (e.g. "portal"). */
    public String uuid(String word) {
        for (String line : out.split("\n")) {
            if (line.startsWith(word + " ")) return line.split(" ")[1];
        }
        throw new AssertionError("no '" + word + "' line in:\n" + out);
    }

    @Override
    public String toString() {
        return out;
    }
}
