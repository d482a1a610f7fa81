/*
 * Defines a result message with a block position and ten integer counters, serialized by a
 * hand-written codec instead of composite. The writer emits the position and then each int as four
 * bytes in declaration order. The reader passes reads straight into the constructor and relies on
 * Java evaluating arguments left to right, so both lambdas must list the fields identically.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → Client: distribute preview analysis result. */
public record DistributePreviewResultPayload(
        BlockPos pos,
        int transferMode,
        int totalCrafting,
        int totalProcessing,
        int needBlankCrafting,
        int needBlankProcessing,
        int aeBlankAvailable,
        int shortfall,
        int matchedByName,
        int matchedById,
        int skipped
) implements CustomPacketPayload {
    public static final Type<DistributePreviewResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "distribute_preview_result"));

    /**
     * Every counter takes a fixed four bytes, so the message is always the position's encoding
     * plus 40 bytes, whatever the values.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DistributePreviewResultPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeBlockPos(payload.pos);
                buf.writeInt(payload.transferMode);
                buf.writeInt(payload.totalCrafting);
                buf.writeInt(payload.totalProcessing);
                buf.writeInt(payload.needBlankCrafting);
                buf.writeInt(payload.needBlankProcessing);
                // aeBlankAvailable and shortfall are sent as given; nothing in the codec derives
                // one from the other or checks that they agree.
                buf.writeInt(payload.aeBlankAvailable);
                buf.writeInt(payload.shortfall);
                buf.writeInt(payload.matchedByName);
                buf.writeInt(payload.matchedById);
                // This is the last write, so skipped must also be the last read below; any new
                // field needs a write here and a read at the same position, because the format has
                // no tags and only counts reads.
                buf.writeInt(payload.skipped);
            },
            buf -> new DistributePreviewResultPayload(
                    buf.readBlockPos(),
                    buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readInt(), buf.readInt(), buf.readInt()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
