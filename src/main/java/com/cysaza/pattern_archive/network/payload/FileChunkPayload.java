/*
 * Carries a UUID, an int index and a byte array, which lets larger data be split over several
 * messages that share one UUID and are ordered by index.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FileChunkPayload(UUID sessionId, int chunkIndex, byte[] data) implements CustomPacketPayload {
    public static final Type<FileChunkPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "file_chunk"));

    /**
     * byteArray(30 * 1024) caps each chunk at 30720 bytes and the codec rejects a longer array, so
     * senders must split data into pieces no larger than that.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FileChunkPayload> CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, FileChunkPayload::sessionId,
            ByteBufCodecs.INT, FileChunkPayload::chunkIndex,
            ByteBufCodecs.byteArray(30 * 1024), FileChunkPayload::data,
            FileChunkPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
