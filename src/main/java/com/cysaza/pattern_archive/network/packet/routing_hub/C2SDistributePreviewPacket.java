/*
 * Answers a client request for a preview of a distribution without moving anything. It counts the
 * hub's stored patterns that pass the transfer mode, the mod id filter, the route filter and, for
 * processing patterns, the player's active groups. It then simulates pulling blank patterns from
 * the hub's ME grid to see how many are missing. The counts go back to the requesting player in an
 * S2CDistributePreviewResultPacket; a missing or offline grid node ends the request with no reply.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SDistributePreviewPacket {
    public final BlockPos pos;
    public final int transferMode;
    public final int routeMode;
    public final List<String> selectedModIds;
    public final List<String> routeFilterList;

    public C2SDistributePreviewPacket(BlockPos pos, int transferMode, int routeMode,
                                      List<String> selectedModIds, List<String> routeFilterList) {
        this.pos = pos;
        this.transferMode = transferMode;
        this.routeMode = routeMode;
        this.selectedModIds = selectedModIds;
        this.routeFilterList = routeFilterList;
    }

    /**
     * The read order must match encode: the position, the transfer mode, the route mode, then a
     * count-prefixed list of mod ids of at most 128 characters each, then one of route filters of
     * at most 256 characters each.
     */
    public C2SDistributePreviewPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.transferMode = buf.readInt();
        this.routeMode = buf.readInt();
        int modCount = buf.m_130242_();
        this.selectedModIds = new ArrayList<>();
        for (int i = 0; i < modCount; i++) this.selectedModIds.add(buf.m_130136_(128));
        int routeCount = buf.m_130242_();
        this.routeFilterList = new ArrayList<>();
        for (int i = 0; i < routeCount; i++) this.routeFilterList.add(buf.m_130136_(256));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.writeInt(this.transferMode);
        buf.writeInt(this.routeMode);
        buf.m_130130_(this.selectedModIds.size());
        for (String s : this.selectedModIds) buf.m_130070_(s);
        buf.m_130130_(this.routeFilterList.size());
        for (String s : this.routeFilterList) buf.m_130070_(s);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, this.pos, (player, receptacle) -> {
            IGridNode node = receptacle.getActionableNode();
            if (node == null || !node.isOnline() || node.getGrid() == null) return;

            IStorageService storageService = node.getGrid().getService(IStorageService.class);
            IActionSource source = IActionSource.ofMachine(receptacle);
            AEItemKey blankKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

            int totalCrafting = 0, totalProcessing = 0;
            int needBlankCrafting = 0, needBlankProcessing = 0;
            int matchedByName = 0, matchedById = 0, skipped = 0;

            // Hash sets turn the per-pattern membership tests into constant-time lookups.
            Set<String> fastModIds = new HashSet<>(this.selectedModIds);
            Set<String> fastRouteFilters = new HashSet<>(this.routeFilterList);
            Map<String, String> myPrefs = receptacle.getGroupManager().playerActiveGroups.getOrDefault(player.m_20148_(), Collections.emptyMap());

            for (VirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                boolean isCrafting = vp.isCrafting();
                // transferMode 0 keeps only crafting patterns and 1 keeps only processing
                // patterns. Any other value keeps none, so every count in the reply stays zero.
                boolean includeByMode = (this.transferMode == 0 && isCrafting) || (this.transferMode == 1 && !isCrafting);
                if (!includeByMode) continue;

                // An empty mod selection turns the mod filter off; otherwise a pattern needs at
                // least one target mod id in the selection.
                if (!fastModIds.isEmpty()) {
                    boolean modMatch = false;
                    for (String mid : vp.getTargetModIds()) {
                        if (fastModIds.contains(mid)) { modMatch = true; break; }
                    }
                    if (!modMatch) continue;
                }

                // Crafting patterns are counted here, each needing one blank, and they bypass the
                // route and group checks.
                if (isCrafting) { totalCrafting++; needBlankCrafting++; continue; }

                CompoundTag rawPayload = vp.getPayloadForSync();
                boolean passRoute = false;
                // routeMode 0 matches the provider name against the filters. routeMode 1 matches
                // any group of any compatible category, or the target machine groups when the
                // pattern has no categories. Mode 2 applies no route filter because of the test
                // below, and any other mode rejects every processing pattern.
                if (this.routeMode == 0) passRoute = fastRouteFilters.contains(vp.getProviderName());
                else if (this.routeMode == 1) {
                    if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                        ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                        outer:
                        for (int i = 0; i < cats.size(); i++) {
                            ListTag gList = cats.m_128728_(i).m_128437_("groupList", 8);
                            for (int j = 0; j < gList.size(); j++) {
                                if (fastRouteFilters.contains(gList.m_128778_(j))) { passRoute = true; break outer; }
                            }
                        }
                    } else {
                        for (String gid : vp.getTargetMachineGroup()) {
                            if (fastRouteFilters.contains(gid)) { passRoute = true; break; }
                        }
                    }
                }
                if (this.routeMode != 2 && !passRoute) continue;

                List<String> machineRouteKeys = new ArrayList<>();
                if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                    ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                    for (int i = 0; i < cats.size(); i++) machineRouteKeys.add("1_" + cats.m_128728_(i).m_128461_("primaryId"));
                } else {
                    String rk = vp.getRouteKeyMachine();
                    if (!rk.isEmpty()) machineRouteKeys.add(rk);
                }

                // This is the same active-group test the quick transfer uses: the provider route
                // key first, then each machine route key, each needing a chosen group whose set
                // holds this pattern's AE key string.
                boolean inActiveGroup = false;
                String rk0 = vp.getRouteKeyProvider();
                if (!rk0.isEmpty() && myPrefs.containsKey(rk0) && receptacle.getGroupManager().patternGroups.containsKey(rk0)) {
                    Set<String> vs = receptacle.getGroupManager().patternGroups.get(rk0).get(myPrefs.get(rk0));
                    if (vs != null && vs.contains(vp.getAEKeyString())) inActiveGroup = true;
                }
                if (!inActiveGroup) {
                    for (String rk : machineRouteKeys) {
                        if (myPrefs.containsKey(rk) && receptacle.getGroupManager().patternGroups.containsKey(rk)) {
                            Set<String> vs = receptacle.getGroupManager().patternGroups.get(rk).get(myPrefs.get(rk));
                            if (vs != null && vs.contains(vp.getAEKeyString())) { inActiveGroup = true; break; }
                        }
                    }
                }

                // skipped counts patterns outside the player's active groups. Below, it also
                // counts patterns that were counted but have no provider name in mode 0, or no
                // target machine group in mode 1; in mode 2 neither matched counter moves.
                if (!inActiveGroup) { skipped++; continue; }

                totalProcessing++; needBlankProcessing++;
                if (this.routeMode == 0) {
                    if (vp.getProviderName() != null && !vp.getProviderName().isEmpty()) matchedByName++;
                    else skipped++;
                } else if (this.routeMode == 1) {
                    if (!vp.getTargetMachineGroup().isEmpty()) matchedById++;
                    else skipped++;
                }
            }

            // SIMULATE reports how many blank patterns the grid could supply, up to
            // Integer.MAX_VALUE, without removing any.
            long aeBlankAvailable = storageService.getInventory().extract(blankKey, Integer.MAX_VALUE, Actionable.SIMULATE, source);
            // Only the blanks needed for the chosen mode count here: needing 10 with 4 available
            // gives a shortfall of 6, and with 15 available the shortfall is 0.
            long shortfall = Math.max(0, (transferMode == 0 ? needBlankCrafting : needBlankProcessing) - aeBlankAvailable);
            // The result goes only to the player who asked, and the long values are cast to int
            // for the result packet.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CDistributePreviewResultPacket(pos, transferMode, totalCrafting, totalProcessing, needBlankCrafting, needBlankProcessing, (int)aeBlankAvailable, (int)shortfall, matchedByName, matchedById, skipped));
        });
    }
}
