package com.selsarex.flywheel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.LevelAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets Flywheel treat Immersive Portals' additional client levels as client
 * instances.
 *
 * <p>{@link #isIPLClientLevel(LevelAccessor)} reports whether a level is one
 * of the worlds returned by IPL's {@code ClientWorldLoader.getClientWorlds()}.
 * That method is resolved reflectively, so the bridge still loads when IPL is
 * absent and the feature simply stays inactive.
 *
 * <p>Off by default; enable with {@code -Dselsarex.phase5.flywheel=true}.
 */
public final class FlywheelBridge {

    /**
     * Logger name is distinct from the mixins' loggers, so this bridge's output can be filtered on
     * its own.
     */
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-flywheel");

    /**
     * Feature toggle, read once at class init from the JVM property
     * {@code selsarex.phase5.flywheel}. Default is off:
     * <pre>
     * -Dselsarex.phase5.flywheel=true    # on
     * </pre>
     */
    public static final boolean ENABLED =
            "true".equalsIgnoreCase(System.getProperty(
                    "selsarex.phase5.flywheel", "false").trim());

    /** Reflection state — the handle stays null until {@link #resolveIPL()} succeeds. */
    private static volatile boolean iplResolved   = false;
    /**
     * Meaningful only once iplResolved is true; getClientWorldsMH is non-null exactly when this is
     * true.
     */
    private static volatile boolean iplPresent    = false;
    private static volatile MethodHandle getClientWorldsMH = null;

    /**
     * Cached snapshot of {@code ClientWorldLoader.getClientWorlds()}, reused
     * for {@link #CACHE_TTL_NANOS} so IPL isn't queried on every call.
     */
    private static volatile Collection<?> cachedWorlds = null;
    /**
     * A value of 0 is written after a failed iteration so that the next currentWorlds() call
     * re-queries IPL.
     */
    private static volatile long cachedAtNanos = 0L;
    /**
     * 100 ms is 100 × 1,000,000 = 100,000,000 ns.
     */
    private static final long CACHE_TTL_NANOS = 100L * 1_000_000L; // 100 ms

    /** Usage counters reported by {@link #statusString()}. */
    private static final AtomicLong invocationCount    = new AtomicLong(0L);
    private static final AtomicLong cacheHitCount      = new AtomicLong(0L);
    private static final AtomicLong positiveMatchCount = new AtomicLong(0L);
    private static volatile boolean firstActivationLogged = false;

    private FlywheelBridge() {
    }

    /**
     * Resolves IPL and logs whether the feature is off, active, or inactive
     * because IPL was not found.
     *
     * <p>If {@link #ENABLED} is false, this only logs — the caller doesn't
     * need to check it.
     */
    public static void register() {
        // When disabled, IPL is never resolved, so statusString() keeps reporting "off" rather
        // than a detection result.
        if (!ENABLED) {
            LOG.info("[BRIDGE-FLYWHEEL] flywheel-through-portals: off "
                    + "(set -Dselsarex.phase5.flywheel=true)");
            return;
        }
        resolveIPL();
        if (!iplPresent) {
            LOG.warn("[BRIDGE-FLYWHEEL] flywheel-through-portals: enabled but "
                    + "IPL not detected — feature inactive");
            return;
        }
        LOG.info("[BRIDGE-FLYWHEEL] flywheel-through-portals: "
                + "ENABLED (IPL detected, gate-widening active)");
    }

    /**
     * Resolves the IPL {@code ClientWorldLoader.getClientWorlds} method
     * via {@link java.lang.invoke.MethodHandles#publicLookup()}. Runs once;
     * any failure marks IPL as absent.
     */
    private static synchronized void resolveIPL() {
        // Repeats the caller's unlocked check under the class lock, so only one thread runs
        // discovery.
        if (iplResolved) return;
        try {
            // initialize=false loads IPL's class without running its static initializer. Using
            // this bridge's class loader means the class is found only if that loader can see IPL.
            Class<?> cls = Class.forName(
                    "qouteall.imm_ptl.core.ClientWorldLoader",
                    false,
                    FlywheelBridge.class.getClassLoader()
            );
            // publicLookup sees only public members of public classes, and the type must be
            // exactly "() -> Collection". A different signature or access counts as IPL absent.
            getClientWorldsMH = MethodHandles.publicLookup().findStatic(
                    cls,
                    "getClientWorlds",
                    MethodType.methodType(Collection.class)
            );
            iplPresent = true;
        } catch (Throwable t) {
            LOG.debug("[BRIDGE-FLYWHEEL] IPL ClientWorldLoader not resolvable: {}",
                    t.toString());
            iplPresent = false;
            getClientWorldsMH = null;
        }
        // Written last. A thread that sees this volatile as true also sees the iplPresent and
        // handle values written before it.
        iplResolved = true;
    }

    /**
     * Returns {@code true} iff {@code accessor} is identical to one of the
     * levels in IPL's current client-world set.
     *
     * <p>Behavior matrix:
     * <ul>
     *   <li>{@link #ENABLED} is false → {@code false}</li>
     *   <li>{@code accessor} is {@code null} → {@code false}</li>
     *   <li>IPL not detected → {@code false}</li>
     *   <li>the client-world set cannot be read → {@code false}</li>
     *   <li>{@code accessor} is in the client-world set → {@code true}</li>
     * </ul>
     *
     * <p>The first positive match is logged once.
     */
    public static boolean isIPLClientLevel(LevelAccessor accessor) {
        // ENABLED is checked before anything else, so no reflection runs while the feature is off.
        if (!ENABLED || accessor == null) return false;
        if (!iplResolved) resolveIPL();
        if (!iplPresent) return false;

        // Counts only calls that reach the world set. This is the denominator of the cache-hit
        // percentage in statusString().
        invocationCount.incrementAndGet();
        Collection<?> worlds = currentWorlds(true);
        if (worlds == null) return false;

        try {
            for (Object world : worlds) {
                // Identity comparison, not equals(), so only the exact level object IPL holds
                // matches.
                if (world == accessor) {
                    long hits = positiveMatchCount.incrementAndGet();
                    // Only the thread whose increment returned 1 can log, so the message appears
                    // at most once.
                    if (hits == 1L && !firstActivationLogged) {
                        firstActivationLogged = true;
                        LOG.info("[BRIDGE-FLYWHEEL] gate-widening confirmed working — "
                                + "first IPL level admitted to Flywheel ({})",
                                accessor.getClass().getSimpleName());
                    }
                    return true;
                }
            }
        } catch (Throwable t) {
            // ConcurrentModificationException possible if IPL mutates the
            // set mid-iteration. Best-effort: log and return false —
            // the next call after the mutation settles will see fresh state.
            LOG.debug("[BRIDGE-FLYWHEEL] iteration of getClientWorlds() result threw {}; treating as no-match",
                    t.getClass().getSimpleName());
            // Force a fresh snapshot on the next call so we don't keep
            // reading the same mutated-during-iteration state.
            cachedAtNanos = 0L;
        }
        // Reached for an empty set, for no match, and after an iteration failure.
        return false;
    }

    /**
     * Returns the cached snapshot of IPL's client-world set if it is younger
     * than {@link #CACHE_TTL_NANOS}, otherwise queries IPL again. Returns
     * {@code null} if the call fails or does not return a {@link Collection}.
     * A cache hit is counted only when {@code countHit} is set (the predicate
     * path, whose invocations are the hit percentage's denominator).
     *
     * <p>Concurrency: the cache reference and timestamp are read and written
     * without locking; the race is benign — worst case two threads both
     * re-query IPL within the same TTL window.
     */
    private static Collection<?> currentWorlds(boolean countHit) {
        // Read once into a local, so the null check and the return use the same reference even if
        // another thread replaces it.
        Collection<?> cached = cachedWorlds;
        long now = System.nanoTime();
        // Compares a difference of nanoTime values, as nanoTime requires. Example: stored at
        // 5,000,000,000 and now at 5,050,000,000 gives 50 ms, which is a hit.
        if (cached != null && (now - cachedAtNanos) < CACHE_TTL_NANOS) {
            if (countHit) cacheHitCount.incrementAndGet();
            return cached;
        }
        try {
            // The returned reference is stored as is; this code makes no copy of it.
            Object result = getClientWorldsMH.invoke();
            // A null or non-Collection result leaves the cache untouched, so the next call queries
            // IPL again.
            if (!(result instanceof Collection<?> worlds)) {
                return null;
            }
            // The two volatile writes are not atomic together. A reader can briefly pair the new
            // set with the old timestamp.
            cachedWorlds = worlds;
            cachedAtNanos = now;
            return worlds;
        } catch (Throwable t) {
            LOG.debug("[BRIDGE-FLYWHEEL] getClientWorlds() invoke failed (transient): {}",
                    t.toString());
            return null;
        }
    }

    /**
     * Read-only summary of the feature's activation state.
     *
     * <p>Possible return values:
     * <ul>
     *   <li>{@code "off"} — {@link #ENABLED} is false (default state)</li>
     *   <li>{@code "enabled, IPL detection deferred"} — IPL not resolved yet</li>
     *   <li>{@code "enabled, IPL not detected (inactive)"} — opted in but IPL absent</li>
     *   <li>{@code "active, N IPL level(s) whitelisted; ..."} — full status</li>
     * </ul>
     */
    public static String statusString() {
        if (!ENABLED)        return "off";
        if (!iplResolved)    return "enabled, IPL detection deferred";
        if (!iplPresent)     return "enabled, IPL not detected (inactive)";

        // Goes through currentWorlds() rather than the predicate path, so
        // the invocation, cache-hit and positive-match counters are not touched.
        Collection<?> ws = currentWorlds(false);
        // Reports 0 levels when the set cannot be read.
        int slaveCount = (ws == null) ? 0 : ws.size();
        long inv = invocationCount.get();
        long hits = cacheHitCount.get();
        long positives = positiveMatchCount.get();
        // Example: 200 invocations with 150 cache hits gives "75.0% cache hit". Zero invocations
        // avoids a division by zero.
        double hitPct = (inv == 0) ? 0.0 : (100.0 * hits / inv);
        return String.format(
                "active, %d IPL level(s) whitelisted; %d invocations, "
                        + "%.1f%% cache hit, %d positive matches",
                slaveCount, inv, hitPct, positives);
    }

    /**
     * Returns the current snapshot of IPL's registered client-world set,
     * or an empty collection if the feature is off / IPL is absent.
     * Read-only — the returned collection is unmodifiable.
     */
    public static Collection<?> debugSnapshot() {
        // Checks iplPresent without resolving IPL, so before register() or the first predicate
        // call this returns an empty list.
        if (!ENABLED || !iplPresent) return Collections.emptyList();
        Collection<?> ws = currentWorlds(false);
        // An unmodifiable view over the same collection, so later changes to IPL's set show
        // through it.
        return (ws == null) ? Collections.emptyList() : Collections.unmodifiableCollection(ws);
    }
}
