/*
 * Calls two private static helpers of IPLSableCommand through reflection, without running a
 * command. resolvePortalIdByName is checked against entries written straight into the map returned
 * by SableAttachment.attachedSnapshot, and the test clears that map afterwards. aabbRaycast is
 * checked against one fixed box spanning (0, 80, 0) to (5, 84, 5), with different eye points,
 * directions and ranges.
 */
package com.selsarex.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import com.selsarex.sable.SableAttachment;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The rules the commands rest on, called directly: pair-name arguments and the look-ray test against a sub-level box. */
class CommandRulesTest {

    /**
     * Looks up the method by its name and exact parameter types, so a changed signature fails with
     * NoSuchMethodException. The receiver is null because both helpers are static.
     */
    private static Object call(String method, Class<?>[] types, Object... args) throws Exception {
        Method m = IPLSableCommand.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    private static UUID resolve(String arg) throws Exception {
        return (UUID) call("resolvePortalIdByName", new Class<?>[] {String.class}, arg);
    }

    /**
     * Builds an attachment with a fixed pose and every other field null. The name and suffix are
     * the only values the resolver assertions vary.
     */
    private static SableAttachment.Attachment side(String name, int suffix) {
        return new SableAttachment.Attachment(UUID.randomUUID(), Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(0, 1, 0), null, null, null,
            null, null, null, name, suffix);
    }

    /** debug-pose and regenerate take "<Name>-<N>" (the links they print) as well as a bare name. */
    @Test
    void nameWithSuffixResolvesToThatSide() throws Exception {
        // Entries go into the map itself, so the resolver sees them. The finally block clears it
        // so they do not carry into other tests in the same JVM.
        Map<UUID, SableAttachment.Attachment> map = SableAttachment.attachedSnapshot();
        UUID b = UUID.randomUUID(), a = UUID.randomUUID(), lone = UUID.randomUUID();
        map.put(b, side("air-ship", 2));
        map.put(a, side("air-ship", 1));
        map.put(lone, side("Rex", 2));
        try {
            // Matching ignores case, so "AIR-SHIP-2" finds the entry named "air-ship" with suffix
            // 2. The trailing "-2" is split off as the suffix rather than kept as part of the
            // name.
            assertEquals(b, resolve("AIR-SHIP-2"));
            assertEquals(a, resolve("air-ship"), "no suffix: side 1 first");
            assertEquals(lone, resolve("Rex"), "no side 1: any side");
            assertEquals(lone, resolve("Rex-0"), "suffix 0: any side");
            // "Rex" exists only as side 2. Asking for side 1 explicitly gives null instead of
            // falling back to any side.
            assertNull(resolve("Rex-1"));
            assertNull(resolve("Rex-two"), "a tail that is not a number stays in the name");
        } finally {
            map.clear();
        }
    }

    /**
     * The returned array holds the entry distance, then the x, y and z of the entered face's
     * outward normal, or is null when nothing is hit.
     */
    private static double[] ray(Vec3 from, Vec3 dir, double range) throws Exception {
        return (double[]) call("aabbRaycast", new Class<?>[] {Vec3.class, Vec3.class,
            dev.ryanhcode.sable.companion.math.BoundingBox3dc.class, double.class},
            from, dir, new BoundingBox3d(0, 80, 0, 5, 84, 5), range);
    }

    /** create-on-surface and /flick find the sub-level in sight: entry distance and the entered face's outward normal. */
    @Test
    void lookRayEntersTheNearestFace() throws Exception {
        // The eye at z -10 looks along +z and meets the z=0 face after 10 blocks. That face's
        // outward normal (0, 0, -1) points back toward the eye.
        assertArrayEquals(new double[] {10, 0, 0, -1}, ray(new Vec3(2, 82, -10), new Vec3(0, 0, 1), 32));
        // The direction (0, -2, 0) has length 2. The top face y=84 lies 6 blocks below y=90, which
        // is 3 lengths of dir, and that face's outward normal is (0, 1, 0).
        assertArrayEquals(new double[] {3, 0, 1, 0}, ray(new Vec3(2, 90, 2), new Vec3(0, -2, 0), 32), "t in lengths of dir");
        assertNull(ray(new Vec3(2, 82, -10), new Vec3(0, 0, -1), 32), "box behind the eye");
        // The range 9 is shorter than the entry distance of 10, so nothing is hit.
        assertNull(ray(new Vec3(2, 82, -10), new Vec3(0, 0, 1), 9), "box beyond range");
        // An eye already inside the box gives null rather than a hit on the exit face.
        assertNull(ray(new Vec3(2, 82, 2), new Vec3(0, 0, 1), 32), "eye inside the box");
        // An eye at x 9 lies outside the box's x span of 0..5, so a ray along +z never enters it.
        assertNull(ray(new Vec3(9, 82, -10), new Vec3(0, 0, 1), 32), "ray passes beside it");
    }
}
