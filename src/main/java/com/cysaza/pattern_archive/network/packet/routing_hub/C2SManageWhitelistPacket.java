/*
 * Lets a client view or edit the owner-controlled name whitelist of the routing hub at a position.
 * After the authorization wrapper supplies the hub, a non-owner is turned away from any edit with
 * a red message and gets no sync. A valid edit changes the whitelist and flags the hub as changed.
 * Every request that passes the owner check ends with a sync packet sent only to the sender.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;

import java.util.ArrayList;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SManageWhitelistPacket {
    public final BlockPos pos; public final byte action; public final String targetName; 

    public C2SManageWhitelistPacket(BlockPos pos, byte action, String targetName) { this.pos = pos; this.action = action; this.targetName = targetName; }
    public C2SManageWhitelistPacket(FriendlyByteBuf buffer) { this.pos = buffer.m_130135_(); this.action = buffer.readByte(); this.targetName = buffer.m_130277_(); }
    public void encode(FriendlyByteBuf buffer) {
        // A null name is written as an empty string, so the server reads an empty name and the
        // isEmpty checks below skip it.
        buffer.m_130064_(pos); buffer.writeByte(action); buffer.m_130070_(targetName == null ? "" : targetName);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) { 
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, pos, (player, receptacle) -> {
            // action: 0 = 仅请求同步, 1 = 添加, 2 = 移除（后两者需要所有者权限）
            if (action != 0 && !receptacle.isOwner(player)) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.whitelist.not_owner").m_130940_(ChatFormatting.RED));
                return;
            }

            if (action == 1 && targetName != null && !targetName.isEmpty()) {
                // Added names are trimmed first. An empty name changes nothing but still leads to
                // the sync reply below.
                receptacle.whitelist.add(targetName.trim()); 
                receptacle.m_6596_(); 
            } else if (action == 2 && targetName != null && !targetName.isEmpty()) {
                receptacle.whitelist.remove(targetName); 
                receptacle.m_6596_(); 
            }
            
            // The whitelist is copied into a new list, so the reply carries a snapshot of the
            // names along with the owner name.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CWhitelistSyncPacket(this.pos, receptacle.ownerName, new ArrayList<>(receptacle.whitelist))); 
        });
    }
}
