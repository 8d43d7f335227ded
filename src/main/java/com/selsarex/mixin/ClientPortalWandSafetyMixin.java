package com.selsarex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

import qouteall.imm_ptl.peripheral.wand.ClientPortalWandPortalCreation;

/**
 * Safety net for IPL's {@code ClientPortalWandPortalCreation}: wraps its
 * {@code updateDisplay}, {@code onLeftClick}, {@code onRightClick},
 * {@code finish} and {@code render} methods so that an exception thrown
 * by the wand (e.g. from degenerate geometry on ship or contraption
 * surfaces) is logged instead of propagating.
 *
 * <h2>Wrap coverage (each method wrapped independently)</h2>
 *
 * <ul>
 *   <li>{@code updateDisplay} — after the original runs, the wand's static
 *       {@link Vec3} fields are probed for NaN/±Inf. Non-finite state or a
 *       throw resets the wand and notifies the player.</li>
 *   <li>{@code onLeftClick} / {@code onRightClick} / {@code finish} — a throw
 *       resets the wand and notifies the player.</li>
 *   <li>{@code render} — a throw is logged and that frame is skipped.</li>
 * </ul>
 *
 * <p>{@link IrisShadowPassWandGuardMixin} wraps the same {@code render}
 * method to skip it during Iris shadow passes.
 */
@Pseudo
@Mixin(value = ClientPortalWandPortalCreation.class, remap = false)
public abstract class ClientPortalWandSafetyMixin {

    /**
     * Logger name is shared with ProtoPortalSidePlaceCursorGuardMixin, so all wand-guard output
     * appears under one name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-wand-safety");

    /**
     * Cached {@link Field} handles for the static {@link Vec3} fields on
     * {@code ClientPortalWandPortalCreation}. Initialized lazily on first
     * {@link #iplsable$detectNonFiniteState} call (under {@link #fieldsResolved}
     * gate) and reused for every subsequent post-call probe, so discovery and
     * {@link Field#setAccessible} run only once.
     */
    private static volatile Field[] CACHED_VEC3_FIELDS = null;
    /**
     * Set only after CACHED_VEC3_FIELDS is assigned, so once this is true the array is non-null.
     */
    private static volatile boolean fieldsResolved = false;

    /**
     * Wraps {@code updateDisplay}.
     *
     * <p>Lets IPL run, then probes the wand's static Vec3 fields for NaN/Inf
     * via {@link #iplsable$detectNonFiniteState}. If found, resets wand state
     * so subsequent frames don't propagate it. A throw also resets the wand.
     */
    @WrapMethod(method = "updateDisplay")
    private static void iplsable$guardUpdateDisplay(Operation<Void> original) {
        // The probe and reset sit inside the same try, so a throw from the probe also takes the
        // reset-and-notify path below.
        try {
            original.call();
            // The probe runs only when the original returned normally.
            if (iplsable$detectNonFiniteState()) {
                LOG.warn("[BRIDGE-WAND] updateDisplay produced non-finite wand state; resetting before propagation");
                // Nested try, so a throwing reset() cannot escape and skip the player message.
                try {
                    ClientPortalWandPortalCreation.reset();
                } catch (Throwable resetErr) {
                    LOG.error("[BRIDGE-WAND] reset() also threw during NaN-recovery: {}", resetErr.toString());
                }
                iplsable$tellPlayer("Wand state cleared (degenerate geometry on this surface) — try again");
            }
        } catch (Throwable t) {
            // getMessage() may be null, so a placeholder is logged instead.
            LOG.warn("[BRIDGE-WAND] updateDisplay threw {} ({}); resetting wand state",
                    t.getClass().getSimpleName(), t.getMessage() == null ? "no message" : t.getMessage());
            try {
                ClientPortalWandPortalCreation.reset();
            } catch (Throwable resetErr) {
                LOG.error("[BRIDGE-WAND] reset() also threw {}; wand state may be inconsistent until next world load",
                        resetErr.toString());
            }
            iplsable$tellPlayer("Wand placement reset (degenerate geometry on this surface) — try again or use /iplsable portal-on-airship");
        }
    }

    /**
     * Probes IPL's static Vec3 fields via cached {@link Field} handles.
     * Returns {@code true} iff at least one non-null static {@link Vec3} on
     * {@code ClientPortalWandPortalCreation} carries a non-finite component
     * (NaN, +Inf, or -Inf on x/y/z).
     *
     * <p>Field discovery is by type: every static {@link Vec3} is checked.
     * If no fields were found, the probe is a no-op.
     */
    private static boolean iplsable$detectNonFiniteState() {
        // Fast path: a single volatile read and no lock once discovery has run.
        Field[] fields = CACHED_VEC3_FIELDS;
        if (fields == null) {
            if (!fieldsResolved) {
                iplsable$resolveFields();
            }
            fields = CACHED_VEC3_FIELDS;
        }
        // After resolution the array is non-null, possibly empty; an empty array makes the loop a
        // no-op.
        if (fields == null) return false;
        for (Field f : fields) {
            try {
                // The null receiver is valid because every cached field is static.
                Object v = f.get(null);
                // A field holding null fails instanceof and is skipped.
                if (!(v instanceof Vec3 vec)) continue;
                // One non-finite component on any field is enough; the first hit returns without
                // probing the rest.
                if (!Double.isFinite(vec.x) || !Double.isFinite(vec.y) || !Double.isFinite(vec.z)) {
                    return true;
                }
            } catch (Throwable ignored) {
                // Field read failed; skip and continue.
            }
        }
        return false;
    }

