/*
 * Persists the attachment registry in the overworld's saved-data storage under a single key, so
 * attachments survive a restart. On a world save, `save` reads a live snapshot of
 * `SableAttachment`'s registry and writes one compound per portal, keyed by the portal's UUID
 * string. On load, `load` rebuilds each entry, fills in missing pair names, and hands it back
 * through `restoreAttachment`. The instance holds no attachment data of its own: the registry is
 * the source of truth in both directions. A static cached instance lets `markDirty` flag the data
 * without a server reference, so `get` must run before any flag can take effect.
 */
package com.selsarex.sable;

import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * World-data persistence for the attachment registry, so attachments
 * survive a server restart. Uses SavedData so it lives with the
 * overworld save and loads/saves in the normal thread context.
 *
 * Each attachment entry is stored as a CompoundTag keyed by the portal
 * UUID string. markDirty() flags the data for the next world save.
 * When the world is loaded, {@link #load(CompoundTag, HolderLookup.Provider)}
 * restores the registry.
 */
public class SableSavedData extends SavedData {
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-sable-save");
    private static final String STORAGE_KEY = "selsarex_phase3";
    /**
     * Set only by `get` and reset by `clearSingleton`; while it is null, `markDirty` silently does
     * nothing and registry changes are not flagged for saving.
     */
    private static SableSavedData INSTANCE;

    public static SableSavedData get(MinecraftServer server) {
        var overworld = server.overworld();
        // `computeIfAbsent` calls `load` when stored data exists under `STORAGE_KEY` and otherwise
        // the no-arg constructor, so the registry is restored as a side effect of the first `get`
        // per server.
        SableSavedData data = overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(SableSavedData::new, SableSavedData::load, null),
            STORAGE_KEY
        );
        INSTANCE = data;
        return data;
    }

    /**
     * Only flags the data; nothing is written until the world's next save calls `save`.
     */
    public static void markDirty() {
        if (INSTANCE != null) {
            INSTANCE.setDirty();
        }
    }

    /** Drop the cached instance so the next {@link #get} call re-binds
     *  to a fresh server's data storage. */
    public static void clearSingleton() { INSTANCE = null; }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag attachments = new CompoundTag();
        int count = 0;
        // The snapshot is read at save time, so the save covers whatever is registered at that
        // moment, including entries restored by an earlier `load`.
        for (var e : SableAttachment.attachedSnapshot().entrySet()) {
            UUID portalId = e.getKey();
            SableAttachment.Attachment a = e.getValue();
            CompoundTag entry = new CompoundTag();
            // These fields are written without null checks, so each registered attachment must
            // carry a sub-level id, a local position and both local axes.
            entry.putUUID("subId", a.subId);
            entry.putDouble("localPosX", a.localPos.x);
            entry.putDouble("localPosY", a.localPos.y);
            entry.putDouble("localPosZ", a.localPos.z);
            entry.putDouble("localAxisWX", a.localAxisW.x);
            entry.putDouble("localAxisWY", a.localAxisW.y);
            entry.putDouble("localAxisWZ", a.localAxisW.z);
            entry.putDouble("localAxisHX", a.localAxisH.x);
            entry.putDouble("localAxisHY", a.localAxisH.y);
            entry.putDouble("localAxisHZ", a.localAxisH.z);
            // A quaternion is stored as four separate doubles; `load` tests only for the `w` key
            // to decide whether the whole rotation is present.
            if (a.originalRotationTransformation != null) {
                entry.putDouble("rotRx", a.originalRotationTransformation.x);
                entry.putDouble("rotRy", a.originalRotationTransformation.y);
                entry.putDouble("rotRz", a.originalRotationTransformation.z);
                entry.putDouble("rotRw", a.originalRotationTransformation.w);
            }
            if (a.returnPortalId != null) {
                entry.putUUID("returnPortalId", a.returnPortalId);
            }
            if (a.returnPortalDim != null) {
                // ResourceKey -> canonical string like
                // "minecraft:overworld".
                entry.putString("returnPortalDim", a.returnPortalDim.location().toString());
            }
            // Mirror-mode fields; each is written only when set.
            if (a.sourceOrigOrientation != null) {
                entry.putDouble("srcOrigOriX", a.sourceOrigOrientation.x);
                entry.putDouble("srcOrigOriY", a.sourceOrigOrientation.y);
                entry.putDouble("srcOrigOriZ", a.sourceOrigOrientation.z);
                entry.putDouble("srcOrigOriW", a.sourceOrigOrientation.w);
            }
            if (a.returnPortalAxisW != null) {
                entry.putDouble("retAxWX", a.returnPortalAxisW.x);
                entry.putDouble("retAxWY", a.returnPortalAxisW.y);
                entry.putDouble("retAxWZ", a.returnPortalAxisW.z);
            }
            if (a.returnPortalAxisH != null) {
                entry.putDouble("retAxHX", a.returnPortalAxisH.x);
                entry.putDouble("retAxHY", a.returnPortalAxisH.y);
                entry.putDouble("retAxHZ", a.returnPortalAxisH.z);
            }
            if (a.pairName != null) {
                entry.putString("pairName", a.pairName);
            }
            // A suffix of zero is not written, and `load` reads an absent key back as zero, so the
            // round trip keeps the value.
            if (a.pairSuffix != 0) {
                entry.putInt("pairSuffix", a.pairSuffix);
            }
            attachments.put(portalId.toString(), entry);
            count++;
        }
        tag.put("attachments", attachments);
        LOG.info("[BRIDGE-P3-SAVE] persisted {} attachment(s)", count);
        return tag;
    }

    /**
     * Returns an empty instance; the attachments reach the registry only through
     * `restoreAttachment`, one entry at a time.
     */
    public static SableSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        SableSavedData data = new SableSavedData();
        if (!tag.contains("attachments")) {
            LOG.info("[BRIDGE-P3-SAVE] no prior attachments");
            return data;
        }
        CompoundTag attachments = tag.getCompound("attachments");
        int count = 0;
        for (String keyStr : attachments.getAllKeys()) {
            UUID portalId;
            // A key that is not a valid UUID string skips its entry silently and leaves it out of
            // the restored count.
            try { portalId = UUID.fromString(keyStr); }
            catch (Throwable t) { continue; }
            CompoundTag entry = attachments.getCompound(keyStr);
            UUID subId = entry.getUUID("subId");
            // A missing coordinate key reads back as 0.0, because `CompoundTag.getDouble` returns
            // zero for absent keys.
            Vec3 localPos = new Vec3(entry.getDouble("localPosX"),
                                     entry.getDouble("localPosY"),
                                     entry.getDouble("localPosZ"));
            Vec3 localAxisW = new Vec3(entry.getDouble("localAxisWX"),
                                       entry.getDouble("localAxisWY"),
                                       entry.getDouble("localAxisWZ"));
            Vec3 localAxisH = new Vec3(entry.getDouble("localAxisHX"),
                                       entry.getDouble("localAxisHY"),
                                       entry.getDouble("localAxisHZ"));
            DQuaternion rot = null;
            if (entry.contains("rotRw")) {
                rot = new DQuaternion(
                    entry.getDouble("rotRx"), entry.getDouble("rotRy"),
                    entry.getDouble("rotRz"), entry.getDouble("rotRw"));
            }
            UUID returnPortalId = entry.contains("returnPortalId")
                ? entry.getUUID("returnPortalId") : null;
            ResourceKey<Level> returnPortalDim = null;
            if (entry.contains("returnPortalDim")) {
                // A malformed dimension string yields null here, leaving `returnPortalDim` null.
                // `MirrorMode.processPair` then returns early for that pair on every tick.
                ResourceLocation loc = ResourceLocation.tryParse(entry.getString("returnPortalDim"));
                if (loc != null) {
                    returnPortalDim = ResourceKey.create(Registries.DIMENSION, loc);
                }
            }
            // Mirror-mode fields — absent in older saved data, in which
            // case they stay null.
            DQuaternion sourceOrigOri = null;
            if (entry.contains("srcOrigOriW")) {
                sourceOrigOri = new DQuaternion(
                    entry.getDouble("srcOrigOriX"),
                    entry.getDouble("srcOrigOriY"),
                    entry.getDouble("srcOrigOriZ"),
                    entry.getDouble("srcOrigOriW"));
            }
            Vec3 retAxW = null;
            if (entry.contains("retAxWX")) {
                retAxW = new Vec3(entry.getDouble("retAxWX"),
                                  entry.getDouble("retAxWY"),
                                  entry.getDouble("retAxWZ"));
            }
            Vec3 retAxH = null;
            if (entry.contains("retAxHX")) {
                retAxH = new Vec3(entry.getDouble("retAxHX"),
                                  entry.getDouble("retAxHY"),
                                  entry.getDouble("retAxHZ"));
            }
            String saveName  = entry.contains("pairName")   ? entry.getString("pairName")   : null;
            // A missing suffix reads as zero until the backfill below replaces it.
            int    saveSuffix = entry.contains("pairSuffix") ? entry.getInt("pairSuffix") : 0;
            // Backfill for saves without a pair name: inherit from the
            // partner or mint a fresh root name so every entry carries
            // a name after reload.
            if (saveName == null) {
                // When `inheritedPairName` returns a name for the return portal, this side takes
                // that name with suffix 2. Otherwise it gets a fresh random name with suffix 1.
                // For two partners that both lack names, the result can depend on which entry is
                // read first: the first might get a random name with suffix 1 and the second
                // inherit it with suffix 2.
                String inherited = SableAttachment.inheritedPairName(returnPortalId);
                if (inherited != null) {
                    saveName   = inherited;
                    saveSuffix = 2;
                } else {
                    saveName   = SableAttachment.randomPairName();
                    saveSuffix = 1;
                }
            }
            // The backfilled name and suffix are not marked dirty here, so they reach disk only
            // when some later change flags the data for a save.
            SableAttachment.restoreAttachment(portalId,
                new SableAttachment.Attachment(
                    subId, localPos, localAxisW, localAxisH, rot,
                    returnPortalId, returnPortalDim,
                    sourceOrigOri, retAxW, retAxH,
                    saveName, saveSuffix));
            count++;
        }
        // The count covers only entries passed to `restoreAttachment`, not keys skipped for an
        // invalid UUID.
        LOG.info("[BRIDGE-P3-SAVE] restored {} attachment(s) from world data", count);
        return data;
    }
}
