/*
 * Computes filter statistics for the routing hub's pattern screen. The handler checks for a
 * sender, a loaded position, a routing hub at that position and access for the player, then scans
 * the stored patterns on the IO pool. Patterns of the requested kind are tallied by mod id and,
 * for processing patterns, by route name or machine category. They are also counted against the
 * mod and route filters. The totals go back only to the requesting player.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SRequestFilterStatsPacket {
    public final BlockPos pos;
    public final int transferMode, routeMode;
    public final List<String> selectedModIds, routeFilterList;

    public C2SRequestFilterStatsPacket(BlockPos pos, int transferMode, int routeMode, List<String> selectedModIds, List<String> routeFilterList) {
        this.pos = pos; this.transferMode = transferMode; this.routeMode = routeMode;
        this.selectedModIds = selectedModIds; this.routeFilterList = routeFilterList;
    }
    public C2SRequestFilterStatsPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_(); this.transferMode = buf.readInt(); this.routeMode = buf.readInt();
        // The initial list capacity is capped by the bytes left in the buffer, so a large declared
        // count does not reserve a huge list up front. Each string is then read after its count
        // prefix, mirroring encode.
        int mLen = buf.m_130242_(); this.selectedModIds = new ArrayList<>(Math.min(mLen, buf.readableBytes()));
        for(int i=0; i<mLen; i++) this.selectedModIds.add(buf.m_130277_());
        int rLen = buf.m_130242_(); this.routeFilterList = new ArrayList<>(Math.min(rLen, buf.readableBytes()));
        for(int i=0; i<rLen; i++) this.routeFilterList.add(buf.m_130277_());
    }
    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos); buf.writeInt(transferMode); buf.writeInt(routeMode);
        buf.m_130130_(selectedModIds.size()); for(String s : selectedModIds) buf.m_130070_(s);
        buf.m_130130_(routeFilterList.size()); for(String s : routeFilterList) buf.m_130070_(s);
    }
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // This handler does its own checks inside the enqueued work. A missing sender, an
            // unloaded position or a block that is not a hub ends it with no reply.
            ServerPlayer player = ctx.get().getSender(); if (player == null) return;
            Level level = player.m_9236_(); if (!level.m_46749_(pos)) return;
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                // Players without access receive no statistics at all.
                if (!receptacle.hasAccess(player)) return;
                // The scan runs on the IO pool rather than in the enqueued work, and the reply is
                // passed back to the player's executor at the end.
                CompletableFuture.runAsync(() -> {
                    Map<String, Integer> modCounts = new LinkedHashMap<>();
                    Map<String, S2CFilterStatsResultPacket.RouteStat> routeCounts = new LinkedHashMap<>();
                    int totalFiltered = 0; int grandTotal = 0;
                    
                    Set<String> fastSelectedMods = new HashSet<>(selectedModIds);
                    Set<String> fastRouteFilters = new HashSet<>(routeFilterList);
                    // This map holds the sender's active group for each route key. When the player
                    // has none it is empty, and every processing pattern then fails the allowed
                    // check.
                    Map<String, String> myPrefs = receptacle.getGroupManager().playerActiveGroups.getOrDefault(player.m_20148_(), Collections.emptyMap());

                    for (VirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                        // transferMode: 0 = 合成样板, 1 = 处理样板
                        boolean isCrafting = vp.isCrafting();
                        boolean passMode = (transferMode == 0 && isCrafting) || (transferMode == 1 && !isCrafting);
                        if (!passMode) continue;
                        
                        // 处理样板只有在玩家当前启用的分组中才算通过
                        boolean allowed = true;
                        // A processing pattern is allowed when any of its provider, multiblock or
                        // machine route keys maps to an active group of this player whose key set
                        // contains the pattern's key string. For example, machine key M with
                        // active group G passes only if patternGroups[M][G] holds it. Crafting
                        // patterns stay allowed.
                        if (!isCrafting) {
                            allowed = false;
                            for (String rk : new String[]{vp.getRouteKeyProvider(), vp.getRouteKeyMultiblock(), vp.getRouteKeyMachine()}) {
                                if (rk != null && !rk.isEmpty()) {
                                    String targetGroup = myPrefs.get(rk);
                                    if (targetGroup != null && receptacle.getGroupManager().patternGroups.containsKey(rk)) {
                                        Set<String> validKeys = receptacle.getGroupManager().patternGroups.get(rk).get(targetGroup);
                                        if (validKeys != null && validKeys.contains(vp.getAEKeyString())) { allowed = true; break; }
                                    }
                                }
                            }
                        }

                        // grandTotal and the mod tallies count every pattern of the chosen kind,
                        // before the allowed, mod and route filters apply.
                        grandTotal++;
                        for (String mid : vp.getTargetModIds()) modCounts.merge(mid, 1, Integer::sum);

                        // An empty mod selection matches everything; otherwise one shared mod id
                        // is enough.
                        boolean modMatch = fastSelectedMods.isEmpty();
                        if (!modMatch) { for (String mid : vp.getTargetModIds()) { if (fastSelectedMods.contains(mid)) { modMatch = true; break; } } }

                        CompoundTag rawPayload = vp.getPayloadForSync();

                        // routeMode: 0 = 供应器名称, 2 = 多方块名称, 1 = 机器类别
                        if (!isCrafting && modMatch) {
                            // Route tallies are gathered only for processing patterns that pass
                            // the mod filter. They ignore the route filter and the allowed check.
                            if (routeMode == 0 || routeMode == 2) {
                                String targetName = (routeMode == 0) ? vp.getProviderName() : vp.getMultiblockName();
                                if (targetName != null && !targetName.isEmpty()) {
                                    // Blank provider or multiblock names are not tallied.
                                    routeCounts.computeIfAbsent(targetName, k -> new S2CFilterStatsResultPacket.RouteStat(0, new LinkedHashSet<>())).count++;
                                }
                            } else if (routeMode == 1) {
                                // When the payload has a _CompatibleCategories list, each category
                                // entry adds one to the stat for its primaryId and merges its
                                // groupList into that stat's group set. One pattern can therefore
                                // count toward several categories.
                                if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                                    ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                                    for (int i = 0; i < cats.size(); i++) {
                                        CompoundTag cat = cats.m_128728_(i);
                                        String catPrimary = cat.m_128461_("primaryId");
                                        S2CFilterStatsResultPacket.RouteStat stat = routeCounts.computeIfAbsent(catPrimary, k -> new S2CFilterStatsResultPacket.RouteStat(0, new LinkedHashSet<>()));
                                        stat.count++;
                                        ListTag gList = cat.m_128437_("groupList", 8);
                                        for (int j = 0; j < gList.size(); j++) stat.group.add(gList.m_128778_(j));
                                    }
                                } else {
                                    // Without that list, the pattern's own machine id and machine
                                    // groups are used, and blank ids are skipped.
                                    String mId = vp.getTargetMachineID();
                                    if (mId != null && !mId.isEmpty()) {
                                        S2CFilterStatsResultPacket.RouteStat stat = routeCounts.computeIfAbsent(mId, k -> new S2CFilterStatsResultPacket.RouteStat(0, new LinkedHashSet<>()));
                                        stat.count++;
                                        stat.group.addAll(vp.getTargetMachineGroup());
                                    }
                                }
                            }
                        }

                        // Crafting patterns need only the mod filter to count as filtered; route
                        // filters and groups do not apply to them.
                        if (isCrafting) { 
                            if (modMatch) totalFiltered++; 
                            continue; 
                        }
                        
                        // An empty route filter matches everything. Otherwise, modes 0 and 2 need
                        // the provider or multiblock name itself in the filter, while mode 1 needs
                        // any group id, from the categories or the machine groups, to be in the
                        // filter.
                        boolean routeMatch = fastRouteFilters.isEmpty();
                        if (!routeMatch) {
                            if (routeMode == 0 || routeMode == 2) {
                                String targetName = (routeMode == 0) ? vp.getProviderName() : vp.getMultiblockName();
                                routeMatch = fastRouteFilters.contains(targetName);
                            } else if (routeMode == 1) {
                                if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                                    ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                                    for (int i = 0; i < cats.size(); i++) {
                                        ListTag gList = cats.m_128728_(i).m_128437_("groupList", 8);
                                        for (int j = 0; j < gList.size(); j++) { if (fastRouteFilters.contains(gList.m_128778_(j))) { routeMatch = true; break; } }
                                        if (routeMatch) break;
                                    }
                                } else { 
                                    for (String gid : vp.getTargetMachineGroup()) { if (fastRouteFilters.contains(gid)) { routeMatch = true; break; } } 
                                }
                            }
                        }
                        // Example: a processing pattern from a selected mod whose provider name is
                        // in the filter, but whose key is not in the player's active group, adds
                        // to grandTotal and the tallies but not to totalFiltered.
                        if (modMatch && routeMatch && allowed) totalFiltered++;
                    }
                    
                    // The lambda below cannot capture the mutated counters, so final copies are
                    // taken here.
                    int finalFilteredCount = totalFiltered;
                    int finalGrandTotal = grandTotal;
                    
                    // The send is handed to the executor in player.f_8924_, so it does not leave
                    // from the pool thread.
                    player.f_8924_.execute(() -> {
                        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), 
                            new S2CFilterStatsResultPacket(pos, modCounts, routeCounts, finalFilteredCount, finalGrandTotal));
                    });
                }, PatternArchive.IO_POOL);
            }
        }); ctx.get().setPacketHandled(true);
    }
}
