/*
 * Encodes a block position, a string list and a string-to-string map with one composite codec
 * under the pattern_archive:mod_id_list type.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 模组ID列表及当前别名映射。
 * currentAliases: modId -> 别名
 */
public record ModIdListPayload(
        BlockPos pos,
        List<String> modIds,
        Map<String, String> currentAliases
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ModIdListPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("pattern_archive", "mod_id_list")
            );

    /**
     * The list goes out as a count followed by each ID, with every string capped at 32767
     * characters. The map is written as an entry count plus key-value pairs in the sender's
     * iteration order. Because LinkedHashMap::new is supplied, the decoded map keeps that order: a
     * map holding a then b arrives with a still before b.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ModIdListPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ModIdListPayload::pos,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), ModIdListPayload::modIds,
                    ByteBufCodecs.map(
                            LinkedHashMap::new,
                            ByteBufCodecs.STRING_UTF8,
                            ByteBufCodecs.STRING_UTF8
                    ), ModIdListPayload::currentAliases,
                    ModIdListPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
