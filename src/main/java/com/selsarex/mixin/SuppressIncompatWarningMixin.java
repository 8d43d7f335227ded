package com.selsarex.mixin;

import java.util.Collections;
import java.util.List;

import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.compat.IPModInfoChecking;

/**
 * Suppress Immersive Portals' "severe incompatibility" chat warnings.
 *
 * <p><b>How:</b> Inject at the HEAD of
 * {@code IPModInfoChecking.getSevereIncompatWarningText} (which returns a
 * {@code List<MutableComponent>}) and cancel-return an empty list, so no
 * warning text is produced.
 *
 * <p>{@code @Pseudo} with {@code require = 0} keeps the mixin from failing
 * when the target class or method is missing.
 */
@Pseudo
@Mixin(value = IPModInfoChecking.class, remap = false)
public abstract class SuppressIncompatWarningMixin {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge");
    /**
     * Check-then-set without a lock: concurrent first calls can each log the message.
     */
    private static volatile boolean loggedOnce = false;

    /**
     * Cancel the severe-incompatibility warning construction. Returns
     * an empty list and logs once per JVM session.
     */
    @Inject(
        method = "getSevereIncompatWarningText",
        at = @At("HEAD"),
        cancellable = true,
        remap = false,
        require = 0  // don't crash if the method is missing
    )
    private static void selsarex$suppressChatWarnings(
        CallbackInfoReturnable<List<MutableComponent>> cir
    ) {
        // Only the log is once-only; every call is suppressed regardless.
        if (!loggedOnce) {
            loggedOnce = true;
            LOG.info("[BRIDGE-IPL-INCOMPAT] suppressing IPL severe-incompat chat warnings "
                + "(any future calls silenced)");
        }
        // Setting a return value on a cancellable HEAD inject skips the original body. The list is
        // immutable, so a caller that adds to it gets UnsupportedOperationException.
        cir.setReturnValue(Collections.emptyList());
    }
}
