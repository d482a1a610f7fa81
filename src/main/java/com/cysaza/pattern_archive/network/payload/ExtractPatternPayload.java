/*
 * Defines a message with a block position, a pattern index and a quickMove flag, sent as position,
 * four-byte int and one boolean byte.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client -> Server: extract a pattern (click or shift-click) */
public record ExtractPatternPayload(BlockPos pos, int patternIndex, boolean quickMove) implements CustomPacketPayload {
    public static final Type<ExtractPatternPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "extract_pattern"));

    /**
     * The index is not clamped here, so a handler must check it against the current pattern count,
     * which may change between sending and handling.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExtractPatternPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ExtractPatternPayload::pos,
            ByteBufCodecs.INT, ExtractPatternPayload::patternIndex,
            ByteBufCodecs.BOOL, ExtractPatternPayload::quickMove,
            ExtractPatternPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
