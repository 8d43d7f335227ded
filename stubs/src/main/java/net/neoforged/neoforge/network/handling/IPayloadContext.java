// Stand-in for NeoForge (IPayloadContext): the receiving side of a payload; enqueueWork runs a task on that side's thread.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
    void enqueueWork(Runnable task);
}
