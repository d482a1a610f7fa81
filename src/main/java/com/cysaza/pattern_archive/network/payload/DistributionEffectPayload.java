/*
 * Defines a message carrying a list of block positions as strike targets, along with a mutable
 * static timestamp that is shared by every instance and every caller in the same JVM.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DistributionEffectPayload(List<BlockPos> strikeTargets) implements CustomPacketPayload {
    /**
     * Static and non-final, so it is not encoded by CODEC; it starts at 0 and holds whatever value
     * was stored last.
     */
    public static long lastCustomStrikeTime = 0;
    public static final Type<DistributionEffectPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "distribution_effect"));

    /**
     * The list goes out as a VarInt count followed by each position; an empty list is valid and
     * decodes to an empty list.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DistributionEffectPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list()), DistributionEffectPayload::strikeTargets,
            DistributionEffectPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