    /**
     * Reflection field-discovery. Walks {@code ClientPortalWandPortalCreation}'s
     * declared fields, picks every static {@link Vec3}, sets {@code setAccessible(true)}
     * once, and caches the resulting {@link Field} array.
     *
     * <p>Synchronized + {@link #fieldsResolved} check so two threads racing on
     * the first call don't both run discovery. Failure during discovery leaves
     * {@link #CACHED_VEC3_FIELDS} as an empty array — subsequent probe calls
     * are no-ops.
     */
    private static synchronized void iplsable$resolveFields() {
        // Second check under the lock; a thread that lost the race returns here.
        if (fieldsResolved) return;
        try {
            List<Field> found = new ArrayList<>();
            for (Field f : ClientPortalWandPortalCreation.class.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                // Matches any static field whose declared type is Vec3 or a subtype.
                if (!Vec3.class.isAssignableFrom(f.getType())) continue;
                try {
                    // Needed to read private static fields; done once here rather than on every
                    // probe.
                    f.setAccessible(true);
                } catch (Throwable setAccessErr) {
                    // setAccessible may be rejected for this field; skip rather than fail discovery.
                    continue;
                }
                found.add(f);
            }
            // No matching fields gives an empty array. Discovery is not retried, and every probe
            // then returns false.
            CACHED_VEC3_FIELDS = found.toArray(new Field[0]);
            LOG.info("[BRIDGE-WAND] NaN probe initialized: {} static Vec3 field(s) on ClientPortalWandPortalCreation",
                    CACHED_VEC3_FIELDS.length);
        } catch (Throwable t) {
            // Empty rather than null, so a failed discovery is not retried on every call.
            CACHED_VEC3_FIELDS = new Field[0];
            LOG.warn("[BRIDGE-WAND] NaN probe init failed: {}", t.toString());
        }
        // Written after the array, so the fast path never sees a resolved flag with a missing
        // array.
        fieldsResolved = true;
    }

    /** Wraps {@code onLeftClick} (event-handler chain). */
    @WrapMethod(method = "onLeftClick")
    private static void iplsable$guardLeftClick(Operation<Void> original) {
        iplsable$guardWithReset("onLeftClick", original);
    }

    /** Wraps {@code onRightClick} (event-handler chain). */
    @WrapMethod(method = "onRightClick")
    private static void iplsable$guardRightClick(Operation<Void> original) {
        iplsable$guardWithReset("onRightClick", original);
    }

    /** Wraps {@code finish} (wand placement finalization). */
    @WrapMethod(method = "finish")
    private static void iplsable$guardFinish(Operation<Void> original) {
        iplsable$guardWithReset("finish", original);
    }

    /**
     * Wraps {@code render}. Unlike {@code iplsable$guardWithReset}, a throw
     * here only logs and skips the frame; wand state is not reset and the
     * player is not notified.
     */
    @WrapMethod(method = "render")
    private static void iplsable$guardRender(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource, double camX, double camY, double camZ, Operation<Void> original) {
        try {
            original.call(poseStack, bufferSource, camX, camY, camZ);
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-WAND] render threw {} ({}); skipping this frame",
                    t.getClass().getSimpleName(), t.getMessage() == null ? "no message" : t.getMessage());
        }
    }

    /**
     * Reset runs before the player message, so the player is told only after state has been
     * cleared or reset has failed.
     */
    private static void iplsable$guardWithReset(String method, Operation<Void> original) {
        try {
            original.call();
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-WAND] {} threw {} ({}); resetting wand state",
                    method, t.getClass().getSimpleName(), t.getMessage() == null ? "no message" : t.getMessage());
            try {
                ClientPortalWandPortalCreation.reset();
            } catch (Throwable resetErr) {
                LOG.error("[BRIDGE-WAND] reset() also threw {}; wand state may be inconsistent until next world load",
                        resetErr.toString());
            }
            iplsable$tellPlayer("Wand placement reset (degenerate geometry on this surface) — try again or use /iplsable portal-on-airship");
        }
    }

    private static void iplsable$tellPlayer(String message) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // mc.player is null while no world is loaded; the message is then dropped.
            if (mc == null) return;
            LocalPlayer player = mc.player;
            if (player == null) return;
            // overlay=true shows the text on the action bar above the hotbar rather than in the
            // chat log.
            player.displayClientMessage(
                    Component.literal("[Wand] " + message)
                            .withStyle(ChatFormatting.YELLOW),
                    /*overlay*/ true);
        } catch (Throwable ignored) {
            // Don't let chat-message errors mask the original wand failure path.
        }
    }
}
