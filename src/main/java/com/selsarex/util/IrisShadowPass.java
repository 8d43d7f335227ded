package com.selsarex.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects whether Iris is currently rendering a shadow pass, so overlays and
 * the wand cursor can skip world-projection math during that pass.
 *
 * Resolved lazily via reflection on first call, keeping Iris an optional dependency.
 */
public final class IrisShadowPass {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-iris-detect");

    private static final int STATE_UNRESOLVED = 0;
    private static final int STATE_PRESENT = 1;
    private static final int STATE_ABSENT = 2;

    /**
     * Only ever moves away from UNRESOLVED, and only inside resolve().
     */
    private static volatile int state = STATE_UNRESOLVED;
    private static volatile MethodHandle isRenderingShadowPassMH = null;
    private static volatile Object irisApiInstance = null;

    private IrisShadowPass() {
    }

    /**
     * True iff Iris is currently rendering a shadow pass. False when Iris
     * isn't installed, the lookup fails, or Iris is rendering the normal
     * gameplay view.
     */
    public static boolean isShadowPass() {
        // The state is read once into a local, so a concurrent resolve cannot change which branch
        // this call takes.
        int s = state;
        if (s == STATE_ABSENT) return false;
        if (s == STATE_UNRESOLVED) {
            s = resolve();
            if (s == STATE_ABSENT) return false;
        }
        try {
            // A failed invoke returns false but leaves the state PRESENT, so the call is retried
            // on the next frame.
            return (boolean) isRenderingShadowPassMH.invoke(irisApiInstance);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Synchronized, with a re-check, so the reflective lookup runs at most once. Callers that were
     * blocked get the cached outcome.
     */
    private static synchronized int resolve() {
        if (state != STATE_UNRESOLVED) return state;
        try {
            ClassLoader cl = IrisShadowPass.class.getClassLoader();
            // Passing false loads the class without running its static initialiser.
            Class<?> irisApiCls = Class.forName(
                "net.irisshaders.iris.api.v0.IrisApi", false, cl);
            MethodHandle getInstance = MethodHandles.publicLookup().findStatic(
                irisApiCls, "getInstance",
                MethodType.methodType(irisApiCls));
            irisApiInstance = getInstance.invoke();
            isRenderingShadowPassMH = MethodHandles.publicLookup().findVirtual(
                irisApiCls, "isRenderingShadowPass",
                MethodType.methodType(boolean.class));
            // The state is written after both handles. A reader that sees PRESENT through the
            // volatile read therefore also sees the handles.
            state = STATE_PRESENT;
            LOG.info("[BRIDGE-IRIS-DETECT] Iris detected; shadow-pass guards "
                + "active for overlays + wand cursor");
        } catch (Throwable t) {
            // Any failure, whether a missing class, a missing method or a throwing getInstance, is
            // permanent. Resolution is never retried.
            state = STATE_ABSENT;
            isRenderingShadowPassMH = null;
            irisApiInstance = null;
            LOG.debug("[BRIDGE-IRIS-DETECT] Iris not detected ({}); shadow-pass "
                + "guards inactive", t.getClass().getSimpleName());
        }
        return state;
    }
}
