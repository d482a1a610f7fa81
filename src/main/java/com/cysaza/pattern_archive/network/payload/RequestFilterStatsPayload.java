/*
 * Bundles a block position, two int modes and two string lists (selected mod IDs and a route
 * filter list) into one payload, encoded by a composite codec in that order.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 携带当前过滤设置，请求对应的过滤统计。
 */
public record RequestFilterStatsPayload(
        BlockPos pos, int transferMode, int routeMode,
        List<String> selectedModIds, List<String> routeFilterList
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestFilterStatsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "request_filter_stats"));

    /**
     * Both modes are plain four-byte ints with no range check here, so any value, negative
     * included, arrives exactly as sent. Each list is a varint element count followed by strings
     * of up to 32767 characters, so an empty list costs a single zero byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestFilterStatsPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC,                                              RequestFilterStatsPayload::pos,
                    ByteBufCodecs.INT,                                                  RequestFilterStatsPayload::transferMode,
                    ByteBufCodecs.INT,                                                  RequestFilterStatsPayload::routeMode,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),              RequestFilterStatsPayload::selectedModIds,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()),              RequestFilterStatsPayload::routeFilterList,
                    RequestFilterStatsPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
