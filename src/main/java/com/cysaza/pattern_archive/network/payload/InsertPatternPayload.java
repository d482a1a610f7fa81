/*
 * Payload that carries only a block position, encoded with the standard BlockPos stream codec
 * under the pattern_archive:insert_pattern type.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 请求向指定位置的方块插入样板。
 */
public record InsertPatternPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<InsertPatternPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "insert_pattern"));
    /**
     * A one-field composite writes just the position, and decoding passes it straight to the
     * record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, InsertPatternPayload> CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, InsertPatternPayload::pos, InsertPatternPayload::new);
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
