/*
 * Empty signal payload: only its type ID is sent, with no body bytes.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RemoteOpenGuiPayload() implements CustomPacketPayload {
    public static final Type<RemoteOpenGuiPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "remote_open_gui"));
    /**
     * unit writes no bytes and decodes to this shared instance; every field-less record instance
     * equals it, so encoding any instance passes unit's equality check.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemoteOpenGuiPayload> CODEC = StreamCodec.unit(new RemoteOpenGuiPayload());
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
