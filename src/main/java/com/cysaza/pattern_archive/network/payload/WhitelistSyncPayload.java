/*
 * Defines a payload that pairs a block position with an owner name and a list of whitelist
 * strings, registered as whitelist_sync.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WhitelistSyncPayload(BlockPos pos, String ownerName, List<String> whitelist) implements CustomPacketPayload {
    public static final Type<WhitelistSyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "whitelist_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WhitelistSyncPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, WhitelistSyncPayload::pos,
            ByteBufCodecs.STRING_UTF8, WhitelistSyncPayload::ownerName,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), WhitelistSyncPayload::whitelist,
            WhitelistSyncPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
