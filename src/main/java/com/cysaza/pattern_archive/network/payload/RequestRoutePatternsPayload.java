/*
 * Carries a block position and one route key string, encoded by a composite codec under the
 * pattern_archive:request_route_patterns type.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 请求某条路由规则下的样板列表
 */
public record RequestRoutePatternsPayload(
        BlockPos pos,
        String routeKey
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestRoutePatternsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "request_route_patterns"));

    /**
     * The route key goes out as a varint length plus UTF-8 bytes and must stay within 32767
     * characters; RoutePatternsResultPayload has a routeKey field with the same encoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRoutePatternsPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RequestRoutePatternsPayload::pos,
                    ByteBufCodecs.STRING_UTF8, RequestRoutePatternsPayload::routeKey,
                    RequestRoutePatternsPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
