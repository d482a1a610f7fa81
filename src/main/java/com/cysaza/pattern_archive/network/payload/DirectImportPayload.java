/*
 * Defines a message with a block position, a target file name and an onlyCrafting flag, encoded in
 * that order as position, UTF-8 string and one boolean byte.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DirectImportPayload(BlockPos pos, String targetFileName, boolean onlyCrafting) implements CustomPacketPayload {
    public static final Type<DirectImportPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "direct_import"));

    /**
     * A new field needs a codec/getter pair added here in constructor order; the composite
     * overloads have a fixed number of pairs, so the field count is bounded by what StreamCodec
     * provides.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DirectImportPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, DirectImportPayload::pos,
            ByteBufCodecs.STRING_UTF8, DirectImportPayload::targetFileName,
            ByteBufCodecs.BOOL, DirectImportPayload::onlyCrafting,
            DirectImportPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
