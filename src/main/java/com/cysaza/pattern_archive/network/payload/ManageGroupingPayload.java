/*
 * Carries a grouping-management message for a block: an action byte plus a route key, a group
 * name, a new group name and a key string. The composite codec writes these six fields in the
 * listed order and rebuilds the record from them in the same order.
 */
package com.cysaza.pattern_archive.network.payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ManageGroupingPayload(
        BlockPos pos, byte action, String routeKey,
        String groupName, String newGroupName, String aeKeyStr
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<ManageGroupingPayload> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("pattern_archive", "manage_grouping")
            );

    /**
     * Every string field is encoded for every action, each as a varint length plus UTF-8 bytes,
     * with STRING_UTF8 capping it at 32767 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ManageGroupingPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ManageGroupingPayload::pos,
                    ByteBufCodecs.BYTE, ManageGroupingPayload::action,
                    ByteBufCodecs.STRING_UTF8, ManageGroupingPayload::routeKey,
                    ByteBufCodecs.STRING_UTF8, ManageGroupingPayload::groupName,
                    ByteBufCodecs.STRING_UTF8, ManageGroupingPayload::newGroupName,
                    ByteBufCodecs.STRING_UTF8, ManageGroupingPayload::aeKeyStr,
                    ManageGroupingPayload::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
