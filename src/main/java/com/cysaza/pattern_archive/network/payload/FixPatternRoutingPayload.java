/*
 * Serializes a pattern-routing correction for a block position as one custom payload. It holds a
 * pattern index, a replacement machine ID, a group list, a recipe ID, input and output tag lists,
 * and a crafting flag. The codec is written by hand, so the writer lambda and the reader lambda
 * must handle the fields in exactly the same order. Any mismatch makes every later field decode as
 * the wrong type or value.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FixPatternRoutingPayload(
        BlockPos pos, int patternIndex,
        String newMachineId, List<String> newGroup, String newRecipeId,
        List<CompoundTag> inputs, List<CompoundTag> outputs, boolean isCrafting
) implements CustomPacketPayload {
    public static final Type<FixPatternRoutingPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "fix_pattern_routing"));

    /**
     * Each list is sent as a varint count followed by its elements, and writeUtf/readUtf use their
     * default cap of 32767 characters per string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FixPatternRoutingPayload> CODEC =
            StreamCodec.of(
                    (buf, msg) -> {
                        buf.writeBlockPos(msg.pos);
                        buf.writeInt(msg.patternIndex);
                        buf.writeUtf(msg.newMachineId);
                        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, msg.newGroup);
                        buf.writeUtf(msg.newRecipeId);
                        ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()).encode(buf, msg.inputs);
                        ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()).encode(buf, msg.outputs);
                        // The flag is written last and read last, matching its place as the final
                        // constructor argument.
                        buf.writeBoolean(msg.isCrafting);
                    },
                    buf -> new FixPatternRoutingPayload(
                            buf.readBlockPos(), buf.readInt(),
                            buf.readUtf(),
                            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf),
                            buf.readUtf(),
                            ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()).decode(buf),
                            ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()).decode(buf),
                            buf.readBoolean()
                    )
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
