/*
 * Tells the client that something at a block position changed, carrying only that position. When a
 * PatternReceptacleScreen is open, handle calls its forceRefreshCache; otherwise the notice has no
 * effect.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.gui.receptacle.PatternReceptacleScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CReceptacleUpdateNotifyPacket {
    public final BlockPos pos;

    public S2CReceptacleUpdateNotifyPacket(BlockPos pos) { this.pos = pos; }

    public S2CReceptacleUpdateNotifyPacket(FriendlyByteBuf buf) { this.pos = buf.m_130135_(); }

    public void encode(FriendlyByteBuf buf) { buf.m_130064_(pos); }

    /**
     * The screen check runs inside the deferred task, so the screen open at that moment decides
     * the outcome.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternReceptacleScreen screen) screen.forceRefreshCache();
        }));
        ctx.get().setPacketHandled(true);
    }
}
