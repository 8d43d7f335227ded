// Example host (stand-in for the mod loader's class loading): loads game and mod classes itself
// and hands their bytes to Mixin; Java, Mixin, ASM, logging and the launcher come from the parent.
package examplehost.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

final class TransformingClassLoader extends URLClassLoader {

    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.",
        "com.llamalad7.mixinextras.", "org.slf4j.", "org.apache.logging.", "examplehost.launch."
    };

    static {
        registerAsParallelCapable();
    }

    TransformingClassLoader(URL[] extraRoots, ClassLoader parent) {
        super(extraRoots, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) {
                    bytes = Launcher.transformer.generateClass(
                        org.spongepowered.asm.mixin.MixinEnvironment.getCurrentEnvironment(), name);
                    if (bytes == null) throw new ClassNotFoundException(name);
                } else {
                    bytes = Launcher.transform(name, bytes);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The untransformed bytes of a class on the class path, or null. */
    byte[] classBytes(String name) {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }
}
