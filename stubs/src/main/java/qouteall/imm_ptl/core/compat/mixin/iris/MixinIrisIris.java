// Stand-in for the portals mod (MixinIrisIris): its Iris compat mixin; here it only marks IrisApi, changing nothing.
package qouteall.imm_ptl.core.compat.mixin.iris;

import net.irisshaders.iris.api.v0.IrisApi;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = IrisApi.class, remap = false)
public abstract class MixinIrisIris {
}
