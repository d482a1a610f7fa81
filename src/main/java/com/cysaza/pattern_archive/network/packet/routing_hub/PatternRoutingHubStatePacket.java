/*
 * Sends a hub screen's tab index and search text to the server, which stores them on the hub
 * through updateSearchState once executeIfAuthorized has accepted the sender. The decoder reads
 * the position, the tab index and then the search string, the same order that encode writes them.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class PatternRoutingHubStatePacket {
    private final BlockPos pos;
    private final int tabIndex;
    private final String searchQuery;

    public PatternRoutingHubStatePacket(BlockPos pos, int tabIndex, String searchQuery) {
        this.pos = pos;
        this.tabIndex = tabIndex;
        this.searchQuery = searchQuery;
    }

    public PatternRoutingHubStatePacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.tabIndex = buf.readInt();
        this.searchQuery = buf.m_130136_(128);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.writeInt(this.tabIndex);
        buf.m_130070_(this.searchQuery);
    }

    /**
     * Values are passed on as received; any range check on tabIndex is left to updateSearchState.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, this.pos, (player, receptacle) -> {
            receptacle.updateSearchState(this.tabIndex, this.searchQuery);
        });
    }
}
