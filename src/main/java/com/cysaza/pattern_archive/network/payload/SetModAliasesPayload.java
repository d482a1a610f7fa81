/*
 * Defines a payload that pairs a block position with a string-to-string alias map, registered as
 * set_mod_aliases.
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

public record SetModAliasesPayload(BlockPos pos, Map<String, String> aliases) implements CustomPacketPayload {
    public static final Type<SetModAliasesPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "set_mod_aliases"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetModAliasesPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SetModAliasesPayload::pos,
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.STRING_UTF8), SetModAliasesPayload::aliases,
            SetModAliasesPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
