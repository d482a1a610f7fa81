/*
 * Defines a custom network payload that carries a single block position, registered with the id
 * scan_mod_ids in the pattern_archive namespace.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ScanModIdsPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<ScanModIdsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "scan_mod_ids"));
    /**
     * The codec encodes only the position, which BlockPos.STREAM_CODEC packs into one long, and
     * decoding rebuilds the record through its constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScanModIdsPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ScanModIdsPayload::pos,
            ScanModIdsPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
