// Stand-in for Iris (IrisApi): whether a shader pack is on and whether the shadow pass is being drawn.
package net.irisshaders.iris.api.v0;

public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();
    private volatile boolean shaderPackInUse;
    private volatile boolean renderingShadowPass;

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }

    /** Host action `shaders on|off`. */
    public void setShaderPackInUse(boolean on) {
        shaderPackInUse = on;
    }

    public boolean isRenderingShadowPass() {
        return renderingShadowPass;
    }

    /** Set by the renderer around the shadow pass it draws before the main pass when shaders are on. */
    public void setRenderingShadowPass(boolean shadowPass) {
        renderingShadowPass = shadowPass;
    }
}
