/*
 * Carries filter statistics for one block position from server to client: a count per mod, a count
 * plus a set of group strings per route, and a filtered and a total count. The sender builds it
 * from values with the field constructor and calls encode. The receiver rebuilds it with the
 * buffer constructor, which must read the same fields in the same order. Then handle passes it to
 * ClientPacketHandler on the main thread.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C Filter stats result containing filtered/total counts plus per-mod and per-route statistics */
public class S2CFilterStatsResultPacket {
    public final BlockPos pos;
    public final Map<String, Integer> modCounts;
    /**
     * Each route key maps to a RouteStat; the maps are kept as given, not copied, so changes made
     * before encode reach the wire.
     */
    public final Map<String, RouteStat> routeCounts;
    public final int filteredCount;
    public final int totalCount;

    public S2CFilterStatsResultPacket(BlockPos pos,
                                      Map<String, Integer> modCounts,
                                      Map<String, RouteStat> routeCounts,
                                      int filteredCount,
                                      int totalCount) {
        this.pos = pos;
        this.modCounts = modCounts;
        this.routeCounts = routeCounts;
        this.filteredCount = filteredCount;
        this.totalCount = totalCount;
    }

    /**
     * count is not final and may be changed after construction, while the group set reference is
     * fixed but its contents are not.
     */
    public static class RouteStat {
        public int count;
        public final Set<String> group;

        public RouteStat(int count, Set<String> group) {
            this.count = count;
            this.group = group;
        }
    }

    public S2CFilterStatsResultPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        int ms = buf.m_130242_();
        this.modCounts = new LinkedHashMap<>();
        for (int i = 0; i < ms; i++) {
            // Java evaluates arguments left to right, so the key string is read before its int
            // count, matching the order encode writes them.
            modCounts.put(buf.m_130277_(), buf.readInt());
        }
        int rs = buf.m_130242_();
        this.routeCounts = new LinkedHashMap<>();
        for (int i = 0; i < rs; i++) {
            String key = buf.m_130277_();
            int count = buf.readInt();
            int groupSize = buf.m_130242_();
            // LinkedHashSet keeps group entries in the order they were written, as LinkedHashMap
            // does for both maps.
            Set<String> group = new LinkedHashSet<>(groupSize);
            for (int g = 0; g < groupSize; g++) {
                group.add(buf.m_130277_());
            }
            routeCounts.put(key, new RouteStat(count, group));
        }
        // These two ints come last on the wire, after both maps; reading them any earlier would
        // misread the map data.
        this.filteredCount = buf.readInt();
        this.totalCount = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(modCounts.size());
        modCounts.forEach((k, v) -> {
            buf.m_130070_(k);
            buf.writeInt(v);
        });
        buf.m_130130_(routeCounts.size());
        routeCounts.forEach((k, stat) -> {
            buf.m_130070_(k);
            buf.writeInt(stat.count);
            buf.m_130130_(stat.group.size());
            for (String s : stat.group) {
                buf.m_130070_(s);
            }
        });
        buf.writeInt(filteredCount);
        buf.writeInt(totalCount);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                    ClientPacketHandler.handleFilterStatsResult(this));
        });
        ctx.get().setPacketHandled(true);
    }
}
