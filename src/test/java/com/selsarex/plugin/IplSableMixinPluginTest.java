/*
 * Tests two parts of the mixin plugin: whether a given mixin applies, and which of the compat
 * mixins it removes at load. shouldApplyMixin is tested on fresh copies of the plugin. Each copy
 * is defined by a class loader whose getResource reports class files only for chosen names, so
 * each call can choose which target classes appear present. The disable-list tests put an object
 * with matching field names into Mixin's static allConfigs map under the compat config's file
 * name, call onLoad, and read which names are left in its two lists. The after-each hook removes
 * that entry and both system properties.
 */
package com.selsarex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** The plugin's mixin decisions, and which of the portals mod's compat mixins its disable list removes. */
class IplSableMixinPluginTest {
    private static final String FLYWHEEL = "com.selsarex.mixin.FlywheelGateMixin";
    private static final String STICK = "com.selsarex.mixin.PortalStickSuppressionMixin";
    private static final String COMPAT = "qouteall.imm_ptl.core.compat.mixin.";

    @AfterEach
    void clearFlags() throws Exception {
        System.clearProperty("selsarex.suppress_portal_stick");
        System.clearProperty("selsarex.ipl_compat_disable");
        // allConfigs is a static map inside Mixin, so an entry left here would still be seen by
        // plugins loaded in later tests.
        allConfigs().remove("imm_ptl_compat.mixins.json");
    }

    /** A fresh plugin whose class loader finds exactly the given class files (by class name). */
    private static IMixinConfigPlugin pluginSeeing(String... classes) throws Exception {
        Set<String> present = Set.of(classes);
        ClassLoader parent = IplSableMixinPluginTest.class.getClassLoader();
        String own = IplSableMixinPlugin.class.getName();
        // Only the plugin class is defined by this loader, and every other class is delegated to
        // the parent, so each copy has its own static state but shares its dependencies with the
        // test.
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(own)) return super.loadClass(name, resolve);
                // Returns a class that is already defined, because defineClass throws if the same
                // loader defines one name twice.
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            @Override
            public URL getResource(String name) {
                // Turns a resource path such as a/b/C.class back into the class name a.b.C, to
                // check it against the present set.
                String cls = name.replace('/', '.').replaceAll("\\.class$", "");
                // Any non-null URL marks the class as present, so the plugin's own class file
                // serves as one that exists. Any other name gets null.
                return present.contains(cls) ? parent.getResource(own.replace('.', '/') + ".class") : null;
            }
        };
        // The class comes from the custom loader, while IMixinConfigPlugin comes from the parent,
        // so the cast works across the two loaders.
        return (IMixinConfigPlugin) loader.loadClass(own).getConstructor().newInstance();
    }

    @Test
    void flywheelGateAppliesOnlyWhenFlywheelIsThere() throws Exception {
        String target = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl";
        assertEquals(true, pluginSeeing(target).shouldApplyMixin(target, FLYWHEEL));
        // The same target with nothing visible to the loader turns the gate off.
        assertEquals(false, pluginSeeing().shouldApplyMixin(target, FLYWHEEL));
    }

    @Test
    void stickSuppressionNeedsTheFlagAndSablesTarget() throws Exception {
        String target = "dev.ryanhcode.sable.mixin.entity.entities_stick_sublevels.EntityMixin";
        // Without the property the mixin stays off, even though Sable's target is present.
        assertEquals(false, pluginSeeing(target).shouldApplyMixin(target, STICK));
        // The value is given in capitals and still turns the flag on.
        System.setProperty("selsarex.suppress_portal_stick", "TRUE");
        // With the flag on but no target class visible, the mixin stays off.
        assertEquals(false, pluginSeeing().shouldApplyMixin(target, STICK));
        assertEquals(true, pluginSeeing(target).shouldApplyMixin(target, STICK));
    }

    /** Stand-ins for Mixin's config wrapper and its inner config, with the fields the plugin reaches by name. */
    static final class Wrapper {
        final Inner config = new Inner();
    }

    static final class Inner {
        /**
         * This list is mutable because names are removed from it. The client list below is an
         * immutable List.of, yet the default run expects the iris name to be gone, so that name
         * can only leave when the field is given a new list.
         */
        List<String> mixinClasses = new ArrayList<>(List.of(COMPAT + "offset.MixinGonnaAddPlayerEvents"));
        List<String> mixinClassesClient = List.of(COMPAT + "iris.MixinIrisIris", COMPAT + "sodium.MixinSodiumChunk");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> allConfigs() throws Exception {
        // Reads Mixin's private static allConfigs map by reflection. onLoad has to find the compat
        // config in this map by its file name.
        Field f = Class.forName("org.spongepowered.asm.mixin.transformer.Config").getDeclaredField("allConfigs");
        f.setAccessible(true);
        return (Map<String, Object>) f.get(null);
    }

    /** Loads the plugin with the given -Dselsarex.ipl_compat_disable; returns the compat mixins left. */
    private static List<String> left(String disable) throws Exception {
        // Null leaves the property unset, which tests the default removal list.
        if (disable != null) System.setProperty("selsarex.ipl_compat_disable", disable);
        Wrapper w = new Wrapper();
        allConfigs().put("imm_ptl_compat.mixins.json", w);
        new IplSableMixinPlugin().onLoad("com.selsarex.mixin");
        // Joins the server list and then the client list, and cuts off the common package prefix
        // so that expectations read as short names.
        List<String> out = new ArrayList<>(w.config.mixinClasses);
        out.addAll(w.config.mixinClassesClient);
        return out.stream().map(n -> n.substring(COMPAT.length())).toList();
    }

    @Test
    void disableListChoosesWhichCompatMixinsGo() throws Exception {
        // By default only the iris mixin is removed.
        assertEquals(List.of("offset.MixinGonnaAddPlayerEvents", "sodium.MixinSodiumChunk"), left(null));
        // None removes nothing.
        assertEquals(List.of("offset.MixinGonnaAddPlayerEvents", "iris.MixinIrisIris", "sodium.MixinSodiumChunk"),
            left("None"));
        // ALL empties both lists.
        assertEquals(List.of(), left("ALL"));
        // A given list replaces the default. Spaces around names and the empty entry between
        // commas are ignored. iris.MixinIrisIris stays because the lower-case iris.mixinirisiris
        // matches nothing, so names are compared with case.
        assertEquals(List.of("iris.MixinIrisIris"),
            left(" offset.MixinGonnaAddPlayerEvents , sodium.MixinSodiumChunk,,iris.mixinirisiris"));
    }
}
