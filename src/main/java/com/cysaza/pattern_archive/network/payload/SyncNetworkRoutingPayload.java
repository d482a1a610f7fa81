/*
 * Defines a payload whose only content is a block position, registered as sync_network_routing.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncNetworkRoutingPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<SyncNetworkRoutingPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "sync_network_routing"));
    /**
     * BlockPos.STREAM_CODEC packs the position into a single long, so the whole message body is
     * eight bytes and holds no other state.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncNetworkRoutingPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SyncNetworkRoutingPayload::pos,
            SyncNetworkRoutingPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
