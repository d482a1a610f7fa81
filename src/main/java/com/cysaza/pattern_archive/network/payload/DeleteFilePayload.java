/*
 * Defines a network message naming one file by a single string, the only value the codec sends.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeleteFilePayload(String fileName) implements CustomPacketPayload {
    public static final Type<DeleteFilePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "delete_file"));

    /**
     * The name passes through exactly as given, an empty string included; whatever it refers to
     * and whether it is acceptable is left to the handler.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DeleteFilePayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, DeleteFilePayload::fileName,
            DeleteFilePayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
