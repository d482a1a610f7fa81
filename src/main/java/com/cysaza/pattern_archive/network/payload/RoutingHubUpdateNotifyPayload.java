/*
 * Carries only a block position under the pattern_archive:routing_hub_notify type, so the
 * payload's arrival is itself the message.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 通知“有新数据 / 列表有变，请刷新”
 */
public record RoutingHubUpdateNotifyPayload(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RoutingHubUpdateNotifyPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "routing_hub_notify"));

    /**
     * BlockPos.STREAM_CODEC packs x, y and z into a single long, so the whole body is eight bytes
     * regardless of the coordinates.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RoutingHubUpdateNotifyPayload> CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, RoutingHubUpdateNotifyPayload::pos, RoutingHubUpdateNotifyPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
