/*
 * Wraps the portal wand's crosshair pick so that a hit on a contraption entity becomes a block hit
 * with a face. The wrapper runs the original pick first. It passes through nulls, block hits,
 * non-entity results, non-contraption entities and non-finite hit positions. Only then does it
 * choose a face by rotating an up vector through the contraption's applyRotation method. The
 * contraption class and the method handle are found lazily by reflection and shared through static
 * volatile fields, with synchronized resolvers. The class lookup runs once, while a failed handle
 * lookup is tried again on later calls.
 */
package com.selsarex.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

import qouteall.imm_ptl.peripheral.wand.ClientPortalWandPortalCreation;

/**
 * Wraps the portal wand's {@code LocalPlayer.pick} call in {@code updateDisplay}.
 *
 * <p>If the pick returns an {@link EntityHitResult} on a Create contraption,
 * it is replaced by a {@link BlockHitResult} at the same location, facing the
 * contraption's rotated up axis ({@link Direction#UP} if that cannot be
 * resolved). All other results pass through unchanged.
 *
 * <p>{@code require = 0}: if the target call is missing, the mixin is
 * skipped silently.
 */
@Pseudo
@Mixin(value = ClientPortalWandPortalCreation.class,
       remap = false)
public abstract class WandPickResultRedirectMixin {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-wand-pick-redirect");

    /**
     * The handler receives the pick's receiver and its three arguments in order, plus the
     * Operation that performs the original call.
     */
    @WrapOperation(
        method = "updateDisplay",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/player/LocalPlayer;"
                   + "pick(DFZ)Lnet/minecraft/world/phys/HitResult;"
        ),
        require = 0,
        remap = false
    )
    private static HitResult iplsable$redirectPick(
        LocalPlayer player,
        double reachDistance,
        float partialTick,
        boolean hitFluids,
        Operation<HitResult> original
    ) {
        // The original pick always runs first; this wrapper only rewrites its result.
        HitResult hit = original.call(player, reachDistance, partialTick, hitFluids);
        if (hit == null) return null;
        // Block hits return here, before any contraption lookup, so the common case costs one
        // comparison.
        if (hit.getType() == HitResult.Type.BLOCK) return hit;
        if (!(hit instanceof EntityHitResult eh)) return hit;
        // The first entity hit triggers the one-time class lookup; if the class cannot be loaded,
        // every entity hit passes through unchanged.
        if (!isContraption(eh.getEntity())) return hit;

        Vec3 hitPos = eh.getLocation();
        // Hits with NaN or infinite coordinates are left as the original entity hit rather than
        // turned into a block position.
        if (hitPos == null || !Double.isFinite(hitPos.x)
                || !Double.isFinite(hitPos.y) || !Double.isFinite(hitPos.z)) {
            return hit;
        }

        // Snap to the nearest axis of the contraption's up direction:
        // passing the +Y vector through applyRotation gives that axis in
        // world coordinates.
        Direction face = Direction.UP;
        try {
            Vec3 wUp = invokeApplyRotation(eh.getEntity(), partialTick);
            // The 1e-6 squared-length floor rejects a near-zero vector, which has no clear nearest
            // axis; otherwise (0, 0.999, 0.03) snaps to UP and (0.1, -0.9, 0) to DOWN.
            if (wUp != null
                    && Double.isFinite(wUp.x) && Double.isFinite(wUp.y)
                    && Double.isFinite(wUp.z)
                    && wUp.lengthSqr() > 1e-6) {
                face = Direction.getNearest(wUp.x, wUp.y, wUp.z);
            }
        } catch (Throwable ignored) {
            // applyRotation unavailable or failed — keep the default face
        }

        // containing floors each coordinate, so a hit at (3.7, 64.0, -0.2) anchors at block (3,
        // 64, -1); the false flag marks the hit as not inside that block.
        BlockPos anchor = BlockPos.containing(hitPos);
        return new BlockHitResult(hitPos, face, anchor, false);
    }

    // ── applyRotation MH cache ────────

    private static volatile MethodHandle applyRotationMH = null;
    /**
     * Null both before resolution and when the class could not be loaded; contraptionResolved
     * tells the two apart.
     */
    private static volatile Class<?> contraptionCls = null;
    private static volatile boolean contraptionResolved = false;

    private static Vec3 invokeApplyRotation(Object contraption, float partialTick)
        throws Throwable {
        // Fast path reads the volatile field without locking; only a null handle enters the
        // synchronized resolver.
        MethodHandle mh = applyRotationMH;
        if (mh == null) {
            mh = resolveApplyRotation();
            if (mh == null) return null;
        }
        // invoke, rather than invokeExact, adapts the argument and return types; the
        // contraption-space up vector comes back in world orientation, and any exception from the
        // call reaches the caller's catch.
        Object r = mh.invoke(contraption, new Vec3(0, 1, 0), partialTick);
        // A null or non-Vec3 result yields null, so the caller keeps UP.
        return r instanceof Vec3 v ? v : null;
    }

    private static synchronized MethodHandle resolveApplyRotation() {
        // Rechecked under the lock because another thread may have stored the handle after the
        // fast-path read.
        if (applyRotationMH != null) return applyRotationMH;
        if (!contraptionResolved) resolveContraption();
        if (contraptionCls == null) return null;
        try {
            MethodType mt = MethodType.methodType(
                Vec3.class, Vec3.class, float.class);
            // publicLookup finds only public members, so a non-public applyRotation fails here and
            // is logged at debug level.
            applyRotationMH = MethodHandles.publicLookup()
                .findVirtual(contraptionCls, "applyRotation", mt);
            LOG.info("[BRIDGE-WAND-PICK] applyRotation MH resolved; "
                + "synthetic hits will use rotated deck-up axis");
        } catch (Throwable t) {
            // The field stays null after a failure, so the next call tries the lookup again.
            applyRotationMH = null;
            LOG.debug("[BRIDGE-WAND-PICK] applyRotation lookup failed: {}",
                t.toString());
        }
        return applyRotationMH;
    }

    private static boolean isContraption(Object entity) {
        if (entity == null) return false;
        // resolveContraption checks the flag again under its own lock, so concurrent first calls
        // load the class once.
        if (!contraptionResolved) resolveContraption();
        if (contraptionCls == null) return false;
        return contraptionCls.isInstance(entity);
    }

    private static synchronized void resolveContraption() {
        if (contraptionResolved) return;
        try {
            // initialize=false loads the class without running its static initializer, using this
            // mixin's class loader.
            contraptionCls = Class.forName(
                "com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                false,
                WandPickResultRedirectMixin.class.getClassLoader()
            );
        } catch (Throwable t) {
            contraptionCls = null;
            LOG.debug("[BRIDGE-WAND-PICK] AbstractContraptionEntity not resolvable: {}",
                t.toString());
        }
        // Set even on failure, so a missing class is looked up only once; it is written after
        // contraptionCls, so a reader that sees true through the volatile flag also sees the
        // class.
        contraptionResolved = true;
    }
}
