// Stand-in for NeoForge's network registry (host, not rebuilt): the registered payload types with their codecs
// and handlers; every payload sent is encoded and decoded through its codec, and an unregistered one is refused.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class NetworkRegistry {
    record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec,
            IPayloadHandler<? extends CustomPacketPayload> handler, boolean toServer, boolean toClient) {}

    private static final Map<ResourceLocation, Registration> PAYLOADS = new ConcurrentHashMap<>();

    static void register(ResourceLocation id, Registration registration) {
        if (PAYLOADS.putIfAbsent(id, registration) != null) {
            throw new IllegalStateException("Duplicate payload registration: " + id);
        }
    }

    public static int count() {
        return PAYLOADS.size();
    }

    /**
     * Encodes the payload now and queues its decoding and handling on the receiving side, whose handler sees the
     * connection's server player or the client's player.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(Connection connection, PacketFlow flow, CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        Registration registration = PAYLOADS.get(id);
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + id + " is not registered");
        }
        if (flow.isServerbound() ? !registration.toServer() : !registration.toClient()) {
            throw new UnsupportedOperationException("Payload " + id + " may not be sent " + flow);
        }
        // Codecs get only the built-in registries here, whereas NeoForge gives them the
        // connection's registry access, which also holds data-pack registries.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        ((StreamCodec) registration.codec()).encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        Runnable receive = () -> {
            RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), RegistryAccess.BUILT_IN);
            CustomPacketPayload decoded = (CustomPacketPayload) registration.codec().decode(in);
            if (in.isReadable()) {
                throw new IllegalStateException("Payload " + id + " left " + in.readableBytes() + " bytes unread");
            }
            ((IPayloadHandler) registration.handler()).handle(decoded, new IPayloadContext() {
                @Override
                public Player player() {
                    return flow.isServerbound() ? connection.getPlayer() : Minecraft.getInstance().player;
                }

                @Override
                public PacketFlow flow() {
                    return flow;
                }

                @Override
                public CompletableFuture<Void> enqueueWork(Runnable task) {
                    return CompletableFuture.runAsync(task, Runnable::run);
                }
            });
        };
        if (flow.isServerbound()) {
            connection.sendToServer(receive);
        } else {
            connection.sendToClient(receive);
        }
    }
}
