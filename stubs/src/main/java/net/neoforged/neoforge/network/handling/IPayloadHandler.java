// Stand-in for NeoForge (IPayloadHandler): what runs when a registered payload arrives.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
