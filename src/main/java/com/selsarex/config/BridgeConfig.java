/*
 * Keeps a fixed registry of named string settings and three layers of their values: the effective
 * values read by get, the values fixed at class load, and the client's own layer. Class loading
 * seeds every layer from a JVM property or the default, then overlays the client file from the
 * config folder. A set while a server is running saves all effective values to the world folder
 * and runs the broadcast hook. A set with no server changes the client layer and saves the client
 * file. Server snapshots overlay the effective values, and revertToClientLocal drops those
 * overrides by restoring the load-time values and rereading the client file.
 */
package com.selsarex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Schema + persistent store for the bridge config matrix. */
public final class BridgeConfig {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-config");

    private static final String CONFIG_FILE = "selsarex-config.json";
    /**
     * Prefix for JVM properties, so -Dselsarex.mirror_mode=true seeds the key mirror_mode.
     */
    private static final String JVM_PREFIX = "selsarex.";

    /**
     * Immutable description of one setting; restartRequired is only carried as data, and nothing
     * in this class acts on it.
     */
    public static final class Entry {
        public final String key;
        public final String displayName;
        public final String defaultValue;
        public final String description;
        public final boolean restartRequired;

        Entry(String key, String displayName, String defaultValue, String description, boolean restartRequired) {
            this.key = key;
            this.displayName = displayName;
            this.defaultValue = defaultValue;
            this.description = description;
            this.restartRequired = restartRequired;
        }
    }

    /**
     * Insertion order makes entries() follow the registration order below; the key set also acts
     * as the whitelist for set, reset, snapshots and file loading.
     */
    private static final Map<String, Entry> KNOWN = new LinkedHashMap<>();

    static {
        register("fluid_tracking", "Sub-tick Portal Smoothing", "false",
                "Per-frame portal pose interpolation (Sable + Create contraption)", false);
        register("velocity_transfer", "Velocity Carry-through", "false",
                "Entity velocity carries across moving portals", false);
        register("velocity_transfer.mode", "Velocity Transfer Mode", "PROPER",
                "PROPER vs LEGACY (only when velocity_transfer=true)", false);
        register("mirror_mode", "Mirror Mode", "false",
                "Mirror-mode capture path", false);
        register("mirror_mode.bilateral_only", "Mirror: Bilateral-Only", "true",
                "Mirror mode requires both sides have axes captured", false);
        register("mirror_mode.debug", "Mirror: Debug Logs", "false",
                "Per-tick mirror debug logs", false);
        register("glue_overlay", "Debug Glue Overlay", "false",
                "Client-side glue debug overlay", false);
        register("debug_mark.compact", "Debug Wand: Compact Log", "false",
                "Single-line debug-wand log entries", false);
        register("solo_purge_seconds", "Solo Portal Auto-Purge (s)", "30",
                "Seconds before a solo portal is auto-discarded; 0 disables", false);

        register("phase1", "Bbox Overlap Logger", "false",
                "Periodic log line listing portals overlapping sub-level bboxes", true);
        register("phase2.detect", "Cross-Dim Portal Detect", "false",
                "Detect when a portal crosses a server dimension boundary", true);
        register("phase2.teleport", "Cross-Dim Portal Teleport", "false",
                "Actually teleport entities across dimension portals", true);
        register("phase3.attach", "Sable Sub-Level Auto-Attach", "false",
                "Auto-discover and attach portals that are glue-bound to a sub-level", true);
        register("phase5.flywheel", "Flywheel-Through-Portals", "false",
                "Widen Flywheel's visualization gate so attached carriers render through portals", true);
        register("phase6.contraptions", "Create Contraption Attach", "false",
                "Allow portals to be attached to Create AbstractContraptionEntity", true);
        register("physics_teleport", "Physical Entity-Crossing TP", "false",
                "Use a physics-aware teleport path when entities cross moving portals", true);
        register("suppress_portal_stick", "Suppress IPL Portal-Stick", "false",
                "Cancel IPL's stick-portal-to-block mixin entirely", true);
    }

