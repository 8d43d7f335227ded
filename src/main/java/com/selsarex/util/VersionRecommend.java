/*
 * Compares the installed versions of a fixed set of mod ids against the versions in TESTED and
 * only logs the result, so startup goes on either way. check wraps checkInner so that any
 * exception becomes a single debug line. checkInner asks installedVersion for each id and skips
 * mods that return null. A mod matches if its version equals the tested one exactly or after
 * stripBuildSuffix. If every version matches, one info line is logged; otherwise each mismatch is
 * warned, followed by the full tested list.
 */
package com.selsarex.util;

import com.selsarex.BridgeWelcomeMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tested dependency versions. Compares against the actually-installed versions
 * and logs if there's a mismatch. Informational only — doesn't block startup,
 * just warns.
 */
public final class VersionRecommend {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge");

    /** Versions this bridge build was tested against, in logging order. */
    private static final Map<String, String> TESTED = new LinkedHashMap<>();
    static {
        // The LinkedHashMap keeps insertion order, which sets the order of both logging loops in
        // checkInner.
        TESTED.put("sable",                     "1.2.2");
        TESTED.put("immersive_portals_core",    "6.0.7");
        TESTED.put("create",                    "6.0.10");
        TESTED.put("flywheel",                  "1.0.6");
        TESTED.put("iris",                      "1.8.12");
        TESTED.put("sodium",                    "0.6.13");
    }

    private VersionRecommend() {}

    public static void check() {
        try {
            checkInner();
        } catch (Throwable t) {
            LOG.debug("[BRIDGE-VERSION] check failed ({}); skipping version recommendations",
                t.toString());
        }
    }

    private static void checkInner() {
        List<String> mismatches = new ArrayList<>();
        for (var e : TESTED.entrySet()) {
            String modid = e.getKey();
            String recommended = e.getValue();
            String installed = installedVersion(modid);
            // An absent mod is not a mismatch, so a setup lacking every listed mod still logs the
            // "all optional deps" info line.
            if (installed == null) continue;
            // Strip build suffix so "1.2.2+abc123" still matches "1.2.2".
            if (installed.equals(recommended)) continue;
            if (stripBuildSuffix(installed).equals(recommended)) continue;
            mismatches.add(String.format("%s: installed=%s, tested=%s",
                modid, installed, recommended));
        }
        if (mismatches.isEmpty()) {
            LOG.info("[BRIDGE-VERSION] all optional deps at tested versions");
        } else {
            LOG.warn("[BRIDGE-VERSION] running against untested versions of optional dependencies:");
            for (String m : mismatches) LOG.warn("[BRIDGE-VERSION]   {}", m);
            LOG.warn("[BRIDGE-VERSION] recommended versions for this bridge build ({}):",
                BridgeWelcomeMessage.VERSION);
            for (var e : TESTED.entrySet()) {
                LOG.warn("[BRIDGE-VERSION]   {}={}", e.getKey(), e.getValue());
            }
            LOG.warn("[BRIDGE-VERSION] the bridge will still run -- this is a heads-up, not an error");
        }
    }

    /**
     * Returns null in all three cases alike: ModList is null, the id is not loaded, or any step
     * throws.
     */
    private static String installedVersion(String modid) {
        try {
            ModList list = ModList.get();
            if (list == null) return null;
            Optional<? extends ModContainer> opt =
                list.getModContainerById(modid);
            if (opt.isEmpty()) return null;
            return opt.get().getModInfo().getVersion().toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Cuts at the first '+' and then at the first '-'; for example "6.0.7-beta+b5" becomes
     * "6.0.7-beta" and then "6.0.7", so pre-release tags also count as matching.
     */
    private static String stripBuildSuffix(String v) {
        int plus = v.indexOf('+');
        if (plus >= 0) v = v.substring(0, plus);
        int dash = v.indexOf('-');
        if (dash >= 0) v = v.substring(0, dash);
        return v;
    }
}
