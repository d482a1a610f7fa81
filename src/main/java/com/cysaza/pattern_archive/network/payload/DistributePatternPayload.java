/*
 * Defines the message carrying distribution settings for a block: its position, two integer modes
 * and two string lists. Its fields and wire layout are identical to DistributePreviewPayload and
 * only the type identifier differs, so the receiver tells a distribution from a preview by type
 * alone.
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
 * transferMode and routeMode are raw ints with no range enforced in this record; their meaning and
 * valid values are set by whoever reads them.
 */
public record DistributePatternPayload(
        BlockPos pos,
        int transferMode,
        int routeMode,
        List<String> selectedModIds,    // e.g., ["pattern_archive", "ae2"]
        List<String> routeFilterList
) implements CustomPacketPayload {
    public static final Type<DistributePatternPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "distribute_pattern"));

    /**
     * Each list is written as a VarInt length followed by that many strings, so an empty list
     * costs one byte; decoding builds a new list rather than handing back the sender's instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DistributePatternPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, DistributePatternPayload::pos,
            ByteBufCodecs.INT, DistributePatternPayload::transferMode,
            ByteBufCodecs.INT, DistributePatternPayload::routeMode,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), DistributePatternPayload::selectedModIds,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), DistributePatternPayload::routeFilterList,
            DistributePatternPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
