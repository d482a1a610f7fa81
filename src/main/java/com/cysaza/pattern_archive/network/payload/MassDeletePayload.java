/*
 * Encodes a bulk-deletion message for a block position with three independent flags selecting
 * crafting, processing and invalid entries.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MassDeletePayload(
        BlockPos pos,
        boolean delCrafting,
        boolean delProcessing,
        boolean delInvalid
) implements CustomPacketPayload {
    public static final Type<MassDeletePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "mass_delete"));

    /**
     * Each flag takes one byte on the wire. Because all three are booleans, swapping two getter
     * lines here still compiles but silently swaps their meanings after decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MassDeletePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MassDeletePayload::pos,
            ByteBufCodecs.BOOL, MassDeletePayload::delCrafting,
            ByteBufCodecs.BOOL, MassDeletePayload::delProcessing,
            ByteBufCodecs.BOOL, MassDeletePayload::delInvalid,
            MassDeletePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
