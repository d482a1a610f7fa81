/*
 * Defines a custom payload carrying one double, the scroll delta, registered with the id
 * scroll_action in the pattern_archive namespace.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ScrollActionPayload(double delta) implements CustomPacketPayload {
    public static final Type<ScrollActionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "scroll_action"));
    /**
     * The delta is written as a full eight-byte double, so fractional or negative values such as
     * 0.5 or -1.0 keep their sign and fraction when decoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScrollActionPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, ScrollActionPayload::delta,
            ScrollActionPayload::new
    );
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
