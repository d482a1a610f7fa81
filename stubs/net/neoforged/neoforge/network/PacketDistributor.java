// Stand-in for NeoForge's PacketDistributor (host, not rebuilt): sends payloads over the in-memory connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            throw new IllegalStateException("Cannot send serverbound payloads with no connection");
        }
        NetworkRegistry.send(mc.getConnection().getConnection(), PacketFlow.SERVERBOUND, payload);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.send(player.connection.getConnection(), PacketFlow.CLIENTBOUND, payload);
    }

    /** Every player in the level sees every loaded chunk here. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload) {
        // chunkPos is ignored here, whereas NeoForge sends only to players whose clients track
        // that chunk.
        for (ServerPlayer player : level.players()) {
            sendToPlayer(player, payload);
        }
    }
}
