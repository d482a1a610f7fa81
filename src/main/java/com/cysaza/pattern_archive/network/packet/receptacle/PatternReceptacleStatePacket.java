/*
 * Sends the client's current tab index and search text for a receptacle to the server, which
 * stores them through updateSearchState. The buffer constructor reads position, tab index and
 * query in the same order encode writes them.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class PatternReceptacleStatePacket {
    private final BlockPos pos;
    private final int tabIndex;
    private final String searchQuery;

    public PatternReceptacleStatePacket(BlockPos pos, int tabIndex, String searchQuery) {
        this.pos = pos;
        this.tabIndex = tabIndex;
        this.searchQuery = searchQuery;
    }

    public PatternReceptacleStatePacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.tabIndex = buf.readInt();
        this.searchQuery = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeInt(tabIndex);
        buf.m_130070_(searchQuery);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Distance is measured to the block's corner coordinates without the +0.5 offset. A
            // value above 64.0 drops the update with no reply.
            if (player.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) > 64.0) return;

            BlockEntity be = player.m_9236_().m_7702_(pos);
            if (be instanceof PatternReceptacleBlockEntity receptacle) {
                // Neither the tab index nor the query is range-checked here.
                receptacle.updateSearchState(tabIndex, searchQuery);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
