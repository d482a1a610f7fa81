/*
 * Handles a client request for filter statistics on a receptacle's stored patterns and replies
 * with them. After server-thread checks, the scan runs on PatternArchive.IO_POOL and produces four
 * values: per-mod counts, per-route counts, the number passing all filters and the number in the
 * chosen mode. These are sent in an S2CFilterStatsResultPacket. The final hit test uses the same
 * rules as C2SDistributePreviewPacket: a mod match for crafting patterns, and a mod match plus
 * evaluateRouteFilter for processing patterns. The same inputs therefore give the same filtered
 * total as that preview.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SRequestFilterStatsPacket {
    public final BlockPos pos;
    public final int transferMode;
    public final int routeMode;
    public final List<String> selectedModIds;
    public final List<String> routeFilterList;

    public C2SRequestFilterStatsPacket(BlockPos pos, int tm, int rm, List<String> mods, List<String> routes) {
        this.pos = pos; this.transferMode = tm; this.routeMode = rm;
        this.selectedModIds = mods; this.routeFilterList = routes;
    }

    /**
     * Reads in the order encode writes. The strings here are read without the numeric argument the
     * preview packet passes.
     */
    public C2SRequestFilterStatsPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.transferMode = buf.readInt();
        this.routeMode = buf.readInt();
        int modCount = buf.m_130242_();
        this.selectedModIds = new ArrayList<>(); for(int i=0; i<modCount; i++) this.selectedModIds.add(buf.m_130277_());
        int routeCount = buf.m_130242_();
        this.routeFilterList = new ArrayList<>(); for(int i=0; i<routeCount; i++) this.routeFilterList.add(buf.m_130277_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos); buf.writeInt(transferMode); buf.writeInt(routeMode);
        buf.m_130130_(selectedModIds.size()); for(String s : selectedModIds) buf.m_130070_(s);
        buf.m_130130_(routeFilterList.size()); for(String s : routeFilterList) buf.m_130070_(s);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Drops the request when the player's value against a vector built from pos exceeds
            // 64.
            if (player.m_20238_(Vec3.m_82512_(pos)) > 64.0D) return;

            BlockEntity be = player.m_9236_().m_7702_(pos);
            if (!(be instanceof PatternReceptacleBlockEntity receptacle)) return;

            // The scan and the reply send both run on the IO_POOL thread after the server-thread
            // work has returned.
            CompletableFuture.runAsync(() -> {
                // LinkedHashMap keeps keys in first-seen order, so the client gets mods and routes
                // in stored-pattern order.
                Map<String, Integer> modCounts = new LinkedHashMap<>();
                Map<String, Integer> routeCounts = new LinkedHashMap<>();
                int filteredCount = 0;
                int totalCount = 0;

                for (VirtualPattern pattern : receptacle.storedPatterns) {
                    boolean isCrafting = pattern.isCrafting();
                    // totalCount counts every pattern of the chosen mode before any filter, so it
                    // equals the number that pass passMode.
                    if (transferMode == 0 && isCrafting) totalCount++;
                    else if (transferMode == 1 && !isCrafting) totalCount++;

                    boolean passMode = (transferMode == 0 && isCrafting) || (transferMode == 1 && !isCrafting);
                    if (!passMode) continue;

                    // 1. 统计模组数量（无视当前按钮选择状态，收集全量模组！）
                    for (String mid : pattern.getTargetModIds()) modCounts.merge(mid, 1, Integer::sum);

                    // 2. 判断当前模组过滤状态
                    boolean modMatch = false;
                    // With no mods selected, modMatch stays false, so no route is counted and
                    // filteredCount stays 0.
                    if (!selectedModIds.isEmpty()) {
                        for (String mid : pattern.getTargetModIds()) { if (selectedModIds.contains(mid)) { modMatch = true; break; } }
                    }

                    // 3. 统计路由数量（只有通过模组过滤的，且为处理样板的，才统计路由！）
                    if (!isCrafting && modMatch) {
                        // Route counts ignore routeFilterList, so the client sees every route
                        // among mod-matched processing patterns. Null values are skipped, but an
                        // empty string is counted under the key "".
                        if (routeMode == 0 && pattern.getProviderName() != null) routeCounts.merge(pattern.getProviderName(), 1, Integer::sum);
                        else if (routeMode == 1 && pattern.getTargetMachineID() != null) routeCounts.merge(pattern.getTargetMachineID(), 1, Integer::sum);
                    }

                    // 4. 判断是否命中最终过滤
                    if (isCrafting) {
                        if (modMatch) filteredCount++;
                    } else {
                        // For example, in mode 1 with route mode 0 and filter ["A"], a mod-matched
                        // processing pattern with provider "A" counts here, and one with provider
                        // "B" does not.
                        if (modMatch && C2SDistributePreviewPacket.evaluateRouteFilter(pattern, this.routeMode, this.routeFilterList)) filteredCount++;
                    }
                }

                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        new S2CFilterStatsResultPacket(this.pos, modCounts, routeCounts, filteredCount, totalCount));
            }, PatternArchive.IO_POOL);
        });
        ctx.get().setPacketHandled(true);
    }
}
