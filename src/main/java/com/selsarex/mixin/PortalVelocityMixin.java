package com.selsarex.mixin;

import com.selsarex.contraption.ContraptionAttachment;
import com.selsarex.sable.VelocityTransfer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Adds the portal's motion to the velocity that entities inherit when
 * crossing it.
 *
 * <p>Tail-injects into
 * {@link Portal#transformVelocityRelativeToPortal(Vec3, Entity, Vec3)} and
 * adds a contribution to its return value. Only applies on server levels
 * and when {@link VelocityTransfer#ENABLED} is set.
 *
 * <p>Portal velocities come from {@link VelocityTransfer}; when that yields
 * (near-)zero, {@link ContraptionAttachment} is asked instead.
 *
 * <ul>
 *   <li>{@code LEGACY} mode — adds the portal's world velocity.</li>
 *   <li>Any other mode — adds {@code partner_vel − rot(portal_vel)}, where
 *       {@code rot} is the portal's rotation.</li>
 * </ul>
 *
 * <p>The contribution is passed through {@link VelocityTransfer#applyTunables}
 * and skipped when its squared length is below {@code 1e-9}.
 */
@Mixin(Portal.class)
public abstract class PortalVelocityMixin {

    /**
     * Tail-injects the velocity contribution onto whatever value
     * {@link Portal#transformVelocityRelativeToPortal} computed.
     */
    @Inject(
            method = "transformVelocityRelativeToPortal",
            at = @At("RETURN"),
            cancellable = true
    )
    private void iplsable$addPortalVelocity(
            Vec3 pos,
            Entity entity,
            Vec3 relativeTravellingVelocity,
            CallbackInfoReturnable<Vec3> cir
    ) {
        // Checked first, so with the feature off the returned velocity is left exactly as IPL
        // computed it.
        if (!VelocityTransfer.ENABLED) return;

        Portal self = (Portal) (Object) this;
        // Only server levels are adjusted; on client levels the return value is untouched.
        if (!(self.level() instanceof ServerLevel sl)) return;

        var server = sl.getServer();

        Vec3 portalVel = VelocityTransfer.portalWorldVelocity(self.getUUID(), self.position(), server);
        // Squared-length threshold 1e-9 corresponds to a speed below about 3.2e-5.
        if (portalVel.lengthSqr() < 1.0e-9) {
            // Fall back to the contraption attachment's velocity; failures leave the zero result.
            try {
                // Replaces the value only when this call returns; a throw keeps the near-zero
                // result.
                portalVel = ContraptionAttachment.portalWorldVelocity(self.getUUID(), server);
            } catch (Throwable ignored) { /* no contraption velocity available */ }
        }

        Vec3 result;
        switch (VelocityTransfer.MODE) {
            case LEGACY -> {
                // LEGACY adds nothing when the portal itself is not moving.
                if (portalVel.lengthSqr() < 1.0e-9) return;
                result = portalVel;
            }
            default -> {
                Vec3 partnerVel = VelocityTransfer.partnerPortalWorldVelocity(self.getUUID(), server);
                if (partnerVel.lengthSqr() < 1.0e-9) {
                    try {
                        partnerVel = ContraptionAttachment.partnerPortalWorldVelocity(
                            self.getUUID(), server);
                    } catch (Throwable ignored) { /* see note above */ }
                }
                // If both ends are effectively still, the result is left untouched.
                if (portalVel.lengthSqr() < 1.0e-9 && partnerVel.lengthSqr() < 1.0e-9) return;
                // Prefer getRotationD(), fall back to getRotation();
                // left null if neither is available.
                DQuaternion rotationD = null;
                // If getRotationD() throws, getRotation() is tried. If both throw, applyRotation
                // receives null.
                try {
                    rotationD = self.getRotationD();
                } catch (Throwable ignored) {
                    try {
                        rotationD = self.getRotation();
                    } catch (Throwable ignored2) {
                        // none
                    }
                }
                // delta = partner_vel − rot(portal_vel)
                result = partnerVel.subtract(VelocityTransfer.applyRotation(portalVel, rotationD));
                // Matching motion on both ends cancels out, and nothing is added.
                if (result.lengthSqr() < 1.0e-9) return;
            }
        }

        // Tunables may shrink the vector, so the threshold is checked again afterwards.
        result = VelocityTransfer.applyTunables(result);
        if (result.lengthSqr() < 1.0e-9) return;

        Vec3 existing = cir.getReturnValue();
        // A null original result is treated as zero, so the contribution alone is returned.
        if (existing == null) existing = Vec3.ZERO;
        // Added to IPL's result rather than replacing it.
        cir.setReturnValue(existing.add(result));
    }
}
