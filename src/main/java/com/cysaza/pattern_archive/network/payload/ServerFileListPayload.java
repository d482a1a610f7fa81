/*
 * Defines a payload that sends a list of file entries together with a mode string, registered as
 * server_file_list. Each entry is a nested CloudFile record holding a name, two pattern counts and
 * a public flag. The outer codec first writes a length prefix and each entry through the entry
 * codec, then writes the mode string.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ServerFileListPayload(List<CloudFile> files, String serverMode) implements CustomPacketPayload {
    public static final Type<ServerFileListPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "server_file_list"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerFileListPayload> CODEC = StreamCodec.composite(
            CloudFile.CODEC.apply(ByteBufCodecs.list()), ServerFileListPayload::files,
            ByteBufCodecs.STRING_UTF8, ServerFileListPayload::serverMode,
            ServerFileListPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * The order of the codec's fields (name, total count, crafting count, public flag) is the byte
     * order on the wire, so reordering those lines changes the format and both ends must use the
     * same version.
     */
    public record CloudFile(String fileName, int totalPatterns, int craftingPatterns, boolean isPublic) {
        public static final StreamCodec<RegistryFriendlyByteBuf, CloudFile> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CloudFile::fileName,
                ByteBufCodecs.INT, CloudFile::totalPatterns,
                ByteBufCodecs.INT, CloudFile::craftingPatterns,
                ByteBufCodecs.BOOL, CloudFile::isPublic,
                CloudFile::new
        );
    }
}
