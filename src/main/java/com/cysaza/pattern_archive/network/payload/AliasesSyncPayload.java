/*
 * Defines a network message carrying a block position and a string-to-string map, encoded position
 * first and then the map.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AliasesSyncPayload(BlockPos pos, Map<String, String> aliases) implements CustomPacketPayload {
    public static final Type<AliasesSyncPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "aliases_sync"));

    /**
     * The map goes out as an entry count followed by key/value string pairs; decoding fills a
     * LinkedHashMap, so entries come back in whatever order the sender's map iterated them, which
     * for a plain HashMap is not insertion order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AliasesSyncPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AliasesSyncPayload::pos,
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8), AliasesSyncPayload::aliases,
            AliasesSyncPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
