// Example host (stand-in for the mod loader's launcher): boots Mixin, then starts the host
// through a class loader that runs every game and mod class through the Mixin transformer.
package examplehost.launch;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

public final class Launcher {

    static TransformingClassLoader loader;
    static IMixinTransformer transformer;

    private Launcher() {}

    public static void main(String[] args) throws Throwable {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        System.setProperty("org.slf4j.simpleLogger.showLogName", "false");
        loader = new TransformingClassLoader(standInRoots(), Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        MixinBootstrap.init();
        transformer = HostMixinService.instance().transformerFactory().createTransformer();
        MixinExtrasBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (String config : mixinConfigs()) Mixins.addConfiguration(config);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        Class<?> host = Class.forName("examplehost.Host", true, loader);
        host.getMethod("main", String[].class).invoke(null, (Object) args);
    }

    /** The stand-in mods' own folder (their mods.toml), built beside the classes. */
    private static URL[] standInRoots() throws IOException {
        try {
            Path classes = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path mods = classes.resolveSibling("standin-mods");
            return Files.isDirectory(mods) ? new URL[] {mods.toUri().toURL()} : new URL[0];
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Mixin configs named by every mods.toml on the class path; the stand-in mods' first. */
    static List<String> mixinConfigs() throws IOException {
        // Configs come from a plain line scan of each mods.toml, not from a TOML parser as in the
        // mod loader: only lines starting with config under a [[mixins]] header count, each giving
        // the text between its first and last double quote.
        List<String> configs = new ArrayList<>();
        List<URL> files = Collections.list(loader.getResources("META-INF/neoforge.mods.toml"));
        Collections.reverse(files);
        for (URL url : files) {
            try (InputStream in = url.openStream()) {
                boolean inMixins = false;
                for (String line : new String(in.readAllBytes()).split("\n")) {
                    line = line.trim();
                    if (line.startsWith("[")) inMixins = line.equals("[[mixins]]");
                    else if (inMixins && line.startsWith("config")) {
                        configs.add(line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')));
                    }
                }
            }
        }
        return configs;
    }

    static byte[] transform(String name, byte[] bytes) {
        return transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
    }
}