    /**
     * Registering a key twice replaces its Entry but keeps the key's first position in the
     * iteration order.
     */
    private static void register(String key, String displayName, String defaultValue,
                                 String description, boolean restartRequired) {
        KNOWN.put(key, new Entry(key, displayName, defaultValue, description, restartRequired));
    }

    public static Collection<Entry> entries() { return KNOWN.values(); }
    /**
     * Returns null for a key that was never registered.
     */
    public static Entry entry(String key) { return KNOWN.get(key); }

    /**
     * Effective values read by get; they can hold server overrides that the client layer never
     * sees.
     */
    private static final Map<String, String> values = new ConcurrentHashMap<>();
    /**
     * Values fixed at class load from property or default, before any file; reset and
     * revertToClientLocal return to these.
     */
    private static final Map<String, String> bootValues = new ConcurrentHashMap<>();
    /**
     * The client's own layer: property or default, the client file and sets made with no server
     * running. The client file is written from it, so server and world values never reach it.
     */
    private static final Map<String, String> localValues = new ConcurrentHashMap<>();

    static {
        // This block must come after the registration block, since static initializers run in
        // textual order and KNOWN would otherwise be empty here and in loadClientSide.
        for (Entry e : KNOWN.values()) {
            String sysprop = System.getProperty(JVM_PREFIX + e.key);
            // An empty property counts as absent, so -Dselsarex.solo_purge_seconds= keeps the
            // default "30".
            String initial = (sysprop != null && !sysprop.isEmpty()) ? sysprop : e.defaultValue;
            values.put(e.key, initial);
            bootValues.put(e.key, initial);
            localValues.put(e.key, initial);
        }
        loadClientSide();
    }

    private BridgeConfig() {}

    /**
     * Callers must pass a registered key: an unknown key finds no Entry, and reading its
     * defaultValue throws NullPointerException.
     */
    public static String get(String key) {
        return values.getOrDefault(key, KNOWN.get(key).defaultValue);
    }

    public static boolean getBool(String key) {
        // Only "true" in any case counts as true, so "yes" or "1" read as false.
        return "true".equalsIgnoreCase(get(key));
    }

