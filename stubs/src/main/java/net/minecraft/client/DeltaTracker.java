// Stand-in for Minecraft (DeltaTracker): the frame's partial tick, the fraction of the tick interval the frame is drawn at.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }
}
