/*
 * Carries compressed pending sync data for a block position to the client, along with a skipped
 * count and a removed crafting count, and passes it to
 * ClientPacketHandler.handleRequestJEIEnrichment.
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
 * S2C: Requests client-side JEI enrichment of pending sync results.
 */
public class S2CRequestJEIEnrichmentPacket {
    public final BlockPos pos;
    /**
     * Held as the raw byte array; nothing in this class decompresses it.
     */
    public final byte[] compressedData;
    public final int skippedCount;
    public final int removedCraftingCount;

    public S2CRequestJEIEnrichmentPacket(BlockPos pos, byte[] compressedData,
                                          int skippedCount, int removedCraftingCount) {
        this.pos = pos;
        this.compressedData = compressedData;
        this.skippedCount = skippedCount;
        this.removedCraftingCount = removedCraftingCount;
    }

    public S2CRequestJEIEnrichmentPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        // Both ints are read before the byte array, matching encode, which writes the array last.
        this.skippedCount = buf.readInt();
        this.removedCraftingCount = buf.readInt();
        // The argument 5 * 1024 * 1024 is 5,242,880, the same value the page result packet passes
        // with its "Max 5MB" note.
        this.compressedData = buf.m_130101_(5 * 1024 * 1024);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeInt(skippedCount);
        buf.writeInt(removedCraftingCount);
        buf.m_130087_(compressedData);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.handleRequestJEIEnrichment(this));
        });
        // The packet is marked handled at once, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
}
