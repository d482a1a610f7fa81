/*
 * Pushes a receptacle's alias map from the server to a client. The client stores it on its copy of
 * the block entity and refreshes an open receptacle screen. Entries travel as a count followed by
 * key and value pairs. Decoding into a LinkedHashMap keeps them in the order the sender's map
 * iterated them.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.gui.receptacle.PatternReceptacleScreen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class S2CAliasesSyncPacket {
    public final BlockPos pos;
    public final Map<String, String> aliases;

    public S2CAliasesSyncPacket(BlockPos pos, Map<String, String> aliases) {
        this.pos = pos;
        this.aliases = aliases;
    }

    public S2CAliasesSyncPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        int count = buf.m_130242_();
        // Sized from the sent count. If a key arrived twice, put keeps the later value and the map
        // ends up smaller than count.
        this.aliases = new LinkedHashMap<>(count);
        for (int i = 0; i < count; i++) {
            String key = buf.m_130136_(128);
            String value = buf.m_130136_(64);
            this.aliases.put(key, value);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(aliases.size());
        for (var e : aliases.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130070_(e.getValue());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The task queued by enqueueWork passes the body on to the client instance's own execute
        // method, so it runs as a further scheduled step.
        ctx.get().enqueueWork(() -> Minecraft.m_91087_().m_6937_(() -> {
            // With no client level loaded, the update is dropped and the screen is not refreshed.
            if (Minecraft.m_91087_().f_91073_ == null) return;
            BlockEntity be = Minecraft.m_91087_().f_91073_.m_7702_(pos);
            if (be instanceof PatternReceptacleBlockEntity receptacle) {
                // The decoded map object itself is handed over.
                receptacle.setModAliases(aliases);
            }
            // The screen refresh runs whenever a level exists, even when no receptacle was found
            // at pos.
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternReceptacleScreen screen) {
                screen.forceRefreshCache();
            }
        }));
        ctx.get().setPacketHandled(true);
    }
}
