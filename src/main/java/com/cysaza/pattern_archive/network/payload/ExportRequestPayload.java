/*
 * Defines an export request made of a block position, a save-to-server flag, a custom file name, a
 * public flag and an overwrite flag. One composite codec encodes all five fields in declaration
 * order.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ExportRequestPayload(BlockPos pos, boolean saveToServer, String customFileName, boolean saveAsPublic, boolean forceOverwrite) implements CustomPacketPayload {
    public static final Type<ExportRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "export_request"));

    /**
     * Each boolean takes one byte; customFileName is written even when saveToServer is false, so
     * senders must always supply a string, even an empty one.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ExportRequestPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ExportRequestPayload::pos,
            ByteBufCodecs.BOOL, ExportRequestPayload::saveToServer,
            ByteBufCodecs.STRING_UTF8, ExportRequestPayload::customFileName,
            ByteBufCodecs.BOOL, ExportRequestPayload::saveAsPublic,
            ByteBufCodecs.BOOL, ExportRequestPayload::forceOverwrite,
            ExportRequestPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
