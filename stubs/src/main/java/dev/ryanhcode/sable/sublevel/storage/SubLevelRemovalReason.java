// Stand-in for Sable (SubLevelRemovalReason): why a sub-level was taken out of its container.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    REMOVED
}
