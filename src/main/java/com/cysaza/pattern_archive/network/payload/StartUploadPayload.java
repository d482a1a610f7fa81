/*
 * Defines the payload that opens a chunked upload, naming a session id, the number of chunks that
 * follow, a target position, a crafting-only flag, a save file name and a public flag.
 * ClientUploadHelper sends it before the FileChunkPayload messages that share its session id. A
 * pattern upload passes an empty name and false for the flag, and a cloud save passes
 * BlockPos.ZERO with a real name and flag.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StartUploadPayload(
        UUID sessionId,
        int totalChunks,
        BlockPos targetPos,
        boolean onlyCrafting,
        String saveFileName,
        boolean saveAsPublic
) implements CustomPacketPayload {
    public static final Type<StartUploadPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "start_upload"));

    /**
     * Fields are encoded in declaration order, with the UUID written as two longs by UUIDUtil's
     * stream codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StartUploadPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, StartUploadPayload::sessionId,
            ByteBufCodecs.INT, StartUploadPayload::totalChunks,
            BlockPos.STREAM_CODEC, StartUploadPayload::targetPos,
            ByteBufCodecs.BOOL, StartUploadPayload::onlyCrafting,
            ByteBufCodecs.STRING_UTF8, StartUploadPayload::saveFileName,
            ByteBufCodecs.BOOL, StartUploadPayload::saveAsPublic,
            StartUploadPayload::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
