/*
 * Returns the compressed pattern data for one route key at a block position to the client, where
 * handle queues ClientPacketHandler.handleRoutePatternsResult on the main thread.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C Returns detailed pattern info for a specific route source (compressed) */
public class S2CRoutePatternsResultPacket {
    public final BlockPos pos;
    /**
     * Written between the position and the data; the decode constructor reads it back in that same
     * slot.
     */
    public final String routeKey;
    public final byte[] compressedData;

    public S2CRoutePatternsResultPacket(BlockPos pos, String routeKey, byte[] compressedData) {
        this.pos = pos;
        this.routeKey = routeKey;
        this.compressedData = compressedData;
    }

    public S2CRoutePatternsResultPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.routeKey = buf.m_130277_();
        // Reads with the same 5 * 1024 * 1024 argument, 5,242,880, as the other compressed-data
        // packets here.
        this.compressedData = buf.m_130101_(5 * 1024 * 1024);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130070_(routeKey);
        buf.m_130087_(compressedData);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The double supplier keeps the ClientPacketHandler reference inside a lambda that
            // only runs on the client dist.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.handleRoutePatternsResult(this));
        });
        ctx.get().setPacketHandled(true);
    }
}
