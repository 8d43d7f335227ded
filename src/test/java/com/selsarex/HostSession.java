package com.selsarex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example host kept running and fed a few console lines at a time, as a person types them after
 * reading what the last ones printed (UUIDs and pair names are random, so a script cannot know them).
 */
public final class HostSession implements AutoCloseable {
    private static final String SYNC = "sync-mark";

    /** The game folder (saves/, config/, logs/). */
    public final Path dir;
    /** Everything printed so far. */
    public final StringBuffer all = new StringBuffer();
    private final Process process;
    private final Writer in;

    public HostSession(String... flags) throws IOException {
        dir = Files.createTempDirectory("host");
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(List.of(flags));
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "examplehost.launch.Launcher"));
        process = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) all.append(line).append('\n');
            } catch (IOException ignored) {
                // the host has gone
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Types the lines (separated by newlines) and returns what the host printed for them. */
    public String send(String lines) throws IOException, InterruptedException {
        int from = all.length();
        in.write(lines.strip() + "\n" + SYNC + "\n");
        in.flush();
        long deadline = System.currentTimeMillis() + 60_000;
        int end;
        while ((end = all.indexOf("> " + SYNC + "\n", from)) < 0) {
            if (System.currentTimeMillis() > deadline || !process.isAlive()) throw new AssertionError("host stopped:\n" + all);
            Thread.sleep(20);
        }
        while (all.indexOf("unknown action: " + SYNC, end) < 0) Thread.sleep(5);
        return all.substring(from, end);
    }

    /** Types a line that prints "<word> <uuid> ..." (portal, sublevel, contraption) and returns the UUID. */
    public String id(String line) throws IOException, InterruptedException {
        String[] printed = send(line).strip().split("\n");
        return printed[printed.length - 1].split(" ")[1];
    }

    /** Group 1 of the first match of the pattern in the text. */
    public static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new AssertionError("no " + regex + " in:\n" + text);
        return m.group(1);
    }

    @Override
    public void close() throws IOException, InterruptedException {
        in.write("quit\n");
        in.flush();
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
    }
}
