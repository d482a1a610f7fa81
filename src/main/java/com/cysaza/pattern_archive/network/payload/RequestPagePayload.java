/*
 * Encodes a paging request as a block position, a tab index, a search string, a start offset and a
 * count, in that order, with one composite codec.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 请求某一页索引（分类 + 搜索 + 起始 + 数量）
 */
public record RequestPagePayload(
        BlockPos pos,
        int tabIndex,
        String searchQuery,
        int startIndex,
        int limit
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RequestPagePayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "request_page"));

    /**
     * startIndex and limit are raw ints with no checks here, so a window like start 40, limit 20
     * is sent unchanged. Any bounding against the list size has to happen where the payload is
     * read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestPagePayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RequestPagePayload::pos,
                    ByteBufCodecs.INT,     RequestPagePayload::tabIndex,
                    ByteBufCodecs.STRING_UTF8, RequestPagePayload::searchQuery,
                    ByteBufCodecs.INT,     RequestPagePayload::startIndex,
                    ByteBufCodecs.INT,     RequestPagePayload::limit,
                    RequestPagePayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
