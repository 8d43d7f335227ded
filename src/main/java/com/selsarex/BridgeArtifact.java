package com.selsarex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Names the loaded build in the log, first thing at mod construction.
 */
public final class BridgeArtifact {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge");

    private BridgeArtifact() {}

    /** Logs one line with the mod id and version. Never throws. */
    public static void emit() {
        try {
            LOG.info("[BRIDGE] artifact: selsarex {}", BridgeWelcomeMessage.VERSION);
        } catch (Throwable ignored) {
        }
    }
}
