/*
 * Defines a message carrying a single file name string, registered as
 * pattern_archive:file_exists_prompt.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FileExistsPromptPayload(String fileName) implements CustomPacketPayload {
    public static final Type<FileExistsPromptPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "file_exists_prompt"));

    /**
     * The layout is the same as DeleteFilePayload, one length-prefixed UTF-8 string, so only the
     * type identifier tells the receiver which of the two it got.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FileExistsPromptPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, FileExistsPromptPayload::fileName,
            FileExistsPromptPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
