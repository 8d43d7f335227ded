// Stand-in for NeoForge (PacketDistributor): sends a payload to the (integrated) client through its own codec.
package net.neoforged.neoforge.network;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Where client-side work goes; the client sets its own queue, otherwise the task runs at once. */
    public static Consumer<Runnable> clientExecutor = Runnable::run;

    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Registration<?> registration = PayloadRegistrar.toClient(payload.type());
        if (registration == null) {
            throw new IllegalStateException("No handler registered for payload " + payload.type().id());
        }
        deliver(registration, payload);
    }

    /** Encodes into a fresh buffer, decodes a new payload from it and hands that to the handler. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(
            PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        registration.codec().encode(buf, (T) payload);
        T decoded = registration.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left "
                + buf.readableBytes() + " bytes unread");
        }
        registration.handler().handle(decoded, task -> clientExecutor.accept(task));
    }
}
