// Stand-in for Sable (ForgeSablePrePhysicsTickEvent): posted on the game bus before the sub-levels move.
package dev.ryanhcode.sable.neoforge.event;

import net.neoforged.bus.api.Event;

public class ForgeSablePrePhysicsTickEvent extends Event {
}
