/*
 * Body-less payload identified only by the pattern_archive:request_file_list type, so receiving it
 * is the whole message.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestFileListPayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestFileListPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("pattern_archive", "request_file_list"));

    /**
     * No bytes are written, and decoding hands back the single instance built here. Encoding works
     * for any instance because all component-free records of this type are equal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestFileListPayload> CODEC =
            StreamCodec.unit(new RequestFileListPayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
