// Stand-in for FML (ModList): the loaded mods, read from every META-INF/neoforge.mods.toml on the class path.
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Builds the mod list once, on the first get(), by reading every neoforge.mods.toml on the class
 * path line by line; the first modId seen wins. Only plain key = value lines in [[mods]] tables
 * are read, unlike FML, which parses full TOML and fills the list itself.
 */
public final class ModList {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static ModList instance;

    private final Map<String, ModContainer> mods;

    private ModList(Map<String, ModContainer> mods) {
        this.mods = mods;
    }

    public static synchronized ModList get() {
        if (instance == null) {
            instance = new ModList(scan(ModList.class.getClassLoader()));
        }
        return instance;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    private static Map<String, ModContainer> scan(ClassLoader loader) {
        Map<String, ModContainer> found = new LinkedHashMap<>();
        try {
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    parse(in, found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return found;
    }

    /** Reads the modId/version pairs of each [[mods]] table; other tables are skipped. */
    private static void parse(BufferedReader in, Map<String, ModContainer> found) throws IOException {
        boolean inMods = false;
        String modId = null;
        String version = null;
        String line;
        while ((line = in.readLine()) != null) {
            line = stripComment(line).trim();
            if (line.startsWith("[")) {
                add(found, modId, version);
                modId = null;
                version = null;
                inMods = line.equals("[[mods]]");
            } else if (inMods && line.contains("=")) {
                int eq = line.indexOf('=');
                String key = line.substring(0, eq).trim();
                // Values are kept as written, so a version of ${file.jarVersion} is not replaced
                // by the jar's version as it is in FML.
                String value = unquote(line.substring(eq + 1).trim());
                if (key.equals("modId")) {
                    modId = value;
                } else if (key.equals("version")) {
                    version = value;
                }
            }
        }
        add(found, modId, version);
    }

    private static void add(Map<String, ModContainer> found, String modId, String version) {
        if (modId != null) {
            found.putIfAbsent(modId, new ModContainer(version != null ? version : "0.0NONE"));
        }
    }

    private static String stripComment(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '#' && !quoted) {
                return line.substring(0, i);
            }
        }
        return line;
    }

    private static String unquote(String value) {
        if (value.length() >= 2 && (value.startsWith("\"") || value.startsWith("'"))
                && value.charAt(value.length() - 1) == value.charAt(0)) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