    /**
     * Surrounding whitespace is trimmed, so " 45 " gives 45, while "abc" or "4.5" gives the
     * fallback.
     */
    public static long getLong(String key, long fallback) {
        try {
            return Long.parseLong(get(key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns the previous effective value, or null with nothing changed for an unknown key. While
     * a server runs, localValues is left alone, so server-side changes never reach the client
     * file.
     */
    public static String set(String key, String newValue) {
        if (!KNOWN.containsKey(key)) return null;
        String old = values.put(key, newValue);
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            saveServerSide();
            broadcastToClients();
        } else {
            localValues.put(key, newValue);
            saveClientSide();
        }
        return old;
    }

    /**
     * Goes through set, so a reset persists and broadcasts like any other change; it restores the
     * load-time value, not a file value.
     */
    public static String reset(String key) {
        if (!KNOWN.containsKey(key)) return null;
        return set(key, bootValues.get(key));
    }

    /**
     * Sorted copy, so later changes to the live map do not show through it.
     */
    public static Map<String, String> snapshot() {
        return new TreeMap<>(values);
    }

    /**
     * Only registered keys with non-null values are copied, while the logged count is the size of
     * the whole incoming map. localValues is untouched, so the client file keeps its own values.
     */
    public static void applyServerSnapshot(Map<String, String> snap) {
        for (Entry e : KNOWN.values()) {
            String v = snap.get(e.key);
            if (v != null) values.put(e.key, v);
        }
        LOG.info("[BRIDGE-CONFIG] applied server snapshot ({} keys)", snap.size());
    }

    /**
     * Order matters: the load-time values go in first and the client file overlays them, so keys
     * missing from the file lose their server override instead of keeping it.
     */
    public static void revertToClientLocal() {
        values.putAll(bootValues);
        loadClientSide();
        LOG.info("[BRIDGE-CONFIG] reverted to client-local config (server overrides cleared)");
    }

    private static Path configPath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(CONFIG_FILE);
    }

    /**
     * A missing file leaves the values as they are. Any read or parse failure is logged and
     * swallowed, so loading never throws to the caller.
     */
    public static void loadServerSide(MinecraftServer server) {
        if (server == null) return;
        try {
            Path p = configPath(server);
            if (!Files.exists(p)) {
                LOG.info("[BRIDGE-CONFIG] no persisted config (will create on first set)");
                return;
            }
            String json = Files.readString(p);
            // An untyped Map parse also returns null for an empty file, hence the check below.
            Map<?, ?> raw = new Gson().fromJson(json, Map.class);
            if (raw == null) return;
            int applied = 0;
            for (Map.Entry<?, ?> e : raw.entrySet()) {
                if (KNOWN.containsKey(e.getKey()) && e.getValue() != null) {
                    // Files written by saveServerSide hold only strings, so those values
                    // round-trip unchanged through String.valueOf.
                    values.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    applied++;
                }
            }
            LOG.info("[BRIDGE-CONFIG] loaded persisted config ({} keys applied)", applied);
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-CONFIG] config load failed: {}", t.toString());
        }
    }

    /**
     * Falls back to a config folder relative to the working directory when the FML config path
     * cannot be resolved.
     */
    private static Path clientConfigPath() {
        try {
            return FMLPaths.CONFIGDIR.get().resolve(CONFIG_FILE);
        } catch (Throwable t) {
            return Path.of("config", CONFIG_FILE);
        }
    }

    /**
     * Updates both the effective values and the client layer; it runs once at class load and again
     * on every revert.
     */
    public static void loadClientSide() {
        try {
            Path p = clientConfigPath();
            if (!Files.exists(p)) return;
            String json = Files.readString(p);
            Map<?, ?> raw = new Gson().fromJson(json, Map.class);
            if (raw == null) return;
            int applied = 0;
            for (Map.Entry<?, ?> e : raw.entrySet()) {
                if (KNOWN.containsKey(e.getKey()) && e.getValue() != null) {
                    values.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    localValues.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                    applied++;
                }
            }
            if (applied > 0) LOG.info("[BRIDGE-CONFIG] loaded client-local config ({} keys applied)", applied);
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-CONFIG] client config load failed: {}", t.toString());
        }
    }

    /**
     * Writes only the client layer, sorted by key, so server and world values never land in this
     * file.
     */
    public static void saveClientSide() {
        try {
            Path p = clientConfigPath();
            Files.createDirectories(p.getParent());
            String json = new GsonBuilder().setPrettyPrinting().create().toJson(new TreeMap<>(localValues));
            Files.writeString(p, json);
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-CONFIG] client config save failed: {}", t.toString());
        }
    }

    /**
     * Writes the whole effective map, client-file values included, into the world folder; with no
     * running server it does nothing.
     */
    public static void saveServerSide() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return;
            Path p = configPath(server);
            Files.createDirectories(p.getParent());
            String json = new GsonBuilder().setPrettyPrinting().create().toJson(new TreeMap<>(values));
            Files.writeString(p, json);
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-CONFIG] config save failed: {}", t.toString());
        }
    }

    /**
     * volatile so a hook installed on one thread is seen by set on another; the default does
     * nothing.
     */
    private static volatile Runnable broadcastHook = () -> {};

    public static void setBroadcastHook(Runnable r) {
        // Passing null restores the do-nothing hook, so broadcastToClients never has to check for
        // null.
        broadcastHook = (r != null) ? r : () -> {};
    }

    /**
     * A failing hook is logged at debug level and swallowed, so set still returns normally after
     * the value is already stored and saved.
     */
    private static void broadcastToClients() {
        try {
            broadcastHook.run();
        } catch (Throwable t) {
            LOG.debug("[BRIDGE-CONFIG] broadcast hook threw: {}", t.toString());
        }
    }
}
