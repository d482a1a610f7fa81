/*
 * Carries a hub position and a pattern index from the client and, once the hub's
 * executeIfAuthorized check passes, asks the hub's group manager to destroy the pattern at that
 * index.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class C2SDestroyPatternPacket {
    public final BlockPos pos;
    public final int patternIndex;

    public C2SDestroyPatternPacket(BlockPos pos, int patternIndex) {
        this.pos = pos;
        this.patternIndex = patternIndex;
    }

    /**
     * Fields are read in the same order encode writes them: the position, then the index.
     */
    public C2SDestroyPatternPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.patternIndex = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeInt(patternIndex);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, pos, (player, receptacle) -> {
            receptacle.getGroupManager().destroyPattern(patternIndex);
        });
    }
}
