package com.selsarex.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin for the bridge.
 *
 * <p>Gates two mixins in {@link #shouldApplyMixin}: {@code FlywheelGateMixin}
 * is skipped when Flywheel's {@code VisualizationManagerImpl} is not on the
 * classpath, and {@code PortalStickSuppressionMixin} is skipped unless the
 * {@code selsarex.suppress_portal_stick} JVM flag is set and Sable's
 * target mixin class is present.
 *
 * <p>On load it also reflectively patches Immersive Portals' mixin configs
 * so that strict mixin failures there don't abort loading, and optionally
 * removes selected compat mixins.
 */
public class IplSableMixinPlugin implements IMixinConfigPlugin {
    /**
     * Logger name is distinct from the bridge-side loggers; log lines carry bracketed tags per
     * feature.
     */
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-mixin-plugin");

    private static final String PHASE5_MIXIN_FQN =
        "com.selsarex.mixin.FlywheelGateMixin";
    private static final String FLYWHEEL_TARGET_FQN =
        "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl";

    /**
     * Portal-stick suppression mixin. Applied only when the
     * {@code selsarex.suppress_portal_stick} JVM flag is
     * {@code true} (default false) and the Sable target exists; see
     * {@link #shouldApplyMixin}.
     */
    private static final String PHASE4_STICK_MIXIN_FQN =
        "com.selsarex.mixin.PortalStickSuppressionMixin";
    private static final String SABLE_STICK_TARGET_FQN =
        "dev.ryanhcode.sable.mixin.entity.entities_stick_sublevels.EntityMixin";

    /**
     * Runs when this mixin config loads, so IPL's configs are patched only if they are already in
     * Config.allConfigs by then.
     */
    @Override
    public void onLoad(String mixinPackage) {
        // Patch IPL's mixin configs via reflection so strict mixin-apply
        // failures don't abort the whole config. Default ON; operator
        // opts out with -Dselsarex.patch_ipl_compat_strict=false.
        try {
            // disabled is true unless the flag is exactly "true" ignoring case; any other value,
            // such as "yes", turns the patch off.
            boolean disabled = !"true".equalsIgnoreCase(System.getProperty(
                "selsarex.patch_ipl_compat_strict", "true"));
            if (disabled) {
                LOG.info("[BRIDGE-IPL-COMPAT-PATCH] disabled via JVM flag; skipping");
                return;
            }
            patchIplCompatConfigToPermissive();
        } catch (Throwable t) {
            // Defensive — if reflection breaks (Mixin internals changed
            // shape, classloader restrictions, etc.), log and continue.
            LOG.warn("[BRIDGE-IPL-COMPAT-PATCH] reflective patch failed: {}; "
                + "-all build may still crash on strict-mixin failures", t.toString());
        }
    }

    /**
     * Reflectively patch IPL's mixin configs: set
     * {@code injectorOptions.defaultRequireValue} to 0, clear
     * {@code strict} on each live MixinInfo, and for the compat config
     * remove the mixins selected by
     * {@code -Dselsarex.ipl_compat_disable}.
     */
    private static void patchIplCompatConfigToPermissive() throws Exception {
        // allConfigs is a static field, so get(null) reads it without an instance.
        Class<?> configClass = Class.forName("org.spongepowered.asm.mixin.transformer.Config");
        java.lang.reflect.Field allConfigsField = configClass.getDeclaredField("allConfigs");
        allConfigsField.setAccessible(true);
        Object allConfigs = allConfigsField.get(null);

        if (!(allConfigs instanceof Map<?, ?> configMap)) {
            LOG.info("[BRIDGE-IPL-COMPAT-PATCH] Config.allConfigs is not a Map ({}); aborting",
                allConfigs == null ? "null" : allConfigs.getClass().getName());
            return;
        }

        // Find IPL config entries (key prefix "imm_ptl" or
        // "q_misc_util") and patch their MixinConfig.
        int patched = 0;
        // Entries are copied first so the scan does not iterate the live map.
        for (Map.Entry<?, ?> entry : new java.util.ArrayList<>(configMap.entrySet())) {
            Object configKey = entry.getKey();
            if (configKey == null) continue;
            String fileName = configKey.toString();
            // Config keys are matched by prefix; non-IPL configs are left untouched.
            if (!fileName.startsWith("imm_ptl") && !fileName.startsWith("q_misc_util")) continue;
            Object configWrapper = entry.getValue();
            if (configWrapper == null) continue;
            java.lang.reflect.Field mixinConfigField = null;
            try {
                mixinConfigField = configWrapper.getClass().getDeclaredField("config");
            } catch (NoSuchFieldException e) {
                LOG.info("[BRIDGE-IPL-COMPAT-PATCH] Config wrapper has no 'config' field "
                    + "({}); aborting", configWrapper.getClass().getName());
                // Skips only this entry; remaining IPL configs are still processed.
                continue;
            }
            mixinConfigField.setAccessible(true);
            Object mixinConfig = mixinConfigField.get(configWrapper);
            if (mixinConfig == null) {
                LOG.info("[BRIDGE-IPL-COMPAT-PATCH] config '{}' has null inner MixinConfig",
                    fileName);
                continue;
            }

            boolean anyChange = false;
            // 1) Patch defaultRequireValue in injectorOptions.
            try {
                // Only NoSuchFieldException is handled in this step; other reflective failures
                // leave the method and are logged once by onLoad, stopping the remaining configs.
                java.lang.reflect.Field injectorOptionsField =
                    mixinConfig.getClass().getDeclaredField("injectorOptions");
                injectorOptionsField.setAccessible(true);
                Object injectorOptions = injectorOptionsField.get(mixinConfig);
                if (injectorOptions != null) {
                    java.lang.reflect.Field requireField =
                        injectorOptions.getClass().getDeclaredField("defaultRequireValue");
                    requireField.setAccessible(true);
                    int oldValue = requireField.getInt(injectorOptions);
                    // Only positive values are lowered; zero or negative is left as is and does
                    // not count as a change.
                    if (oldValue > 0) {
                        requireField.setInt(injectorOptions, 0);
                        LOG.info("[BRIDGE-IPL-COMPAT-PATCH] '{}' injectorOptions.defaultRequireValue: {} -> 0",
                            fileName, oldValue);
                        anyChange = true;
                    }
                }
            } catch (NoSuchFieldException e) {
                LOG.info("[BRIDGE-IPL-COMPAT-PATCH] no injectorOptions/defaultRequireValue ({}); "
                    + "Sponge Mixin internals changed", e.getMessage());
            }
            // 2) Clear each live MixinInfo's 'strict' field.
            try {
                java.lang.reflect.Field mixinsField =
                    mixinConfig.getClass().getDeclaredField("mixins");
                mixinsField.setAccessible(true);
                Object mixinsList = mixinsField.get(mixinConfig);
                if (mixinsList instanceof List<?> mixins) {
                    int strictCleared = 0;
                    for (Object mi : mixins) {
                        if (mi == null) continue;
                        try {
                            java.lang.reflect.Field strictField =
                                mi.getClass().getDeclaredField("strict");
                            strictField.setAccessible(true);
                            // Only MixinInfo objects currently marked strict are counted, so a
                            // second pass reports nothing.
                            if (strictField.getBoolean(mi)) {
                                strictField.setBoolean(mi, false);
                                strictCleared++;
                            }
                        } catch (NoSuchFieldException ignored) {
                            // no 'strict' field on this MixinInfo — skip it
                        }
                    }
                    if (strictCleared > 0) {
                        LOG.info("[BRIDGE-IPL-COMPAT-PATCH] '{}' cleared 'strict' on {} live MixinInfo(s)",
                            fileName, strictCleared);
                        anyChange = true;
                    }
                }
            } catch (NoSuchFieldException ignored) {
                // MixinConfig internals changed — fine
            }

            // 2.5) Selectively remove compat mixins from the config's
            //      mixin lists. Modes via JVM flag:
            //      - "none": remove nothing.
            //      - "all": remove every compat mixin.
            //      - "auto" (default): remove iris.MixinIrisIris.
            //      - comma-list: explicit set, e.g. "iris.MixinIrisIris,offset.MixinGonnaAddPlayerEvents".
            String disableSpec = System.getProperty("selsarex.ipl_compat_disable", "auto")
                .toLowerCase();
            Set<String> mixinsToRemove;
            if ("none".equals(disableSpec)) {
                mixinsToRemove = Collections.emptySet();
            } else if ("all".equals(disableSpec)) {
                // null is the "remove everything" sentinel understood by removeMixinsFromConfig.
                mixinsToRemove = null;  // sentinel meaning "remove all"
            } else if ("auto".equals(disableSpec)) {
                // With no flag, "auto" applies and this single compat mixin is removed.
                mixinsToRemove = Set.of("iris.MixinIrisIris");
            } else {
                mixinsToRemove = new java.util.HashSet<>();
                // Split the raw value: mixin class names are case-sensitive.
                for (String part : System.getProperty("selsarex.ipl_compat_disable", "auto").split(",")) {
                    String trimmed = part.trim();
                    if (!trimmed.isEmpty()) mixinsToRemove.add(trimmed);
                }
            }
            // Removal applies only to configs whose key contains imm_ptl_compat; other IPL configs
            // get steps 1 and 2 only.
            if (fileName.contains("imm_ptl_compat")) {
                int removed = removeMixinsFromConfig(mixinConfig, mixinsToRemove);
                if (removed > 0) {
                    LOG.info("[BRIDGE-IPL-COMPAT-PATCH] '{}' removed {} compat mixin(s) from list (mode={})",
                        fileName, removed, disableSpec);
                    anyChange = true;
                }
            }
            // patched counts configs with at least one change, not the number of changes.
            if (anyChange) patched++;
        }
        if (patched > 0) {
            LOG.info("[BRIDGE-IPL-COMPAT-PATCH] patched {} IPL compat config(s)", patched);
        } else {
            LOG.info("[BRIDGE-IPL-COMPAT-PATCH] no IPL compat config required patching");
        }
    }

    /**
     * Remove mixin classes from a Sponge {@code MixinConfig}'s mixin
     * lists. If {@code toRemove} is {@code null} (= sentinel for "all"),
     * removes every entry. Otherwise removes only entries whose name,
     * minus the {@code qouteall.imm_ptl.core.compat.mixin.} prefix, is in
     * the set.
     *
     * <p>Touches the mixin-class fields (mixinClasses,
     * mixinClassesClient, mixinClassesServer) plus the live mixin
     * information lists (mixins, pendingMixins) — any field that exists
     * gets cleaned. Field reflection is best-effort; if no field is
     * found, returns 0.
     */
    private static int removeMixinsFromConfig(Object mixinConfig, Set<String> toRemove) {
        // An empty set removes nothing, while null continues and removes every entry.
        if (toRemove != null && toRemove.isEmpty()) return 0;
        // Names are compared without this prefix, e.g.
        // qouteall.imm_ptl.core.compat.mixin.iris.MixinIrisIris matches "iris.MixinIrisIris";
        // names outside the prefix are compared whole.
        String prefix = "qouteall.imm_ptl.core.compat.mixin.";
        int totalRemoved = 0;
        for (String fieldName : new String[]{"mixinClasses", "mixinClassesClient", "mixinClassesServer"}) {
            try {
                java.lang.reflect.Field f = mixinConfig.getClass().getDeclaredField(fieldName);
                f.setAccessible(true);
                Object mixinsObj = f.get(mixinConfig);
                if (!(mixinsObj instanceof List<?>)) continue;
                List<?> genericList = (List<?>) mixinsObj;
                // Try direct removal via Iterator.remove — works on
                // mutable lists. On immutable lists Iterator.remove
                // throws UnsupportedOperationException; fall through to
                // field replacement in that case.
                try {
                    java.util.Iterator<?> it = genericList.iterator();
                    while (it.hasNext()) {
                        // A non-String element throws ClassCastException, caught by the outer
                        // Throwable handler; removals already made on that list stand.
                        String className = (String) it.next();
                        if (className == null) continue;
                        String suffix = className.startsWith(prefix)
                            ? className.substring(prefix.length()) : className;
                        if (toRemove == null || toRemove.contains(suffix)) {
                            // On an immutable list the first matching remove throws before
                            // totalRemoved is incremented, so the rebuild below starts from the
                            // full list without double counting.
                            it.remove();
                            totalRemoved++;
                            LOG.info("[BRIDGE-IPL-COMPAT-PATCH]   - removed: {}", className);
                        }
                    }
                } catch (UnsupportedOperationException uOE) {
                    // Immutable list — rebuild from a filtered ArrayList
                    // and replace the field.
                    try {
                        @SuppressWarnings("unchecked")
                        List<String> originalTyped = (List<String>) f.get(mixinConfig);
                        List<String> filtered = new java.util.ArrayList<>();
                        for (String className : originalTyped) {
                            String suffix = className.startsWith(prefix)
                                ? className.substring(prefix.length()) : className;
                            if (toRemove == null || toRemove.contains(suffix)) {
                                continue;  // skip = drop this entry
                            }
                            filtered.add(className);
                        }
                        // The field is replaced with a mutable ArrayList, so later removals on it
                        // can use Iterator.remove.
                        f.set(mixinConfig, filtered);
                        // Removed count is the size difference, e.g. 12 entries filtered to 11
                        // adds 1.
                        totalRemoved += originalTyped.size() - filtered.size();
                    } catch (Throwable t1) {
                        LOG.debug("[BRIDGE-IPL-COMPAT-PATCH] immutable-list rebuild failed for {}: {}",
                            fieldName, t1.toString());
                    }
                }
            } catch (NoSuchFieldException ignored) {
                // Field doesn't exist (Sponge internals changed) — fine
            } catch (Throwable t) {
                LOG.debug("[BRIDGE-IPL-COMPAT-PATCH] mutation of {} failed: {}", fieldName, t.toString());
            }
        }
        // Also try pruning the live MixinInfo list if accessible
        for (String fieldName : new String[]{"mixins", "pendingMixins"}) {
            try {
                java.lang.reflect.Field f = mixinConfig.getClass().getDeclaredField(fieldName);
                f.setAccessible(true);
                Object listObj = f.get(mixinConfig);
                if (listObj instanceof List<?>) {
                    List<?> list = (List<?>) listObj;
                    java.util.Iterator<?> it = list.iterator();
                    while (it.hasNext()) {
                        Object item = it.next();
                        if (item == null) continue;
                        // Take the first String field among the known name fields
                        String className = null;
                        // The first of these fields holding a String is used as the class name;
                        // items with none are kept.
                        for (String cf : new String[]{"className", "name", "mixinClassName"}) {
                            try {
                                java.lang.reflect.Field cff = item.getClass().getDeclaredField(cf);
                                cff.setAccessible(true);
                                Object cv = cff.get(item);
                                if (cv instanceof String) { className = (String) cv; break; }
                            } catch (NoSuchFieldException ignored) {}
                        }
                        if (className == null) continue;
                        String suffix = className.startsWith(prefix)
                            ? className.substring(prefix.length()) : className;
                        if (toRemove == null || toRemove.contains(suffix)) {
                            it.remove();
                            totalRemoved++;
                            LOG.info("[BRIDGE-IPL-COMPAT-PATCH]   - removed live MixinInfo: {}", className);
                        }
                    }
                }
            } catch (Throwable ignored) {}
        }
        return totalRemoved;
    }

    @Override
    public String getRefMapperConfig() {
        // null keeps the refmap named in the mixin config itself.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Flywheel gate: this mixin applies only when Flywheel's implementation class file is
        // present.
        if (PHASE5_MIXIN_FQN.equals(mixinClassName)) {
            if (!classExists(FLYWHEEL_TARGET_FQN)) {
                LOG.info("[BRIDGE-MIXIN] Phase 5 mixin skipped \u2014 Flywheel {} not found",
                    FLYWHEEL_TARGET_FQN);
                return false;
            }
            return true;
        }
        if (PHASE4_STICK_MIXIN_FQN.equals(mixinClassName)) {
            // Manual gate via JVM flag; off by default.
            boolean flag = "true".equalsIgnoreCase(
                System.getProperty("selsarex.suppress_portal_stick", "false"));
            if (!flag) {
                LOG.info("[BRIDGE-MIXIN] Phase 4 stick-suppression mixin skipped "
                    + "(off by default; set -Dselsarex.suppress_portal_stick=true to enable)");
                return false;
            }
            // The flag is checked first, so the classpath probe runs only when suppression was
            // requested.
            if (!classExists(SABLE_STICK_TARGET_FQN)) {
                LOG.info("[BRIDGE-MIXIN] Phase 4 stick-suppression mixin skipped \u2014 "
                    + "Sable target {} not found", SABLE_STICK_TARGET_FQN);
                return false;
            }
            return true;
        }
        // All other mixins apply unconditionally.
        return true;
    }

    /**
     * No target bookkeeping is needed; the gating above uses class names only.
     */
    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Empty: the mixin json's "mixins" block stays authoritative.
        return Collections.emptyList();
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
                         String mixinClassName, IMixinInfo mixinInfo) {
        // No-op: our gate is decided in shouldApplyMixin.
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {
        // No-op.
    }

    /**
     * Class-presence probe that looks up the class file as a resource on
     * this plugin's class loader, so the class itself is never loaded.
     */
    private static boolean classExists(String fqn) {
        try {
            // Probes for the class file as a resource, so the named class is never loaded here.
            String resource = fqn.replace('.', '/') + ".class";
            var loader = IplSableMixinPlugin.class.getClassLoader();
            return loader.getResource(resource) != null;
        } catch (Throwable t) {
            // Defensive — if the probe itself throws, assume present so
            // a resulting mixin failure surfaces instead of the mixin
            // being silently skipped.
            LOG.debug("[BRIDGE-MIXIN] classExists({}) probe threw, assuming present: {}",
                fqn, t.toString());
            // A failing probe counts as present, so the mixin is attempted and any error shows up
            // at apply time rather than being skipped.
            return true;
        }
    }
}
