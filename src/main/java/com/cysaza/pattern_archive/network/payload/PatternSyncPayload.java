/*
 * Describes one transfer session: a UUID session ID, an int chunk total, a file name, an int count
 * and two flags for cloud upload and public visibility, all handled by one composite codec.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PatternSyncPayload(
        UUID sessionId,
        int totalChunks,
        String fileName,
        int count,
        boolean isCloudUpload,
        boolean isPublic
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<PatternSyncPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "pattern_sync"));

    /**
     * The UUID is sent as two longs (16 bytes), each int as four fixed bytes and each flag as one
     * byte; the receiver decodes the fields in this same order to rebuild the record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternSyncPayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, PatternSyncPayload::sessionId,
                    ByteBufCodecs.INT, PatternSyncPayload::totalChunks,
                    ByteBufCodecs.STRING_UTF8, PatternSyncPayload::fileName,
                    ByteBufCodecs.INT, PatternSyncPayload::count,
                    ByteBufCodecs.BOOL, PatternSyncPayload::isCloudUpload,
                    ByteBufCodecs.BOOL, PatternSyncPayload::isPublic,
                    PatternSyncPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
}
