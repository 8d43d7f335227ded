/*
 * Checks IrisShadowPass.isShadowPass both with Iris on the class path and through a copy of the
 * class defined by a loader that hides every Iris class. The first test sets Iris's shadow-pass
 * state through its API and expects the check to follow it. The second sets that state to true and
 * expects the copy without Iris to answer false anyway.
 */
package com.selsarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Method;

import net.irisshaders.iris.api.v0.IrisApi;

import org.junit.jupiter.api.Test;

/** The shadow-pass check follows Iris while Iris is there and answers false for good when it is not. */
class IrisShadowPassTest {

    @Test
    void followsIrisShadowPassWhenIrisIsPresent() {
        IrisApi iris = IrisApi.getInstance();
        try {
            iris.setRenderingShadowPass(true);
            assertEquals(true, IrisShadowPass.isShadowPass());
            iris.setRenderingShadowPass(false);
            assertEquals(false, IrisShadowPass.isShadowPass());
        } finally {
            // Reset in finally so that a failed assertion does not leave Iris in the shadow pass
            // for later tests.
            iris.setRenderingShadowPass(false);
        }
    }

    @Test
    void isNeverAShadowPassWithoutIris() throws Exception {
        // A fresh copy of the class whose loader cannot see Iris.
        ClassLoader noIris = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every lookup of an Iris class fails, as if Iris were not installed.
                if (name.startsWith("net.irisshaders.")) throw new ClassNotFoundException(name);
                // Only IrisShadowPass is defined again here, so the copy is a separate class with
                // its own static state. Every other class comes from the parent.
                if (!name.equals(IrisShadowPass.class.getName())) return super.loadClass(name, resolve);
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // Reflection is needed because the copy is not the class this test was compiled against.
        Method check = noIris.loadClass(IrisShadowPass.class.getName()).getMethod("isShadowPass");
        // The real Iris state is set to true, so a false answer can only come from the hidden
        // classes and not from that state.
        IrisApi.getInstance().setRenderingShadowPass(true);
        try {
            assertEquals(false, check.invoke(null));
        } finally {
            IrisApi.getInstance().setRenderingShadowPass(false);
        }
    }
}
