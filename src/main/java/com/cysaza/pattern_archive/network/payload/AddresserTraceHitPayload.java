/*
 * Defines a network message that carries one string, matchedRouteKey, registered under the
 * pattern_archive:addresser_trace_hit identifier.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AddresserTraceHitPayload(String matchedRouteKey) implements CustomPacketPayload {
    public static final Type<AddresserTraceHitPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "addresser_trace_hit"));

    /**
     * The composite codec writes the key as a length-prefixed UTF-8 string and rebuilds the record
     * through its canonical constructor; with one field there is no ordering to keep in step.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AddresserTraceHitPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8,
                    AddresserTraceHitPayload::matchedRouteKey,

                    AddresserTraceHitPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
