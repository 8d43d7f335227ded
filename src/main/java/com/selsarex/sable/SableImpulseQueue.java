package com.selsarex.sable;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tick deferred-impulse pump for the IPL-to-Sable momentum bridge.
 *
 * Callers use {@link #queue(UUID subUuid, Vector3d localPos, Vector3d impulse)}
 * to queue an impulse for application during Sable's pre-physics tick,
 * using the native {@link RigidBodyHandle}.
 *
 * Applied in the pre-physics tick event. Queueing is synchronized on
 * the class.
 */
public final class SableImpulseQueue {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-impulse-queue");

    /**
     * point is the localPos given to queue(). Both vectors are private copies.
     */
    private record Pending(Vector3d point, Vector3d impulse) {}

    /**
     * Pending impulses keyed by sub-level UUID. A per-sub queue (vs
     * flat list) lets the pre-tick pump dispatch cleanly without
     * looking up each sub for every pending entry.
     */
    private static final Map<UUID, Deque<Pending>> queue = new HashMap<>();

    /** Queue an impulse to be applied on the next pre-physics tick.
     *  Both vectors are copied. */
    public static synchronized void queue(UUID subUuid, Vector3d localPos, Vector3d impulse) {
        // Each sub's deque is FIFO, so impulses for one sub are applied in the order they were
        // queued.
        Deque<Pending> d = queue.computeIfAbsent(subUuid, k -> new ArrayDeque<>());
        // Copying lets callers reuse or change their vectors after the call.
        d.add(new Pending(new Vector3d(localPos), new Vector3d(impulse)));
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SableImpulseQueue::onPrePhysicsTick);
        LOG.info("[BRIDGE-IMPULSE] queue registered");
    }

    private static void onPrePhysicsTick(ForgeSablePrePhysicsTickEvent event) {
        // Fast-path: empty queue exits without taking the lock.
        if (queue.isEmpty()) return;

        // Snapshot under the synchronized block so a concurrent queue()
        // call during iteration doesn't throw ConcurrentModification.
        // Swap the whole batch out and clear.
        Map<UUID, Deque<Pending>> snapshot;
        synchronized (SableImpulseQueue.class) {
            // Re-checked under the lock because the unlocked read above may be stale.
            if (queue.isEmpty()) return;
            // The copy is shallow and keeps the existing deques. After clear(), queue() creates
            // new deques, so these are never appended to again and can be walked outside the lock.
            snapshot = new HashMap<>(queue);
            queue.clear();
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no server, the batch already taken off the queue is discarded, not put back.
        if (server == null) return;

        for (Map.Entry<UUID, Deque<Pending>> entry : snapshot.entrySet()) {
            UUID subUuid = entry.getKey();
            Deque<Pending> pending = entry.getValue();

            // Walk all loaded server levels looking for the sub.
            ServerSubLevel sub = findSubLevel(server, subUuid);
            // Impulses for a sub that cannot be found are dropped, not re-queued.
            if (sub == null) {
                LOG.warn("[BRIDGE-IMPULSE] sub-level {} not found; dropped {} impulse(s)",
                    subUuid, pending.size());
                continue;
            }

            RigidBodyHandle handle;
            try {
                handle = RigidBodyHandle.of(sub);
            } catch (Throwable t) {
                LOG.warn("[BRIDGE-IMPULSE] RigidBodyHandle.of({}) threw: {}",
                    subUuid, t.toString());
                // This path also drops the sub's impulses, without logging how many.
                continue;
            }

            if (handle == null || !handle.isValid()) {
                LOG.warn("[BRIDGE-IMPULSE] handle for {} not valid; dropped {} impulse(s)",
                    subUuid, pending.size());
                continue;
            }

            int applied = 0;
            // A failed impulse is logged and skipped. It is not retried and is left out of the
            // applied count.
            for (Pending p : pending) {
                try {
                    handle.applyImpulseAtPoint(p.point, p.impulse);
                    applied++;
                } catch (Throwable t) {
                    LOG.warn("[BRIDGE-IMPULSE] applyImpulseAtPoint failed on {}: {}",
                        subUuid, t.toString());
                }
            }
            LOG.info("[BRIDGE-IMPULSE] applied {} impulse(s) to sub {}", applied, subUuid);
        }
    }

    /** Linear scan across all server levels to find the sub-level with
     *  the given UUID. O(levels × subs_per_level) per call. */
    private static ServerSubLevel findSubLevel(MinecraftServer server, UUID target) {
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container;
            try {
                container = SubLevelContainer.getContainer(level);
            } catch (Throwable t) {
                continue;
            }
            if (container == null) continue;
            // Iterate all sub-levels in this container, comparing UUIDs.
            for (SubLevel candidate : container.getAllSubLevels()) {
                // Both the UUID and the ServerSubLevel type must match; otherwise the scan
                // continues.
                if (target.equals(candidate.getUniqueId()) && candidate instanceof ServerSubLevel ssl) {
                    return ssl;
                }
            }
        }
        return null;
    }
}
