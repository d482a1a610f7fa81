/*
 * Carries one grouping edit for the routing hub at a position from client to server. An action
 * byte, route key, group name, new group name and key string are written and read in the same
 * order. On the server the authorization wrapper supplies the hub, and the handler forwards every
 * field plus the sender's id to the hub's group manager.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class C2SManageGroupingPacket {
    public final BlockPos pos;
    public final byte action;
    public final String routeKey;
    public final String groupName;
    public final String newGroupName;
    public final String aeKeyStr;

    public C2SManageGroupingPacket(BlockPos pos, byte action, String routeKey, String groupName, String newGroupName, String aeKeyStr) {
        this.pos = pos;
        this.action = action;
        this.routeKey = routeKey;
        // Null group names and key strings become empty strings so encode can always write them;
        // routeKey is stored exactly as given.
        this.groupName = groupName == null ? "" : groupName;
        this.newGroupName = newGroupName == null ? "" : newGroupName;
        this.aeKeyStr = aeKeyStr == null ? "" : aeKeyStr;
    }

    public C2SManageGroupingPacket(FriendlyByteBuf buffer) {
        this.pos = buffer.m_130135_();
        this.action = buffer.readByte();
        // Each string is read with a length cap, 128 characters for the names and 4096 for the key
        // string, in the order encode writes them.
        this.routeKey = buffer.m_130136_(128);
        this.groupName = buffer.m_130136_(128);
        this.newGroupName = buffer.m_130136_(128);
        this.aeKeyStr = buffer.m_130136_(4096);
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130064_(this.pos);
        buffer.writeByte(this.action);
        buffer.m_130070_(this.routeKey);
        buffer.m_130070_(this.groupName);
        buffer.m_130070_(this.newGroupName);
        buffer.m_130070_(this.aeKeyStr);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, this.pos, (player, receptacle) -> {
            receptacle.getGroupManager().handleGroupingAction(
                this.action, this.routeKey, this.groupName, this.newGroupName, this.aeKeyStr, player.m_20148_()
            );
        });
    }
}
