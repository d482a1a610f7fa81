/*
 * Carries filter statistics for one block position to the client, as two string-to-int count maps
 * plus a filtered count and a total count. encode writes the position, then each map as a size
 * followed by key/value pairs, then the two ints. The buffer constructor reads them back in that
 * exact order, so the two must change together. handle passes the values to receiveFilterStats on
 * an open PatternReceptacleScreen.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.gui.receptacle.PatternReceptacleScreen;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CFilterStatsResultPacket {
    public final BlockPos pos;
    public final Map<String, Integer> modCounts;
    public final Map<String, Integer> routeCounts;
    public final int filteredCount;
    public final int totalCount;

    public S2CFilterStatsResultPacket(BlockPos pos, Map<String, Integer> modCounts, Map<String, Integer> routeCounts, int filteredCount, int totalCount) {
        this.pos = pos;
        this.modCounts = modCounts;
        this.routeCounts = routeCounts;
        this.filteredCount = filteredCount;
        this.totalCount = totalCount;
    }

    public S2CFilterStatsResultPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        int ms = buf.m_130242_();
        this.modCounts = new LinkedHashMap<>();
        // A size of zero leaves the map empty. LinkedHashMap keeps entries in the order the sender
        // iterated them, so the screen sees the sender's ordering.
        for (int i = 0; i < ms; i++) modCounts.put(buf.m_130277_(), buf.readInt());

        int rs = buf.m_130242_();
        this.routeCounts = new LinkedHashMap<>();
        for (int i = 0; i < rs; i++) routeCounts.put(buf.m_130277_(), buf.readInt());

        this.filteredCount = buf.readInt();
        this.totalCount = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos); buf.m_130130_(modCounts.size());
        modCounts.forEach((k, v) -> { buf.m_130070_(k); buf.writeInt(v); });
        buf.m_130130_(routeCounts.size());
        routeCounts.forEach((k, v) -> { buf.m_130070_(k); buf.writeInt(v); });
        buf.writeInt(filteredCount); buf.writeInt(totalCount);
    }

    /**
     * The screen is looked up inside the deferred task, so the check uses whatever screen is open
     * when that task runs; with any other screen the counts are dropped. The packet is marked
     * handled right after queuing, before the task has run.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> Minecraft.m_91087_().m_6937_(() -> {
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternReceptacleScreen screen) screen.receiveFilterStats(modCounts, routeCounts, filteredCount, totalCount);
        }));
        ctx.get().setPacketHandled(true);
    }
}
