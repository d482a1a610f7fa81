/*
 * Defines a payload that carries a block position, a compressed byte array and a skipped count,
 * registered as submit_enriched_routing.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SubmitEnrichedRoutingPayload(BlockPos pos, byte[] compressedData, int skippedCount) implements CustomPacketPayload {
    public static final Type<SubmitEnrichedRoutingPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "submit_enriched_routing"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SubmitEnrichedRoutingPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SubmitEnrichedRoutingPayload::pos,
            ByteBufCodecs.byteArray(5 * 1024 * 1024), SubmitEnrichedRoutingPayload::compressedData,
            ByteBufCodecs.INT, SubmitEnrichedRoutingPayload::skippedCount,
            SubmitEnrichedRoutingPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
