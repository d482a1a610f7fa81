/*
 * Carries one numbered slice of a file transfer between client and server, tagged with the session
 * it belongs to. The buffer constructor reads the fields in the same order that encode writes
 * them. handle routes the slice by direction: slices sent to the server go to UploadSessionManager
 * together with the sending player, and slices sent to the client go to ClientDownloadManager.
 */
package com.cysaza.pattern_archive.api.network;

import com.cysaza.pattern_archive.network.manager.ClientDownloadManager;
import com.cysaza.pattern_archive.network.manager.UploadSessionManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

public class PacketFileChunk {
    public final UUID sessionId;
    public final int chunkIndex;
    public final byte[] data;
    //分片数据,每个限制30KB

    public PacketFileChunk(UUID sessionId, int chunkIndex, byte[] data) {
        this.sessionId = sessionId;
        this.chunkIndex = chunkIndex;
        this.data = data;
    }

    public PacketFileChunk(FriendlyByteBuf buf) {
        this.sessionId = buf.m_130259_();
        this.chunkIndex = buf.readInt();
        // Read order must match encode (UUID, then index, then bytes); the 30 * 1024 argument is
        // the 30720-byte figure from the 30KB note on the data field.
        this.data = buf.m_130101_(30 * 1024);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(this.sessionId);
        buf.writeInt(this.chunkIndex);
        buf.m_130087_(this.data);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The session managers are touched only inside enqueueWork, which runs the lambda on the
        // main thread instead of the network thread; a chunk from a null sender is dropped.
        context.enqueueWork(() -> {
            if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
                ServerPlayer sender = context.getSender();
                if (sender != null) {
                    UploadSessionManager.INSTANCE.receiveChunk(this.sessionId, this.chunkIndex, this.data, sender);
                }
            } else {
                ClientDownloadManager.INSTANCE.receiveChunk(this.sessionId, this.chunkIndex, this.data);
            }
        });
        context.setPacketHandled(true);
    }
}
