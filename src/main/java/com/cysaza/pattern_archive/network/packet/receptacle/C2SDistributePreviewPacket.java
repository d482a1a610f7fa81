/*
 * Handles a client request to preview distributing a receptacle's stored patterns, and replies
 * with counts without changing anything. The buffer constructor reads fields in the order that
 * encode writes them: position, two ints, then two string lists, each prefixed by its count. On
 * the server thread, handle checks the sender, the block entity and an online grid node. It then
 * walks the receptacle's stored patterns through the mode, mod and route filters and simulates a
 * blank-pattern extraction from grid storage. It sends one S2CDistributePreviewResultPacket back
 * to the sender. evaluateRouteFilter is public static and is also used by
 * C2SRequestFilterStatsPacket.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SDistributePreviewPacket {
    public final BlockPos pos;
    /**
     * Value 0 selects crafting patterns and 1 selects processing patterns. Any other value fails
     * the mode test for every pattern, so all counts in the reply are zero.
     */
    public final int transferMode;
    /**
     * Value 0 routes by provider name and 1 by target machine ID. Any other value makes
     * evaluateRouteFilter return false, so no processing pattern passes.
     */
    public final int routeMode;
    public final List<String> selectedModIds;
    /**
     * Entries are compared with the provider name or machine ID by exact list equality. An empty
     * list rejects every processing pattern.
     */
    public final List<String> routeFilterList;

    public C2SDistributePreviewPacket(BlockPos pos, int transferMode, int routeMode, List<String> selectedModIds, List<String> routeFilterList) {
        this.pos = pos;
        this.transferMode = transferMode;
        this.routeMode = routeMode;
        this.selectedModIds = selectedModIds;
        this.routeFilterList = routeFilterList;
    }

    /**
     * Must read in exactly the order encode writes. Reordering one side alone shifts every later
     * field.
     */
    public C2SDistributePreviewPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.transferMode = buf.readInt();
        this.routeMode = buf.readInt();

        // The count prefix tells the loop how many strings follow. A count of zero leaves an empty
        // list, which makes handle count nothing.
        int modCount = buf.m_130242_();
        this.selectedModIds = new ArrayList<>();
        for (int i = 0; i < modCount; ++i) {
            this.selectedModIds.add(buf.m_130136_(128));
        }

        int routeCount = buf.m_130242_();
        this.routeFilterList = new ArrayList<>();
        for (int i = 0; i < routeCount; ++i) {
            this.routeFilterList.add(buf.m_130136_(256));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.writeInt(this.transferMode);
        buf.writeInt(this.routeMode);

        // A null list would throw here, because size() is called without a check.
        buf.m_130130_(this.selectedModIds.size());
        for (String id : this.selectedModIds) {
            buf.m_130070_(id);
        }

        buf.m_130130_(this.routeFilterList.size());
        for (String s : this.routeFilterList) {
            buf.m_130070_(s);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The scan runs later on the server thread, while setPacketHandled below marks the packet
        // handled right away.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Drops the request when the player's value at the block centre (each coordinate plus
            // 0.5) exceeds 64.
            if (player.m_20275_(this.pos.m_123341_() + 0.5D, this.pos.m_123342_() + 0.5D, this.pos.m_123343_() + 0.5D) > 64.0D) return;

            BlockEntity be = player.m_9236_().m_7702_(this.pos);
            if (!(be instanceof PatternReceptacleBlockEntity receptacle)) return;

            IGridNode node = receptacle.getActionableNode();
            // When the node is missing, offline or has no grid, no reply is sent at all.
            if (node == null || !node.isOnline() || node.getGrid() == null) return;

            // 1. 获取 AE 网络服务
            IStorageService storageService = node.getGrid().getService(IStorageService.class);
            IActionSource source = IActionSource.ofMachine(receptacle);
            AEItemKey blankKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

            // 2. 预演样板迁移
            int totalCrafting = 0;
            int totalProcessing = 0;
            int needBlankCrafting = 0;
            int needBlankProcessing = 0;

            int matchedByName = 0;
            int matchedById = 0;
            int skipped = 0;

            for (VirtualPattern pattern : receptacle.storedPatterns) {
                boolean isCrafting = pattern.isCrafting();
                // A count of 1 or less adds the pattern to the needBlank counter of its kind.
                boolean isVirtual = pattern.getCount() <= 1;
                boolean passMode = (this.transferMode == 0 && isCrafting) || (this.transferMode == 1 && !isCrafting);

                if (!passMode) continue;

                // 模组过滤判定
                boolean modMatch = false;
                if (!this.selectedModIds.isEmpty()) {
                    for (String mid : pattern.getTargetModIds()) {
                        if (this.selectedModIds.contains(mid)) { modMatch = true; break; }
                    }
                } else {
                    continue; // 没选任何模组，算 0
                }

                if (!modMatch) continue;

                // Crafting patterns bypass the route filter and need only a mod match.
                if (isCrafting) {
                    totalCrafting++;
                    if (isVirtual) needBlankCrafting++;
                } else {
                    // 路由过滤规则
                    if (!evaluateRouteFilter(pattern, this.routeMode, this.routeFilterList)) continue;

                    totalProcessing++;
                    if (isVirtual) needBlankProcessing++;

                    // 路由统计
                    String providerName = pattern.getProviderName();
                    // A pattern reaching here already passed evaluateRouteFilter, so its name or
                    // ID is non-null and in the filter list. It is counted as skipped only when
                    // that value is empty, which needs an empty string in routeFilterList.
                    String machineId = pattern.getTargetMachineID();
                    if (this.routeMode == 0) {
                        if (providerName != null && !providerName.isEmpty()) matchedByName++;
                        else skipped++;
                    } else if (this.routeMode == 1) {
                        if (machineId != null && !machineId.isEmpty()) matchedById++;
                        else skipped++;
                    }
                }
            }

            // 3. 模拟提取，查询当前空白样板库存
            int needBlank = (this.transferMode == 0) ? needBlankCrafting : needBlankProcessing;
            // SIMULATE removes nothing. Asking for Integer.MAX_VALUE returns how many blank
            // patterns the grid could give.
            long aeBlankAvailable = storageService.getInventory().extract(blankKey, Integer.MAX_VALUE, Actionable.SIMULATE, source);
            // For example, needBlank 5 with 2 available gives a shortfall of 3, and with 10
            // available it gives max(0, -5) = 0.
            long shortfall = Math.max(0, needBlank - aeBlankAvailable);



            // The long available and shortfall values are narrowed to int for the reply.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new S2CDistributePreviewResultPacket(this.pos, this.transferMode, totalCrafting, totalProcessing,
                            needBlankCrafting, needBlankProcessing, (int) aeBlankAvailable, (int) shortfall,
                            matchedByName, matchedById, skipped));
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Empty filter lists and unknown modes return false. A null name or ID never matches, even if
     * the list contains entries.
     */
    public static boolean evaluateRouteFilter(VirtualPattern pattern, int routeMode, List<String> routeFilterList) {
        if (routeFilterList.isEmpty()) return false;
        if (routeMode == 0) {
            String name = pattern.getProviderName();
            return name != null && routeFilterList.contains(name);
        } else if (routeMode == 1) {
            String id = pattern.getTargetMachineID();
            return id != null && routeFilterList.contains(id);
        }
        return false;
    }
}
