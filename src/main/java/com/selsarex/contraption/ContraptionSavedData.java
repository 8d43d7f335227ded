/*
 * Persists portal-to-contraption attachment records across server restarts, stored in the
 * overworld's data storage. The `save` method reads every entry from the map returned by
 * `ContraptionAttachment.attachedSnapshot()` and writes each one as a compound tag keyed by the
 * portal UUID. The `load` method rebuilds the same records and puts them back into that map. It
 * returns an instance that holds no state of its own. The `get` method must run before `markDirty`
 * has any effect, because it is what fills the static cache that `markDirty` flags.
 */
package com.selsarex.contraption;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Phase 6: SavedData shadow for the attachments tracked by {@link ContraptionAttachment}.
 *
 * <p>Persists the per-contraption attachment state across server restarts.
 */
public class ContraptionSavedData extends SavedData {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-contraption-save");
    /**
     * Name under which the data is stored in the overworld's storage; data saved under a different
     * name would not be found on load.
     */
    private static final String STORAGE_KEY = "selsarex_phase6";
    /**
     * Cached by `get` and cleared by `clearSingleton`; while it is null, `markDirty` silently does
     * nothing, so changes made then are not flagged for saving.
     */
    private static ContraptionSavedData INSTANCE;

    public static ContraptionSavedData get(MinecraftServer server) {
        DimensionDataStorage storage = server.overworld().getDataStorage();
        Factory<ContraptionSavedData> factory = new Factory<>(
            ContraptionSavedData::new,
            ContraptionSavedData::load,
            null);
        // On first use this calls `load` if stored data exists, otherwise the no-arg constructor;
        // later calls return the same stored object.
        ContraptionSavedData result = storage.computeIfAbsent(factory, STORAGE_KEY);
        INSTANCE = result;
        return result;
    }

    public static void markDirty() {
        if (INSTANCE != null) INSTANCE.setDirty();
    }

    public static void clearSingleton() {
        INSTANCE = null;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registries) {
        CompoundTag list = new CompoundTag();
        int written = 0;
        // The instance has no fields of its own, so every save pulls the current attachments from
        // `ContraptionAttachment`; what gets written depends on that map's contents at save time.
        for (Map.Entry<UUID, ContraptionAttachment.Attachment> en : ContraptionAttachment.attachedSnapshot().entrySet()) {
            UUID portalId = en.getKey();
            ContraptionAttachment.Attachment a = en.getValue();
            CompoundTag c = new CompoundTag();
            c.putUUID("contraptionId", a.contraptionEntityId);
            c.putDouble("localPosX", a.localPos.x);
            c.putDouble("localPosY", a.localPos.y);
            c.putDouble("localPosZ", a.localPos.z);
            c.putDouble("localAxisWX", a.localAxisW.x);
            c.putDouble("localAxisWY", a.localAxisW.y);
            c.putDouble("localAxisWZ", a.localAxisW.z);
            c.putDouble("localAxisHX", a.localAxisH.x);
            c.putDouble("localAxisHY", a.localAxisH.y);
            c.putDouble("localAxisHZ", a.localAxisH.z);
            // Optional fields are written only when set, and `load` restores an absent key as null
            // or 0, so a `pairSuffix` of 0 round-trips as "not written".
            if (a.returnPortalId != null) c.putUUID("returnPortalId", a.returnPortalId);
            if (a.pairName != null) c.putString("pairName", a.pairName);
            if (a.pairSuffix != 0) c.putInt("pairSuffix", a.pairSuffix);
            // All four quaternion components are written together; `load` tests only for `rotRw`
            // before reading all four.
            if (a.originalRotationTransformation != null) {
                c.putDouble("rotRx", a.originalRotationTransformation.x);
                c.putDouble("rotRy", a.originalRotationTransformation.y);
                c.putDouble("rotRz", a.originalRotationTransformation.z);
                c.putDouble("rotRw", a.originalRotationTransformation.w);
            }
            // Entries are keyed by the portal UUID string, so each portal has at most one saved
            // record.
            list.put(portalId.toString(), c);
            written++;
        }
        nbt.put("attachments", list);
        LOG.info("[BRIDGE-P6-SAVE] persisted {} attachment(s)", written);
        return nbt;
    }

    public static ContraptionSavedData load(CompoundTag nbt, HolderLookup.Provider registries) {
        ContraptionSavedData d = new ContraptionSavedData();
        // A new world, or data without this key, gives an empty instance and leaves the attachment
        // map untouched.
        if (!nbt.contains("attachments")) {
            LOG.info("[BRIDGE-P6-SAVE] no prior attachments");
            return d;
        }
        CompoundTag list = nbt.getCompound("attachments");
        int restored = 0;
        for (String key : list.getAllKeys()) {
            UUID portalId;
            // Keys that don't parse as a UUID are skipped instead of aborting the whole load.
            try { portalId = UUID.fromString(key); } catch (Throwable t) { continue; }
            CompoundTag c = list.getCompound(key);
            UUID cidUuid = c.getUUID("contraptionId");
            Vec3 lp = new Vec3(c.getDouble("localPosX"), c.getDouble("localPosY"), c.getDouble("localPosZ"));
            Vec3 la = new Vec3(c.getDouble("localAxisWX"), c.getDouble("localAxisWY"), c.getDouble("localAxisWZ"));
            Vec3 lh = new Vec3(c.getDouble("localAxisHX"), c.getDouble("localAxisHY"), c.getDouble("localAxisHZ"));
            UUID retPid = c.contains("returnPortalId") ? c.getUUID("returnPortalId") : null;
            String pn = c.contains("pairName") ? c.getString("pairName") : null;
            int ps = c.contains("pairSuffix") ? c.getInt("pairSuffix") : 0;
            DQuaternion rot = null;
            if (c.contains("rotRw")) {
                rot = new DQuaternion(
                    c.getDouble("rotRx"), c.getDouble("rotRy"), c.getDouble("rotRz"), c.getDouble("rotRw"));
            }
            // Restored records go straight into `ContraptionAttachment`'s map, not into `d`, which
            // stays an empty holder; this is why `save` reads from that map.
            ContraptionAttachment.attachedSnapshot().put(portalId,
                new ContraptionAttachment.Attachment(cidUuid, lp, la, lh, retPid, pn, ps, rot));
            restored++;
        }
        LOG.info("[BRIDGE-P6-SAVE] restored {} attachment(s)", restored);
        // The cache is not set here; `get` assigns `INSTANCE` after `computeIfAbsent` returns.
        return d;
    }
}
