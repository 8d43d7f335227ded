package com.selsarex.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Suppresses Sable's {@code EntityMixin#sable$updateSubLevelPosition(ci)}
 * for {@link Portal} entities, so portals are not stuck to or unstuck from
 * sub-levels by Sable's entity-sticking logic.
 *
 * <p>Gated behind {@code -Dselsarex.suppress_portal_stick=true};
 * default off.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.mixin.entity.entities_stick_sublevels.EntityMixin",
       remap = false)
public abstract class PortalStickSuppressionMixin {

    /**
     * require=0 drops the injection without error if Sable's method is absent. remap=false because
     * the target is a mixin-added method, not a mapped game method.
     */
    @Inject(
        method = "sable$updateSubLevelPosition(Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V",
        at = @At("HEAD"),
        cancellable = true,
        require = 0,
        remap = false
    )
    private void iplsable$skipPortalStick(CallbackInfo ci) {
        // Read on every call, not cached, so changing the property at runtime takes effect. The
        // value is not trimmed, so " true" stays off.
        if (!"true".equalsIgnoreCase(System.getProperty("selsarex.suppress_portal_stick", "false"))) {
            return;
        }
        try {
            // The cast through Object is required because this mixin class is unrelated to Portal
            // at compile time.
            if ((Object) this instanceof Portal) {
                ci.cancel();
            }
        } catch (Throwable ignored) {
            // Defensive — never break the entity tick on this path
        }
    }
}
