/*
 * Defines an empty network message: the record has no fields, so only its registered type
 * identifier tells the receiver what arrived.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AddresserQuickTransferPayload() implements CustomPacketPayload {
    public static final Type<AddresserQuickTransferPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "addresser_quick_transfer"));

    /**
     * StreamCodec.unit writes zero bytes, and decoding always returns the single instance built
     * here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AddresserQuickTransferPayload> CODEC =
            StreamCodec.unit(new AddresserQuickTransferPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
