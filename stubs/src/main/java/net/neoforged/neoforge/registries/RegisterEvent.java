// Stand-in for NeoForge (RegisterEvent): mod-bus event on which deferred registers create and register their entries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}
