package com.selsarex.mixin;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * @Accessor interface exposing Portal.axisW and Portal.axisH fields for IPL Bridge mixins.
 *
 * <p>Usage:
 * <pre>
 *   PortalAxisAccessor accessor = (PortalAxisAccessor) portal;
 *   Vec3 width = accessor.ipl$getAxisW();
 *   Vec3 height = accessor.ipl$getAxisH();
 * </pre>
 */
@Mixin(Portal.class)
public interface PortalAxisAccessor {

    /**
     * Mixin implements this to return Portal's axisW field. It is usable only by casting a Portal
     * instance to this interface.
     */
    @Accessor("axisW")
    Vec3 ipl$getAxisW();

    /**
     * Same as above for axisH.
     */
    @Accessor("axisH")
    Vec3 ipl$getAxisH();
}
