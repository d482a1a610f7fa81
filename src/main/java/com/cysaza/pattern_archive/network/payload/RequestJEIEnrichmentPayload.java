/*
 * Wraps an opaque byte array with a block position and an int skip count under the
 * pattern_archive:request_jei_enrichment type, encoded by one composite codec in that order.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * JEI 增强数据（压缩后），最大 5 MiB。
 * skippedCount：跳过的 recipe 数量。
 */
public record RequestJEIEnrichmentPayload(
        BlockPos pos,
        byte[] compressedData,
        int skippedCount
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestJEIEnrichmentPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "request_jei_enrichment"));

    /**
     * byteArray(5 * 1024 * 1024) sets the limit at 5,242,880 bytes. The array goes out as a varint
     * length plus raw bytes, and one over that size is rejected by the codec rather than
     * truncated.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestJEIEnrichmentPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RequestJEIEnrichmentPayload::pos,
                    ByteBufCodecs.byteArray(5 * 1024 * 1024), RequestJEIEnrichmentPayload::compressedData,
                    ByteBufCodecs.INT,                         RequestJEIEnrichmentPayload::skippedCount,
                    RequestJEIEnrichmentPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
