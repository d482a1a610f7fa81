/*
 * Carries a block position, a tab index and a search query under the
 * pattern_archive:routing_hub_state type, encoded and decoded by one composite codec in that field
 * order.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PatternRoutingHubStatePayload(
        BlockPos pos,
        int tabIndex,
        String searchQuery
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PatternRoutingHubStatePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "routing_hub_state"));

    /**
     * The tab index is a fixed four-byte int, so any value, negatives included, arrives unchanged;
     * the query may be empty but no longer than 32767 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternRoutingHubStatePayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,  PatternRoutingHubStatePayload::pos,
                    ByteBufCodecs.INT,      PatternRoutingHubStatePayload::tabIndex,
                    ByteBufCodecs.STRING_UTF8, PatternRoutingHubStatePayload::searchQuery,
                    PatternRoutingHubStatePayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
