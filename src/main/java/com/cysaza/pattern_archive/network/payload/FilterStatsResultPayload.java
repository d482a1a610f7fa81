/*
 * Defines a result message with a block position, per-mod counts, per-route statistics and two
 * totals, using a hand-written codec because the route values are a nested class. The writer sends
 * each map as a VarInt size followed by its entries, and each RouteStat as its count and then its
 * group strings. The reader mirrors that order and rebuilds into LinkedHashMap and LinkedHashSet,
 * so the sender's iteration order survives the trip.
 */
package com.cysaza.pattern_archive.network.payload;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FilterStatsResultPayload(
        BlockPos pos,
        Map<String, Integer> modCounts,
        Map<String, RouteStat> routeCounts,
        int filteredCount,
        int totalCount
) implements CustomPacketPayload {
    public static final Type<FilterStatsResultPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("pattern_archive", "filter_stats_result"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FilterStatsResultPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeBlockPos(payload.pos);
                buf.writeVarInt(payload.modCounts.size());
                // Each mod entry is a UTF string followed by a four-byte int; for example {"a"=3}
                // writes size 1, then "a", then 3.
                payload.modCounts.forEach((k, v) -> { buf.writeUtf(k); buf.writeInt(v); });
                buf.writeVarInt(payload.routeCounts.size());
                payload.routeCounts.forEach((k, stat) -> {
                    buf.writeUtf(k);
                    buf.writeInt(stat.count);
                    // The group size comes before its strings so the reader knows how many to
                    // consume before the next route key.
                    buf.writeVarInt(stat.group.size());
                    for (String s : stat.group) buf.writeUtf(s);
                });
                // The two totals come after both maps, so the reader can only reach them once
                // every map entry has been consumed.
                buf.writeInt(payload.filteredCount);
                buf.writeInt(payload.totalCount);
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                Map<String, Integer> m = new LinkedHashMap<>();
                int ms = buf.readVarInt();
                // Keys are read in sending order into a fresh map; since the source was a Map, no
                // key repeats.
                for (int i = 0; i < ms; i++) m.put(buf.readUtf(), buf.readInt());
                Map<String, RouteStat> r = new LinkedHashMap<>();
                int rs = buf.readVarInt();
                for (int i = 0; i < rs; i++) {
                    String k = buf.readUtf();
                    int c = buf.readInt();
                    int gs = buf.readVarInt();
                    Set<String> g = new LinkedHashSet<>();
                    for (int j = 0; j < gs; j++) g.add(buf.readUtf());
                    // Each entry gets a new RouteStat, so the decoded side owns its own mutable
                    // count and set.
                    r.put(k, new RouteStat(c, g));
                }
                // filteredCount is read before totalCount to match the write order; left-to-right
                // argument evaluation is what makes this inline reading correct.
                return new FilterStatsResultPayload(pos, m, r, buf.readInt(), buf.readInt());
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * count can be changed after construction; group is a final reference but its set contents can
     * still change, and the constructor stores the given set without copying it.
     */
    public static class RouteStat {
        public int count;
        public final Set<String> group;
        public RouteStat(int count, Set<String> group) { this.count = count; this.group = group; }
    }
}
