/*
 * Carries a block position and a pattern index as one small message; the index is a plain
 * four-byte int, so negative or out-of-range values arrive unchanged and must be bounded by
 * whoever handles the message.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client -> Server: destroy a single pattern by index. */
public record DestroyPatternPayload(BlockPos pos, int patternIndex) implements CustomPacketPayload {
    public static final Type<DestroyPatternPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "destroy_pattern"));

    /**
     * Pair order, position then index, must match the constructor parameter order, because
     * composite decoding passes the decoded values positionally.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DestroyPatternPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, DestroyPatternPayload::pos,
            ByteBufCodecs.INT, DestroyPatternPayload::patternIndex,
            DestroyPatternPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
