/*
 * Pairs a block position and a route key string with an opaque byte array, encoded by one
 * composite codec in that order.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 某路由规则下的样板列表（压缩数据，最大 5 MiB）
 */
public record RoutePatternsResultPayload(
        BlockPos pos,
        String routeKey,
        byte[] compressedData
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RoutePatternsResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "route_patterns_result"));

    /**
     * The array limit works out to 5 * 1024 * 1024 = 5,242,880 bytes. The array is sent as a
     * varint length then raw bytes, and a length above the limit makes the codec throw instead of
     * truncating.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RoutePatternsResultPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RoutePatternsResultPayload::pos,
                    ByteBufCodecs.STRING_UTF8, RoutePatternsResultPayload::routeKey,
                    ByteBufCodecs.byteArray(5 * 1024 * 1024), RoutePatternsResultPayload::compressedData,
                    RoutePatternsResultPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
