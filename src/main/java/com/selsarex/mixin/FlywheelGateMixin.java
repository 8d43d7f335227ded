package com.selsarex.mixin;

import com.selsarex.flywheel.FlywheelBridge;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Widen Flywheel's visualization gate so attached carriers render through portals: a client
 * level that {@link FlywheelBridge#isIPLClientLevel} accepts is visualized even where the
 * original gate says no. Applied only when Flywheel is present (see IplSableMixinPlugin).
 */
@Pseudo
@Mixin(value = VisualizationManagerImpl.class, remap = false)
public abstract class FlywheelGateMixin {

    @Inject(method = "supportsVisualization", at = @At("RETURN"), cancellable = true, remap = false)
    private static void selsarex$admitIplLevels(LevelAccessor level, CallbackInfoReturnable<Boolean> cir) {
        if (!cir.getReturnValueZ() && FlywheelBridge.isIPLClientLevel(level)) {
            cir.setReturnValue(true);
        }
    }
}
