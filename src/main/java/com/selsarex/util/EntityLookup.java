package com.selsarex.util;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Shared entity-lookup helpers used across multiple bridge systems.
 *
 * Stateless, no caching.
 */
public final class EntityLookup {

    private EntityLookup() {}

    /** Find a Portal by UUID across every server level. */
    public static Portal findPortal(MinecraftServer server, UUID id) {
        // Levels are searched in getAllLevels order. An entity with this id that is not a Portal
        // does not stop the search.
        if (server == null || id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level.getEntity(id);
            if (e instanceof Portal p) return p;
        }
        return null;
    }

    /**
     * Find a Create contraption entity by UUID. Returns null on lookup failure
     * (exception caught).
     */
    public static AbstractContraptionEntity findContraption(MinecraftServer server, UUID id) {
        // Unlike findPortal, a Throwable in any level ends the whole scan with null, even when a
        // later level would have matched.
        if (server == null || id == null) return null;
        try {
            for (ServerLevel level : server.getAllLevels()) {
                Entity e = level.getEntity(id);
                if (e instanceof AbstractContraptionEntity ace) return ace;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Look up a Sable sub-level by UUID across every loaded ServerLevel.
     * Returns the {@link SubLevel} or null. Levels whose container lookup
     * throws are skipped.
     */
    public static SubLevel findSubLevel(MinecraftServer server, UUID id) {
        // This returns the first match of any SubLevel type. It does not filter to ServerSubLevel
        // the way VelocityTransfer's lookup does.
        if (server == null || id == null) return null;
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container;
            try { container = SubLevelContainer.getContainer(level); }
            catch (Throwable t) { continue; }
            if (container == null) continue;
            for (SubLevel sl : container.getAllSubLevels()) {
                if (id.equals(sl.getUniqueId())) return sl;
            }
        }
        return null;
    }
}
