/*
 * Syncs a block position's owner name and whitelist of names to the client. The buffer constructor
 * reads the position, owner, count and names in the order encode writes them. Then handle queues
 * ClientPacketHandler.handleWhitelistSync on the main client thread.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C Whitelist sync packet */
public class S2CWhitelistSyncPacket {

    public final BlockPos pos;
    public final String ownerName;
    /**
     * Kept in the order given; the list is stored by reference and written out element by element.
     */
    public final List<String> whitelist;

    public S2CWhitelistSyncPacket(BlockPos pos, String ownerName, List<String> whitelist) {
        this.pos = pos;
        this.ownerName = ownerName;
        this.whitelist = whitelist;
    }

    public S2CWhitelistSyncPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.ownerName = buf.m_130277_();
        // This is the count encode writes before the names; a count of zero yields an empty list.
        int size = buf.m_130242_();
        this.whitelist = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            whitelist.add(buf.m_130277_());
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130070_(ownerName);
        buf.m_130130_(whitelist.size());
        for (String name : whitelist) {
            buf.m_130070_(name);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Work is queued rather than run on the network thread, and DistExecutor limits it to the
        // client dist.
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.handleWhitelistSync(this));
        });
        ctx.get().setPacketHandled(true);
    }
}
