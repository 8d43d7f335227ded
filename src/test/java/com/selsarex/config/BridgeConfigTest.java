/*
 * Checks how BridgeConfig layers its values: JVM properties read when the class loads, a client
 * JSON file in the FML config folder, local set and reset, a snapshot sent by a server, and a
 * world-folder file while a server is current. fileOverPropertyOverDefault carries @Order(1) so it
 * reads the file value before getLongTrimsAndFallsBack overwrites solo_purge_seconds with set. The
 * remaining tests have no order among themselves.
 */
package com.selsarex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The config layers: JVM property over default, then the client file; set and its fallbacks. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BridgeConfigTest {

    /**
     * Kept so the file can be deleted once every test has run.
     */
    private static Path clientFile;

    /**
     * Runs before any test touches BridgeConfig, so the properties and the file are both in place
     * when it first loads.
     */
    @BeforeAll
    static void layers() throws IOException {
        // Read once when BridgeConfig loads: this test class runs in a JVM of its own.
        System.setProperty("selsarex.mirror_mode.debug", "true");
        // The file written below gives this key 12, which must win over this 45 in the first test.
        System.setProperty("selsarex.solo_purge_seconds", "45");
        clientFile = FMLPaths.CONFIGDIR.get().resolve("selsarex-config.json");
        // Besides overriding solo_purge_seconds, the file carries a key BridgeConfig does not
        // know.
        Files.writeString(clientFile, "{\"solo_purge_seconds\": \"12\", \"no_such_key\": \"x\"}");
    }

    @AfterAll
    static void cleanUp() throws IOException {
        Files.deleteIfExists(clientFile);
    }

    @Test
    @Order(1)
    void fileOverPropertyOverDefault() {
        // The file's 12 beats the property's 45. mirror_mode.debug comes from the property alone,
        // and glue_overlay has neither a property nor a file value, so its default "false" shows.
        assertEquals("12", BridgeConfig.get("solo_purge_seconds"));
        assertEquals("true", BridgeConfig.get("mirror_mode.debug"));
        assertEquals("false", BridgeConfig.get("glue_overlay"));
        // reset goes back to the property-or-default layer, not the file
        assertEquals("12", BridgeConfig.reset("solo_purge_seconds"));
        assertEquals("45", BridgeConfig.get("solo_purge_seconds"));
    }

    @Test
    void getLongTrimsAndFallsBack() {
        // The value is stored with its spaces, and getLong trims it before parsing, giving 30.
        // "soon" does not parse, so the caller's default 7 comes back.
        BridgeConfig.set("solo_purge_seconds", " 30 ");
        assertEquals(30L, BridgeConfig.getLong("solo_purge_seconds", 7));
        BridgeConfig.set("solo_purge_seconds", "soon");
        assertEquals(7L, BridgeConfig.getLong("solo_purge_seconds", 7));
    }

    @Test
    void unknownKeyIsNotSet() {
        // An unknown key gives null from both set and reset, showing nothing was stored.
        assertNull(BridgeConfig.set("no_such_key", "1"));
        assertNull(BridgeConfig.reset("no_such_key"));
    }

    @Test
    void aLocalSetWritesOnlyTheClientsOwnLayerToItsFile() throws IOException {
        // Values a server sent stay out of the client file when a key is then set locally.
        BridgeConfig.applyServerSnapshot(java.util.Map.of("phase1", "true"));
        // The server snapshot has just turned phase1 on. The file this set writes still shows
        // phase1 as "false", the client's own value, next to the newly set key.
        BridgeConfig.set("debug_mark.compact", "true");
        String json = Files.readString(clientFile);
        assertTrue(json.contains("\"debug_mark.compact\": \"true\"") && json.contains("\"phase1\": \"false\""), json);
    }

    @Test
    void setWritesTheWorldFolderWhileTheServerRuns(@TempDir Path game) throws IOException {
        // Server on a temporary game folder with world name "w". While it is current, set writes
        // saves/w/selsarex-config.json under that folder.
        MinecraftServer server = new MinecraftServer(game, "w");
        ServerLifecycleHooks.setCurrentServer(server);
        try {
            BridgeConfig.set("glue_overlay", "true");
        } finally {
            // Cleared in finally so later tests run with no current server and write to the client
            // file again.
            ServerLifecycleHooks.setCurrentServer(null);
        }
        String json = Files.readString(game.resolve("saves/w/selsarex-config.json"));
        assertTrue(json.contains("\"glue_overlay\": \"true\""), json);
    }
}
