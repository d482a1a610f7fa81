/*
 * Packs a whitelist-management message for a block position: one action byte and one target name
 * string, encoded in that order by a composite codec under the pattern_archive:manage_whitelist
 * type.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * 管理白名单，具体操作由 action 字节决定。
 */
public record ManageWhitelistPayload(
        BlockPos pos,
        byte action,
        String targetName  // player name for whitelist management
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ManageWhitelistPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("pattern_archive", "manage_whitelist")
            );

    /**
     * The action travels as exactly one byte, and the name as a varint length plus UTF-8 data
     * capped by STRING_UTF8 at 32767 characters; decoding reads them back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ManageWhitelistPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ManageWhitelistPayload::pos,
                    ByteBufCodecs.BYTE, ManageWhitelistPayload::action,
                    ByteBufCodecs.STRING_UTF8, ManageWhitelistPayload::targetName,
                    ManageWhitelistPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
