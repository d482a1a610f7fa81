/*
 * Asks the server to bulk-delete patterns from the routing hub at a position. Three independent
 * flags select crafting patterns, processing patterns and patterns with an invalid route. The
 * flags are encoded and decoded in that order, and the request only runs once the authorization
 * wrapper has supplied the hub.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.network.NetworkEvent;

public class C2SMassDeletePatternsPacket {
    public final BlockPos pos; 
    public final boolean delCrafting; 
    public final boolean delProcessing; 
    public final boolean delInvalidRoute;
    
    public C2SMassDeletePatternsPacket(BlockPos pos, boolean delCrafting, boolean delProcessing, boolean delInvalidRoute) { 
        this.pos = pos; 
        this.delCrafting = delCrafting; 
        this.delProcessing = delProcessing; 
        this.delInvalidRoute = delInvalidRoute; 
    }
    
    public C2SMassDeletePatternsPacket(FriendlyByteBuf buffer) { 
        this.pos = buffer.m_130135_(); 
        this.delCrafting = buffer.readBoolean(); 
        this.delProcessing = buffer.readBoolean(); 
        this.delInvalidRoute = buffer.readBoolean(); 
    }
    
    public void encode(FriendlyByteBuf buffer) { 
        buffer.m_130064_(pos); 
        buffer.writeBoolean(delCrafting); 
        buffer.writeBoolean(delProcessing); 
        buffer.writeBoolean(delInvalidRoute); 
    }
    
    public void handle(Supplier<NetworkEvent.Context> ctx) { 
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, pos, (player, receptacle) -> { 
            // The group manager applies the three flags and returns the number it removed. That
            // number is shown in the green message below, and the player gets the message and the
            // sound even when the number is zero.
            int deletedCount = receptacle.getGroupManager().massDeletePatterns(delCrafting, delProcessing, delInvalidRoute); 
            player.m_213846_(Component.m_237110_("message.pattern_archive.mass_delete.success", deletedCount).m_130940_(ChatFormatting.GREEN)); 
            // The sound plays to the player in the players category at volume 1 and pitch 1.
            player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1.0F, 1.0F); 
        });
    }
}
