/*
 * Defines a request message holding a block position, transfer and route modes as ints, and two
 * string lists for mod ids and route filters. Its layout matches DistributePatternPayload field
 * for field, so the same settings can go out under either type. DistributePreviewResultPayload
 * also carries a position and a transfer mode, which lets a result be matched to the block and
 * mode that were sent.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: request a distribute preview. */
public record DistributePreviewPayload(
        BlockPos pos,
        int transferMode,
        int routeMode,
        List<String> selectedModIds,
        List<String> routeFilterList
) implements CustomPacketPayload {
    public static final Type<DistributePreviewPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "distribute_preview"));

    /**
     * The encoding order is position, transferMode, routeMode, selectedModIds, routeFilterList;
     * reordering these pairs changes the wire format, so sender and receiver must share this exact
     * codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DistributePreviewPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, DistributePreviewPayload::pos,
            ByteBufCodecs.INT, DistributePreviewPayload::transferMode,
            ByteBufCodecs.INT, DistributePreviewPayload::routeMode,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), DistributePreviewPayload::selectedModIds,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), DistributePreviewPayload::routeFilterList,
            DistributePreviewPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
