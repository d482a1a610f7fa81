/*
 * Header sent from server to client before a chunked pattern transfer. It carries the session id
 * shared by the chunks, how many chunks follow, the target file name, the pattern count, and flags
 * for a server upload and a public save. The buffer constructor reads the fields in the order
 * encode writes them. handle queues the work and passes the packet to
 * ClientPacketHandler.handlePatternSync.
 */
package com.cysaza.pattern_archive.network.packet.exporter;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CPatternSyncPacket {
    public final UUID sessionId;
    public final int totalChunks;
    public final String fileName;
    public final int count;
    public final boolean isCloudUpload;
    public final boolean isPublic;

    public S2CPatternSyncPacket(UUID sessionId, int totalChunks, String fileName, int count, boolean isCloudUpload, boolean isPublic) {
        this.sessionId = sessionId; this.totalChunks = totalChunks; this.fileName = fileName;
        this.count = count; this.isCloudUpload = isCloudUpload; this.isPublic = isPublic;
    }

    /**
     * The field order here must match encode exactly, or every field after the first mismatch is
     * misread.
     */
    public S2CPatternSyncPacket(FriendlyByteBuf buf) {
        this.sessionId = buf.m_130259_(); this.totalChunks = buf.readInt();
        this.fileName = buf.m_130136_(256); this.count = buf.readInt();
        this.isCloudUpload = buf.readBoolean(); this.isPublic = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(sessionId); buf.writeInt(totalChunks); buf.m_130070_(fileName);
        buf.writeInt(count); buf.writeBoolean(isCloudUpload); buf.writeBoolean(isPublic);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs the client handler only on the client side. On a server-side dist the
        // queued task does nothing.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandler.handlePatternSync(this)));
        ctx.get().setPacketHandled(true);
    }
}
