/*
 * Returns one page of compressed pattern data for a block position together with a filtered count.
 * Both are decoded in the order encode writes them and passed to
 * ClientPacketHandler.handleRoutingHubPageResult on the main client thread.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C Returns a page of pattern data (compressed)
 */
public class S2CRoutingHubPageResultPacket {
    public final BlockPos pos;
    /**
     * Sent as an int ahead of the page bytes; decode reads it back in the same position.
     */
    public final int totalFiltered;
    public final byte[] compressedData;

    public S2CRoutingHubPageResultPacket(BlockPos pos, int totalFiltered, byte[] compressedData) {
        this.pos = pos;
        this.totalFiltered = totalFiltered;
        this.compressedData = compressedData;
    }

    public S2CRoutingHubPageResultPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.totalFiltered = buf.readInt();
        // 5 * 1024 * 1024 works out to 5,242,880 bytes.
        this.compressedData = buf.m_130101_(5 * 1024 * 1024); // Max 5MB
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeInt(totalFiltered);
        buf.m_130087_(compressedData);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.handleRoutingHubPageResult(this));
        });
        // Set right after queuing, so the network layer treats the packet as consumed whether or
        // not the client work has run yet.
        ctx.get().setPacketHandled(true);
    }
}
