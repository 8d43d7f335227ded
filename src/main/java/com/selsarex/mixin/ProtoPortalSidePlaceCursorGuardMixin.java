package com.selsarex.mixin;

import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.peripheral.wand.ProtoPortalSide;

/**
 * Reject non-finite placement-cursor inputs to IPL's
 * {@code ProtoPortalSide.placeCursor(Vec3)}.
 *
 * <p>Defense: cancel the call when the cursor is {@code null} or any of its
 * components is non-finite. The state on {@code ProtoPortalSide} keeps its
 * previous value instead of being reset.
 *
 * <p>Telemetry: the rejected {@code cursor} value is logged at DEBUG level.
 */
@Pseudo
@Mixin(value = ProtoPortalSide.class, remap = false)
public abstract class ProtoPortalSidePlaceCursorGuardMixin {

    /**
     * Same logger name as ClientPortalWandSafetyMixin, so rejected cursors log alongside the other
     * wand guards.
     */
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-wand-safety");

    /**
     * require=0 skips the injection without error if placeCursor is absent. The HEAD position lets
     * a cancel skip the whole body.
     */
    @Inject(
        method = "placeCursor",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void iplsable$rejectNonFiniteCursor(Vec3 cursor, CallbackInfo ci) {
        // The null check comes first so the component reads cannot fail. Example: (1, NaN, 3) is
        // rejected, while (1, 2, 3) passes through unchanged.
        if (cursor == null
                || !Double.isFinite(cursor.x)
                || !Double.isFinite(cursor.y)
                || !Double.isFinite(cursor.z)) {
            LOG.debug("[BRIDGE-WAND] placeCursor rejected non-finite cursor {}; preserving previous proto-portal state", cursor);
            // Cancelling at HEAD means the method body never runs, so no ProtoPortalSide field is
            // written.
            ci.cancel();
        }
    }
}
