/*
 * Pairs a block position and an int total with an opaque byte array, encoded by one composite
 * codec in that order under the pattern_archive:routing_hub_page_result type.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 页面加载结果（压缩数据，最大 5 MiB）
 */
public record RoutingHubPageResultPayload(
        BlockPos pos,
        int totalFiltered,
        byte[] compressedData
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RoutingHubPageResultPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "routing_hub_page_result"));

    /**
     * totalFiltered is a fixed four-byte int kept apart from the byte array. The array is
     * length-prefixed and capped at 5,242,880 bytes, and the codec rejects anything longer.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RoutingHubPageResultPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,        RoutingHubPageResultPayload::pos,
                    ByteBufCodecs.INT,            RoutingHubPageResultPayload::totalFiltered,
                    ByteBufCodecs.byteArray(5 * 1024 * 1024), RoutingHubPageResultPayload::compressedData,
                    RoutingHubPageResultPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
