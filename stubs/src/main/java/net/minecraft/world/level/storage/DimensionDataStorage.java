// Stand-in for Minecraft (DimensionDataStorage): caches saved data; reads/writes <dir>/<name>.dat as SNBT text.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final Logger LOG = LoggerFactory.getLogger("DimensionDataStorage");

    private final Path dataDir;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Path dataDir) { this.dataDir = dataDir; }

    /** Cached data, else data read from its file, else new empty data; kept in the cache. */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        @SuppressWarnings("unchecked")
        T data = (T) cache.get(name);
        if (data != null) return data;
        CompoundTag stored = read(name);
        data = stored != null
            ? factory.deserializer().apply(stored.getCompound("data"), null)
            : factory.constructor().get();
        cache.put(name, data);
        return data;
    }

    private CompoundTag read(String name) {
        Path file = file(name);
        if (!Files.exists(file)) return null;
        try {
            return TagParser.parseTag(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.error("Could not read saved data {}: {}", file, e.toString());
            return null;
        }
    }

    /** Writes every dirty entry and clears its dirty flag. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), null));
            try {
                Files.createDirectories(dataDir);
                Files.writeString(file(entry.getKey()), root.toString(), StandardCharsets.UTF_8);
                data.setDirty(false);
            } catch (IOException e) {
                LOG.error("Could not save data {}: {}", entry.getKey(), e.toString());
            }
        }
    }

    /** Forgets cached data, so the next computeIfAbsent reads from disk (server restart). */
    public void clearCache() { cache.clear(); }

    private Path file(String name) { return dataDir.resolve(name + ".dat"); }
}
