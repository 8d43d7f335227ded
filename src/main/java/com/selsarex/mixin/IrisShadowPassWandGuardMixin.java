package com.selsarex.mixin;

import com.selsarex.util.IrisShadowPass;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.MultiBufferSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

import qouteall.imm_ptl.peripheral.wand.ClientPortalWandPortalCreation;

/**
 * Wraps {@code ClientPortalWandPortalCreation.render} so it's a no-op while
 * Iris's shadow-pass renderer is active. Outside a shadow pass the original
 * render runs as usual.
 *
 * <p>This is distinct from {@link ClientPortalWandSafetyMixin}, which
 * catches exceptions and resets state.
 *
 * <p>Skipped and executed calls are counted; every 30 calls in total a
 * summary line is logged.
 *
 * <h2>Configuration</h2>
 *
 * <p>Default ON. Set {@code -Dselsarex.iris_wand_speed_fix=false} to
 * let the wand render during shadow passes as well.
 */
@Pseudo
@Mixin(value = ClientPortalWandPortalCreation.class, remap = false)
public abstract class IrisShadowPassWandGuardMixin {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-iris-wand-guard");

    /** Default ON; can be turned off via system property. */
    private static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("selsarex.iris_wand_speed_fix", "true").trim());

    /** Counters for skipped (shadow-pass) and executed (main-pass) render calls. */
    private static final AtomicLong shadowSkips = new AtomicLong(0L);
    private static final AtomicLong mainPassCalls = new AtomicLong(0L);
    /**
     * Example: 20 skipped plus 10 ran is 30 in total, which logs "66.7%".
     */
    private static final long STAT_LOG_INTERVAL = 30L;

    /**
     * Skip the wand's `render` call entirely when a shadow pass is active.
     * Pass-through when not in a shadow pass OR when the fix is disabled.
     */
    @WrapMethod(method = "render")
    private static void iplsable$skipShadowPassRender(
            PoseStack poseStack,
            MultiBufferSource.BufferSource bufferSource,
            double camX,
            double camY,
            double camZ,
            Operation<Void> original) {
        // When disabled, every call counts as main-pass and runs the original.
        if (ENABLED && IrisShadowPass.isShadowPass()) {
            long s = shadowSkips.incrementAndGet();
            // Reads the other counter without incrementing it; the pair is not read atomically, so
            // logged totals are approximate under concurrent calls.
            long main = mainPassCalls.get();
            iplsable$maybeLogStats(s, main);
            return; // true no-op
        }

        // Counted before the original runs, so a render that throws is still counted.
        long main = mainPassCalls.incrementAndGet();
        long s = shadowSkips.get();
        iplsable$maybeLogStats(s, main);
        original.call(poseStack, bufferSource, camX, camY, camZ);
    }

    private static void iplsable$maybeLogStats(long shadowSkips, long mainPassCalls) {
        long total = shadowSkips + mainPassCalls;
        // Fires only when the combined count lands exactly on a multiple of 30.
        if (total > 0 && total % STAT_LOG_INTERVAL == 0) {
            double skipPct = (total == 0) ? 0.0 : (100.0 * shadowSkips / total);
            LOG.info("[BRIDGE-IRIS-WAND] render stats: {} skipped (shadow), {} ran (main); skip rate {}%",
                    shadowSkips, mainPassCalls, String.format("%.1f", skipPct));
        }
    }
}
