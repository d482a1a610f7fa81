/*
 * Defines a payload with one block position, machinePos, registered as trace_machine.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TraceMachinePayload(BlockPos machinePos) implements CustomPacketPayload {
    public static final Type<TraceMachinePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "trace_machine"));
    /**
     * The position is encoded as one packed long, and decoding passes it straight to the record
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TraceMachinePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TraceMachinePayload::machinePos,
            TraceMachinePayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
