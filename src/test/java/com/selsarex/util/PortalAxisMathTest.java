/*
 * Checks PortalAxisMath.orthonormalize, which scales the width axis to unit length and removes
 * from the height the part along the width, on a plain case and on two edge cases that hand back
 * the given objects unchanged, and checks PairNameMinter.labelFor.
 */
package com.selsarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class PortalAxisMathTest {

    @Test
    void heightLosesItsPartAlongWidth() {
        // Width (0,0,3) becomes (0,0,1); height (0,2,1) has 1 along it, which leaves (0,2,0),
        // normalized to (0,1,0).
        PortalAxisMath.Result r = PortalAxisMath.orthonormalize(new Vec3(0, 0, 3), new Vec3(0, 2, 1));
        assertEquals(new Vec3(0, 0, 1), r.axisW());
        assertEquals(new Vec3(0, 1, 0), r.axisH());
    }

    @Test
    void degenerateWidthPassesBothThrough() {
        Vec3 w = new Vec3(1e-7, 0, 0);
        Vec3 h = new Vec3(0, 5, 0);
        PortalAxisMath.Result r = PortalAxisMath.orthonormalize(w, h);
        assertSame(w, r.axisW());
        assertSame(h, r.axisH());
    }

    @Test
    void parallelHeightIsKeptBesideUnitWidth() {
        Vec3 h = new Vec3(4, 0, 0);
        PortalAxisMath.Result r = PortalAxisMath.orthonormalize(new Vec3(2, 0, 0), h);
        assertEquals(new Vec3(1, 0, 0), r.axisW());
        assertSame(h, r.axisH());
    }

    @Test
    void pairLabels() {
        assertEquals("Vera-1", PairNameMinter.labelFor("Vera", 1));
        // An empty or null name gives the same placeholder whatever the number.
        assertEquals("(unnamed)", PairNameMinter.labelFor("", 0));
        assertEquals("(unnamed)", PairNameMinter.labelFor(null, 2));
    }
}
