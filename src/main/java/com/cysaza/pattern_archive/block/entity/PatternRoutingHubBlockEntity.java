/*
 * Server-side routing hub that ties an owner, a name whitelist, one tool slot and saved GUI state
 * to a RoutingGroupManager obtained from RoutingHubGlobalTracker and shared by every hub of the
 * same owner. executeDistribution filters the manager's stored patterns by transfer mode, mod ids,
 * route filter and the player's chosen groups. performActualDistribution then drops crafting
 * duplicates and collects the targeted providers on the grid, and
 * processDistributionBatchRecursively inserts patterns in batches of 50 on the server thread, each
 * insert paid for with one blank pattern from grid storage, before finalizeDistribution reports to
 * the player. getPagedPatternsAndCount serves filtered pages to the menu, the sync methods push
 * changes to viewers, and executeIfAuthorized gates packet actions on distance or a bound
 * addresser and on hasAccess.
 */
package com.cysaza.pattern_archive.block.entity;

import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;
import appeng.util.inv.FilteredInternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.gui.routing_hub.PatternRoutingHubMenu;
import com.cysaza.pattern_archive.item.PatternAddresserItem;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CDistributionEffectPacket;
import com.cysaza.pattern_archive.network.packet.routing_hub.S2CRoutingHubUpdateNotifyPacket;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;
import com.cysaza.pattern_archive.util.PinyinSearchHelper;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * The hub is also the MenuProvider for its own GUI, and the menu it creates only receives this
 * block's position.
 */
public class PatternRoutingHubBlockEntity extends BaseAEBlockEntity implements MenuProvider {

    /**
     * GUI tab and search text are kept per block, saved as GuiTab and GuiSearch, and changed only
     * through updateSearchState or loading.
     */
    public int savedTabIndex = 0;
    public String savedSearchQuery = "";

    /**
     * One-slot container for the addresser tool. Its m_6596_ override also calls the hub's
     * m_6596_, so any change to the slot reaches the block entity. The slot is saved under
     * AddresserInventory.
     */
    public final SimpleContainer toolInventory = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            PatternRoutingHubBlockEntity.this.m_6596_();
        }
    };

    /**
     * A null owner means the hub is unowned: hasAccess then lets every player in, and
     * getGroupManager will not attach to the shared tracker until an owner is set.
     */
    public UUID ownerUUID = null;
    public String ownerName = "Unknown";
    /**
     * Entries are player name strings compared exactly by hasAccess. The linked set drops
     * duplicates and keeps insertion order, which is the order they are saved in.
     */
    public final Set<String> whitelist = new LinkedHashSet<>();

    /**
     * Created lazily by getGroupManager. pendingLegacyGroupData holds a GroupData compound read by
     * m_142466_ until a server-side manager exists to take it.
     */
    private RoutingGroupManager groupManager;
    private CompoundTag pendingLegacyGroupData = null;

    public PatternRoutingHubBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) PatternArchive.PATTERN_ROUTING_HUB_BE.get(), pos, state);
    }

    /**
     * Builds the manager on first use and caches it. On a ServerLevel with a known owner it takes
     * the owner's shared manager from the tracker and registers this hub. Any GroupData stashed at
     * load is merged once, marked dirty and cleared, so it is never applied twice. In every other
     * case a standalone manager keyed by the possibly null owner is made, and it stays cached
     * until bindOwner discards it.
     */
    public RoutingGroupManager getGroupManager() {
        if (this.groupManager == null) {
            if (this.f_58857_ instanceof ServerLevel sl && this.ownerUUID != null) {
                this.groupManager = RoutingHubGlobalTracker.getOrCreateManager(this.ownerUUID, sl);
                RoutingHubGlobalTracker.registerHub(this);

                if (this.pendingLegacyGroupData != null) {
                    this.groupManager.loadGroups(this.pendingLegacyGroupData);
                    this.groupManager.markDirty();
                    this.pendingLegacyGroupData = null;
                }
            } else {
                this.groupManager = new RoutingGroupManager(this.ownerUUID);
            }
        }
        return this.groupManager;
    }

    /**
     * Binds only once: a hub that already has an owner ignores later calls. On the server the
     * cached manager is dropped and fetched again, so a standalone manager made while unowned is
     * replaced by the owner's shared one.
     */
    public void bindOwner(Player player) {
        if (this.ownerUUID == null) {
            this.ownerUUID = player.m_20148_();
            this.ownerName = player.m_7755_().getString();
            if (this.f_58857_ instanceof ServerLevel) {
                this.groupManager = null;
                this.getGroupManager();
            }
            m_6596_();
        }
    }

    /**
     * Players passing m_20310_(2) always count as owner. Otherwise the UUID must match, so an
     * unowned hub has no owner, unlike in hasAccess.
     */
    public boolean isOwner(Player player) {
        if (player.m_20310_(2)) {
            return true;
        }
        return this.ownerUUID != null && this.ownerUUID.equals(player.m_20148_());
    }

    /**
     * Checks run in this order: permission level, unowned hub, owner UUID, then a whitelist match
     * on the player's name string. The name match is exact, so a whitelisted entry with different
     * letter case does not grant access.
     */
    public boolean hasAccess(Player player) {
        if (player.m_20310_(2)) {
            return true;
        }
        if (this.ownerUUID == null) {
            return true;
        }
        if (player.m_20148_().equals(this.ownerUUID)) {
            return true;
        }
        return this.whitelist.contains(player.m_7755_().getString());
    }

    /**
     * Only server-side hubs with an owner register and attach their manager here. Unowned hubs are
     * attached later, when bindOwner runs getGroupManager.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            if (this.ownerUUID != null) {
                RoutingHubGlobalTracker.registerHub(this);
                getGroupManager();
            }
        }
    }

    /**
     * Unregisters before the superclass call, so the tracker no longer lists a removed hub.
     */
    @Override
    public void m_7651_() {
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            RoutingHubGlobalTracker.unregisterHub(this);
        }
        super.m_7651_();
    }

    /**
     * A hub in an unloaded chunk is taken out of the tracker as well. onLoad adds it back when the
     * chunk loads again.
     */
    @Override
    public void onChunkUnloaded() {
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            RoutingHubGlobalTracker.unregisterHub(this);
        }
        super.onChunkUnloaded();
    }

    /**
     * Calls m_6596_ only when the tab or the query text actually changed, so sending the same
     * state again does not mark the block.
     */
    public void updateSearchState(int tabIndex, String query) {
        boolean changed = false;
        if (this.savedTabIndex != tabIndex) {
            this.savedTabIndex = tabIndex;
            changed = true;
        }
        if (!this.savedSearchQuery.equals(query)) {
            this.savedSearchQuery = query;
            changed = true;
        }

        if (changed) {
            m_6596_();
        }
    }

    /**
     * Replaces the whole alias map instead of merging it. Because the manager is shared per owner,
     * the change is marked dirty and every viewer of this owner's hubs is notified, not only
     * viewers of this block.
     */
    public void setModAliases(Map<String, String> aliases) {
        getGroupManager().modAliasesInMemory.clear();
        getGroupManager().modAliasesInMemory.putAll(aliases);
        getGroupManager().markDirty();
        RoutingHubGlobalTracker.notifyAllViewers(this.ownerUUID);
    }

    public void executeDistribution(ServerPlayer player, List<BlockPos> targetMachines, ItemStack addresserTool,
                                    int transferMode, int routeMode, List<String> selectedModIds, List<String> routeFilterList) {
        // The grid is needed both to read providers and to pay blank patterns, so nothing happens
        // without an online node.
        IGridNode myNode = this.getActionableNode();
        if (myNode == null || !myNode.isOnline() || myNode.getGrid() == null) {
            player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.offline").m_130940_(ChatFormatting.RED));
            return;
        }

        // Copied into hash sets so each pattern's membership checks in the loop below cost
        // constant time.
        final Set<String> fastModIds = new HashSet<>(selectedModIds);
        final Set<String> fastRouteList = new HashSet<>(routeFilterList);

        // Maps a route key to the group this player chose for it. A player with no choices gets an
        // empty map, and then no processing pattern can pass.
        Map<String, String> myPrefs = getGroupManager().playerActiveGroups.getOrDefault(player.m_20148_(), Collections.emptyMap());
        List<VirtualPattern> patternsToDistribute = new ArrayList<>();
        Map<VirtualPattern, Set<String>> activeMachineRoutesMap = new HashMap<>();

        // Every stored pattern goes through the same gates: not pending fix, matching transfer
        // mode, passing the mod filter, and for processing patterns also the route filter and the
        // group check.
        for (VirtualPattern vp : getGroupManager().storedPatterns) {
            if (vp.isPendingFix()) continue;

            // transferMode 0 takes crafting patterns only and 1 takes processing patterns only.
            // Any other value includes nothing and ends in the no_crafting message.
            boolean includeByMode = (transferMode == 0 && vp.isCrafting()) || (transferMode == 1 && !vp.isCrafting());
            if (!includeByMode) continue;

            if (!passModFilter(vp, fastModIds)) continue;

            // Crafting patterns skip all route and group checks. Where they end up is decided
            // later by provider order alone.
            if (vp.isCrafting()) {
                patternsToDistribute.add(vp);
            } else {
                // routeMode 99 means every route kind, so the name or group filter is skipped.
                // Other modes must pass evaluateRouteFilterSet.
                if (routeMode != 99 && !evaluateRouteFilterSet(vp, routeMode, fastRouteList)) continue;

                // A processing pattern is allowed only if at least one of its route keys has a
                // group chosen by this player, and that group's set in patternGroups holds the
                // pattern's AE key string. activeRoutes records which keys qualified, and the
                // batch step uses them to pick targets.
                boolean allowed = false;
                Set<String> activeRoutes = new HashSet<>();

                // Provider and multiblock route keys are checked first. An empty key means the
                // pattern has no such route.
                String[] names = { vp.getRouteKeyProvider(), vp.getRouteKeyMultiblock() };
                for (String rk : names) {
                    if (!rk.isEmpty() && myPrefs.containsKey(rk) && getGroupManager().patternGroups.containsKey(rk)) {
                        Set<String> validSet = getGroupManager().patternGroups.get(rk).get(myPrefs.get(rk));
                        if (validSet != null && validSet.contains(vp.getAEKeyString())) {
                            allowed = true;
                            activeRoutes.add(rk);
                        }
                    }
                }

                // Machine route keys come from the payload. A _CompatibleCategories list of
                // compounds yields one key per category, "1_" followed by its primaryId, so a
                // category with primaryId "x" gives "1_x". Without that list, the single machine
                // route key is used when it is non-empty.
                CompoundTag rawPayload = vp.getPayloadForSync();
                List<String> routeKeys = new ArrayList<>();
                if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                    ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                    for (int i = 0; i < cats.size(); i++) {
                        routeKeys.add("1_" + cats.m_128728_(i).m_128461_("primaryId"));
                    }
                } else {
                    String r = vp.getRouteKeyMachine();
                    if (!r.isEmpty()) routeKeys.add(r);
                }

                for (String rk : routeKeys) {
                    if (myPrefs.containsKey(rk) && getGroupManager().patternGroups.containsKey(rk)) {
                        Set<String> validSet = getGroupManager().patternGroups.get(rk).get(myPrefs.get(rk));
                        if (validSet != null && validSet.contains(vp.getAEKeyString())) {
                            allowed = true;
                            activeRoutes.add(rk);
                        }
                    }
                }

                // Patterns that matched no chosen group are dropped here without being counted
                // anywhere in the final report.
                if (allowed) {
                    patternsToDistribute.add(vp);
                    activeMachineRoutesMap.put(vp, activeRoutes);
                }
            }
        }

        // Nothing passing the filters stops the run before any grid scan, with the same message in
        // both transfer modes.
        if (patternsToDistribute.isEmpty()) {
            player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.no_crafting").m_130940_(ChatFormatting.YELLOW));
            return;
        }

        player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.calculating").m_130940_(ChatFormatting.AQUA));
        performActualDistribution(player, targetMachines, addresserTool, transferMode, routeMode, patternsToDistribute, activeMachineRoutesMap);
    }

    /**
     * An empty or null selection lets every pattern through. Otherwise one shared mod id is
     * enough.
     */
    private boolean passModFilter(VirtualPattern vp, Set<String> fastModIds) {
        if (fastModIds == null || fastModIds.isEmpty()) return true;
        for (String mid : vp.getTargetModIds()) {
            if (fastModIds.contains(mid)) return true;
        }
        return false;
    }

    /**
     * An empty or null filter passes everything. Mode 0 matches the provider name and mode 2 the
     * multiblock name. Mode 1 matches any group id, taken from each category's groupList when
     * categories exist, or from the target machine group otherwise. Any other mode returns false.
     */
    private boolean evaluateRouteFilterSet(VirtualPattern vp, int routeMode, Set<String> fastRouteList) {
        if (fastRouteList == null || fastRouteList.isEmpty()) return true;
        if (routeMode == 0 || routeMode == 2) {
            String name = (routeMode == 0) ? vp.getProviderName() : vp.getMultiblockName();
            return name != null && fastRouteList.contains(name);
        }
        if (routeMode == 1) {
            CompoundTag rawPayload = vp.getPayloadForSync();
            if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                for (int i = 0; i < cats.size(); i++) {
                    ListTag gList = cats.m_128728_(i).m_128437_("groupList", 8);
                    for (int j = 0; j < gList.size(); j++) {
                        if (fastRouteList.contains(gList.m_128778_(j))) return true;
                    }
                }
            } else {
                for (String groupID : vp.getTargetMachineGroup()) {
                    if (fastRouteList.contains(groupID)) return true;
                }
            }
        }
        return false;
    }

    private void performActualDistribution(ServerPlayer player, List<BlockPos> targetMachines, ItemStack addresserTool,
                                                      int transferMode, int routeMode, List<VirtualPattern> patternsToDistribute,
                                                      Map<VirtualPattern, Set<String>> activeMachineRoutesMap) {

        // Checked again because this step reads the grid's nodes directly.
        IGridNode myNode = this.getActionableNode();
        if (myNode == null || !myNode.isOnline() || myNode.getGrid() == null) return;
        IGrid myGrid = myNode.getGrid();

        // Runs only when crafting patterns are queued. It scans every node inventory the adapter
        // recognises and collects the AE keys of stacks whose nested "tag" compound has crafting
        // set true or a recipe entry. These keys count as crafting patterns already on the grid.
        Set<AEItemKey> existingCraftingPatternKeys = new HashSet<>();
        boolean hasCraftingTasks = patternsToDistribute.stream().anyMatch(VirtualPattern::isCrafting);
        if (hasCraftingTasks) {
            for (IGridNode gridNode : myGrid.getNodes()) {
                InternalInventory inv = PatternProviderAdapter.getInventory(gridNode.getOwner());
                if (inv != null) {
                    for (int i = 0; i < inv.size(); i++) {
                        ItemStack stack = inv.getStackInSlot(i);
                        if (!stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("tag")) {
                            CompoundTag aeTag = stack.m_41783_().m_128469_("tag");
                            if (aeTag.m_128471_("crafting") || aeTag.m_128441_("recipe")) {
                                AEItemKey key = AEItemKey.of(stack);
                                if (key != null) existingCraftingPatternKeys.add(key);
                            }
                        }
                    }
                }
            }
        }

        // Crafting patterns already on the grid, or queued earlier in this same run, are counted
        // as duplicates and skipped. Adding each queued key prevents two identical stored patterns
        // from both going out. Example: three identical crafting patterns, none on the grid, queue
        // one and count two duplicates. Processing patterns are never deduplicated here;
        // hasPattern checks them per provider later.
        List<VirtualPattern> uniqueQueue = new ArrayList<>();
        int[] duplicateCount = {0};

        for (VirtualPattern vp : patternsToDistribute) {
            if (vp.isCrafting()) {
                AEItemKey key = vp.getAEKey();
                if (key != null && existingCraftingPatternKeys.contains(key)) {
                    duplicateCount[0]++;
                } else {
                    if (key != null) existingCraftingPatternKeys.add(key);
                    uniqueQueue.add(vp);
                }
            } else {
                uniqueQueue.add(vp);
            }
        }

        // Per-run lookup tables: capabilities hold neighbouring block ids per provider, names hold
        // custom names, and universalProviders lists every targeted provider in grid node order.
        Map<Object, Set<String>> providerCapabilities = new HashMap<>();
        Map<Object, String> providerNames = new HashMap<>();
        List<Object> universalProviders = new ArrayList<>();
        List<BlockPos> validMachineCache = new ArrayList<>();
        Map<Object, BlockPos> hostToPosMap = new HashMap<>();

        Set<BlockPos> fastTargetSet = new HashSet<>(targetMachines);

        // A node is used only if the adapter finds an inventory for its owner and the owner's
        // position is one of the requested targets.
        for (IGridNode node : myGrid.getNodes()) {
            Object owner = node.getOwner();
            if (owner == null) continue;
            InternalInventory inv = PatternProviderAdapter.getInventory(owner);
            if (inv != null) {
                BlockPos ownerPos = PatternProviderAdapter.getOwnerPos(owner);
                if (ownerPos != null && fastTargetSet.contains(ownerPos)) {
                    validMachineCache.add(ownerPos);
                    universalProviders.add(owner);
                    hostToPosMap.put(owner, ownerPos);

                    String customName = PatternProviderAdapter.extractProviderCustomName(owner);
                    if (customName != null && !customName.isEmpty()) providerNames.put(owner, customName);

                    // The provider's own block id and those of its neighbours become its
                    // capability set, matched later against machine group ids. A provider with no
                    // loaded blocks around it gets no entry and cannot receive machine-routed
                    // patterns.
                    Set<String> neighborIds = getNeighborBlockIds(this.f_58857_, ownerPos);
                    if (!neighborIds.isEmpty()) {
                        providerCapabilities.put(owner, neighborIds);
                    }
                }
            }
        }

        // Requested positions minus providers found. Example: five requested targets with three
        // found gives 2, which makes finalizeDistribution rewrite the tool's target list.
        int invalidMachineCount = targetMachines.size() - validMachineCache.size();

        // Groups providers by custom name, so several providers sharing one name all receive a
        // pattern routed to that name.
        Map<String, List<Object>> machineNameDict = new HashMap<>();
        for (Map.Entry<Object, String> entry : providerNames.entrySet()) {
            machineNameDict.computeIfAbsent(entry.getValue(), k -> new ArrayList<>()).add(entry.getKey());
        }

        // These accumulators are shared by every batch and only read at the end. The counter is a
        // one-element array so the lambdas can change it.
        List<VirtualPattern> failedToInsert = new ArrayList<>();
        int[] distributedCount = {0};
        Set<BlockPos> actuallyInserted = new HashSet<>();

        processDistributionBatchRecursively(player, addresserTool, transferMode, routeMode, uniqueQueue, 0,
                machineNameDict, providerCapabilities, universalProviders, validMachineCache,
                failedToInsert, distributedCount, duplicateCount[0], patternsToDistribute.size(), invalidMachineCount, hostToPosMap, actuallyInserted, activeMachineRoutesMap);
    }

    /**
     * Handles uniqueQueue from startIndex up to 50 entries. The work runs on the server thread
     * through player.f_8924_.execute, and the next batch is scheduled 50 ms later on a delayed
     * executor, which calls this method again so that batch also hops back onto the server thread.
     * Example: 120 patterns run as 0–50, 50–100 and 100–120, and finalizeDistribution runs after
     * the last one. If m_58901_() reports true the chain stops with no final report.
     */
    private void processDistributionBatchRecursively(ServerPlayer player, ItemStack addresserTool, int transferMode, int routeMode,
                                                     List<VirtualPattern> uniqueQueue, int startIndex,
                                                     Map<String, List<Object>> machineNameDict,
                                                     Map<Object, Set<String>> providerCapabilities,
                                                     List<Object> universalProviders, List<BlockPos> validMachineCache,
                                                     List<VirtualPattern> failedToInsert, int[] distributedCount,
                                                     int duplicateCount, int totalRequested, int invalidMachineCount,
                                                     Map<Object, BlockPos> hostToPosMap, Set<BlockPos> actuallyInserted,
                                                     Map<VirtualPattern, Set<String>> activeMachineRoutesMap) {

        if (this.m_58901_()) return;

        int endIndex = Math.min(startIndex + 50, uniqueQueue.size());
        // A view over uniqueQueue, which nothing changes while batches run.
        List<VirtualPattern> currentBatch = uniqueQueue.subList(startIndex, endIndex);

        player.f_8924_.execute(() -> {
            try {
                IGridNode myNode = this.getActionableNode();
                // A node that goes offline mid-run ends the chain silently: no later batches and
                // no report.
                if (myNode == null || !myNode.isOnline() || myNode.getGrid() == null) return;

                IStorageService storageService = myNode.getGrid().getService(IStorageService.class);
                IActionSource source = IActionSource.ofMachine(this);
                AEItemKey blankPatternKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

                for (VirtualPattern vp : currentBatch) {
                    ItemStack stackToInsert = vp.createSingleStack();

                    // Crafting: one blank pattern is taken first, and a missing blank marks the
                    // pattern failed. The pattern goes only to the first provider that accepts it,
                    // in universalProviders order. If none accepts, the blank is put back into
                    // storage.
                    if (vp.isCrafting()) {
                        long extracted = storageService.getInventory().extract(blankPatternKey, 1L, Actionable.MODULATE, source);
                        if (extracted == 0L) {
                            failedToInsert.add(vp);
                            continue;
                        }

                        boolean success = false;
                        for (Object host : universalProviders) {
                            if (tryInsertPatternStack(PatternProviderAdapter.getInventory(host), stackToInsert)) {
                                success = true;
                                distributedCount[0]++;
                                actuallyInserted.add(hostToPosMap.get(host));
                                break;
                            }
                        }

                        if (!success) {
                            storageService.getInventory().insert(blankPatternKey, 1L, Actionable.MODULATE, source);
                            failedToInsert.add(vp);
                        }
                    } else {
                        // Processing: targets are gathered from every route kind the pattern
                        // qualified by. Mode 99 combines all three, and each kind requires its
                        // route key to be among the pattern's active routes.
                        boolean processedAtLeastOnce = false;
                        List<Object> validTargets = new ArrayList<>();
                        CompoundTag rawPayload = vp.getPayloadForSync();
                        Set<String> activeRoutesForVP = activeMachineRoutesMap.getOrDefault(vp, Collections.emptySet());

                        // Provider and multiblock routes match providers whose custom name equals
                        // the pattern's provider or multiblock name.
                        if (routeMode == 0 || routeMode == 99) {
                            String rk = vp.getRouteKeyProvider();
                            String targetName = vp.getProviderName();
                            if (!rk.isEmpty() && activeRoutesForVP.contains(rk) && targetName != null && machineNameDict.containsKey(targetName)) {
                                validTargets.addAll(machineNameDict.get(targetName));
                            }
                        }

                        if (routeMode == 2 || routeMode == 99) {
                            String rk = vp.getRouteKeyMultiblock();
                            String targetName = vp.getMultiblockName();
                            if (!rk.isEmpty() && activeRoutesForVP.contains(rk) && targetName != null && machineNameDict.containsKey(targetName)) {
                                validTargets.addAll(machineNameDict.get(targetName));
                            }
                        }

                        // Machine routes pick providers whose neighbour ids share at least one id
                        // with the category's groupList, or with the target machine group when no
                        // categories exist. contains() keeps each provider in the list once.
                        if (routeMode == 1 || routeMode == 99) {
                            if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                                ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                                for (int i = 0; i < cats.size(); i++) {
                                    CompoundTag catTag = cats.m_128728_(i);
                                    String catRouteKey = "1_" + catTag.m_128461_("primaryId");
                                    if (activeRoutesForVP.contains(catRouteKey)) {
                                        ListTag gList = catTag.m_128437_("groupList", 8);
                                        Set<String> checkGroup = new HashSet<>();
                                        for (int k = 0; k < gList.size(); k++) checkGroup.add(gList.m_128778_(k));

                                        for (Map.Entry<Object, Set<String>> entry : providerCapabilities.entrySet()) {
                                            if (!Collections.disjoint(entry.getValue(), checkGroup)) {
                                                if (!validTargets.contains(entry.getKey())) validTargets.add(entry.getKey());
                                            }
                                        }
                                    }
                                }
                            } else {
                                String rk = vp.getRouteKeyMachine();
                                if (!rk.isEmpty() && activeRoutesForVP.contains(rk)) {
                                    Set<String> rGroup = vp.getTargetMachineGroup();
                                    if (!rGroup.isEmpty()) {
                                        for (Map.Entry<Object, Set<String>> entry : providerCapabilities.entrySet()) {
                                            if (!Collections.disjoint(entry.getValue(), rGroup)) {
                                                if (!validTargets.contains(entry.getKey())) validTargets.add(entry.getKey());
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Each target already holding an equal stack is skipped without cost. For
                        // the others one blank is taken, and if none is left the remaining targets
                        // for this pattern are abandoned. A failed insert returns the blank. One
                        // processing pattern can land in several providers, and each landing
                        // counts as one copy.
                        for (Object host : validTargets) {
                            InternalInventory inv = PatternProviderAdapter.getInventory(host);
                            if (inv == null || hasPattern(inv, stackToInsert)) {
                                continue;
                            }
                            long extracted = storageService.getInventory().extract(blankPatternKey, 1L, Actionable.MODULATE, source);
                            if (extracted <= 0L) break;

                            if (tryInsertPatternStack(inv, stackToInsert)) {
                                distributedCount[0]++;
                                processedAtLeastOnce = true;
                                actuallyInserted.add(hostToPosMap.get(host));
                            } else {
                                storageService.getInventory().insert(blankPatternKey, 1L, Actionable.MODULATE, source);
                            }
                        }

                        // Also counts as failed when every target already held the pattern or no
                        // target was found.
                        if (!processedAtLeastOnce) failedToInsert.add(vp);
                    }
                }

                // More entries remain, so the next slice is queued. Otherwise the shared totals
                // are handed to the report.
                if (endIndex < uniqueQueue.size()) {
                    CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS).execute(() ->
                            processDistributionBatchRecursively(player, addresserTool, transferMode, routeMode, uniqueQueue, endIndex, machineNameDict, providerCapabilities, universalProviders, validMachineCache, failedToInsert, distributedCount, duplicateCount, totalRequested, invalidMachineCount, hostToPosMap, actuallyInserted, activeMachineRoutesMap)
                    );
                } else {
                    finalizeDistribution(player, addresserTool, validMachineCache, transferMode, totalRequested, distributedCount[0], duplicateCount, failedToInsert, invalidMachineCount, actuallyInserted);
                }

            } catch (Exception e) {
                // An exception ends the chain: it is logged, the player gets the generic error,
                // and finalizeDistribution is not called.
                PatternArchive.LOGGER.error("分发批切片引擎崩溃", e);
                player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.error.generic", e.getMessage()).m_130940_(ChatFormatting.RED));
            }
        });
    }

    /**
     * Compares AE keys, which cover item and data but not count. A null inventory, an empty stack
     * or a stack without a key gives false.
     */
    private boolean hasPattern(InternalInventory inv, ItemStack patternStack) {
        if (inv == null || patternStack.m_41619_()) return false;
        AEItemKey targetKey = AEItemKey.of(patternStack);
        if (targetKey == null) return false;

        for (int i = 0; i < inv.size(); i++) {
            ItemStack slotStack = inv.getStackInSlot(i);
            if (!slotStack.m_41619_()) {
                AEItemKey slotKey = AEItemKey.of(slotStack);
                if (targetKey.equals(slotKey)) return true;
            }
        }
        return false;
    }

    private void finalizeDistribution(ServerPlayer player, ItemStack addresserTool, List<BlockPos> validMachineCache,
                                      int transferMode, int totalToDistributeCount, int distributedCount,
                                      int duplicateCount, List<VirtualPattern> failedToInsert, int invalidMachineCount,
                                      Set<BlockPos> actuallyInserted) {
        // When some requested targets were not found and a tool stack was passed, the stack's
        // TargetMachines and TargetCount are rewritten to list only the found positions, and the
        // tool slot and hub are marked.
        if (invalidMachineCount > 0 && !addresserTool.m_41619_()) {
            CompoundTag tag = addresserTool.m_41784_();
            ListTag newMachineList = new ListTag();
            for (BlockPos p : validMachineCache) {
                newMachineList.add(NbtUtils.m_129224_(p));
            }
            tag.m_128365_("TargetMachines", newMachineList);
            tag.m_128405_("TargetCount", validMachineCache.size());
            toolInventory.m_6596_();
            m_6596_();
        }

        // Insert effects go to players tracking the hub's chunk and are limited to the first 20
        // positions in the set's iteration order.
        if (distributedCount > 0 && !actuallyInserted.isEmpty()) {
            List<BlockPos> effects = new ArrayList<>(actuallyInserted);
            if (effects.size() > 20) effects = effects.subList(0, 20);

            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> this.f_58857_.m_46745_(this.f_58858_)),
                    new S2CDistributionEffectPacket(effects));
        }

        player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.done").m_130940_(ChatFormatting.GREEN));

        // Crafting mode reports inserted against requested, where requested is counted before
        // duplicates were removed. Example: 10 requested, 2 duplicates and 7 inserted gives the
        // arguments 7 and 10. Processing mode reports pattern kinds and inserted copies
        // separately.
        if (transferMode == 0) {
            player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.stats", distributedCount, totalToDistributeCount).m_130940_(ChatFormatting.GRAY));
        } else {
            player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.stats_kinds", totalToDistributeCount).m_130940_(ChatFormatting.GRAY));
            player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.stats_copies", distributedCount).m_130940_(ChatFormatting.GRAY));
        }

        if (duplicateCount > 0) {
            player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.duplicate", duplicateCount).m_130940_(ChatFormatting.AQUA));
        }

        // The failure count is the number of patterns, not of targets, with a different message
        // for each transfer mode.
        if (!failedToInsert.isEmpty()) {
            if (transferMode == 0) {
                player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.full", failedToInsert.size()).m_130940_(ChatFormatting.RED));
            } else {
                player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.processing_no_target", failedToInsert.size()).m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * Wraps the inventory in a filter that accepts only encoded patterns, then inserts a copy so
     * the caller's stack is untouched. Any reduction of the remainder counts as success, so a
     * partial insert is still reported as inserted.
     */
    private boolean tryInsertPatternStack(InternalInventory inv, ItemStack stack) {
        if (inv == null || stack.m_41619_()) return false;
        FilteredInternalInventory filteredInv = new FilteredInternalInventory(inv, new IAEItemFilter() {
            @Override public boolean allowExtract(InternalInventory internalInventory, int slot, int amount) { return true; }
            @Override public boolean allowInsert(InternalInventory internalInventory, int slot, ItemStack insertStack) {
                return !insertStack.m_41619_() && PatternDetailsHelper.isEncodedPattern(insertStack);
            }
        });
        ItemStack toInsert = stack.m_41777_();
        ItemStack remain = filteredInv.addItems(toInsert);
        return remain.m_41613_() < stack.m_41613_();
    }

    /**
     * Returns the registry ids of the centre block, when loaded, and of each of the six loaded
     * neighbours passing !m_60795_() && m_155947_(). Neighbours in unloaded chunks are skipped.
     */
    private Set<String> getNeighborBlockIds(Level level, BlockPos center) {
        Set<String> ids = new HashSet<>();
        if (level.m_46749_(center)) {
            BlockState centerState = level.m_8055_(center);
            ids.add(ForgeRegistries.BLOCKS.getKey(centerState.m_60734_()).toString());
        }
        for (Direction dir : Direction.values()) {
            BlockPos p = center.m_121945_(dir);
            if (level.m_46749_(p)) {
                BlockState s = level.m_8055_(p);
                if (!s.m_60795_() && s.m_155947_()) ids.add(ForgeRegistries.BLOCKS.getKey(s.m_60734_()).toString());
            }
        }
        return ids;
    }

    /**
     * Writes owner fields only when an owner is set and the whitelist only when it is non-empty.
     * The tool slot is always written, as an empty compound when the slot is empty. Group data is
     * not written here; it lives in the shared manager.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("GuiTab", this.savedTabIndex);
        tag.m_128359_("GuiSearch", this.savedSearchQuery);
        if (this.ownerUUID != null) {
            tag.m_128362_("OwnerUUID", this.ownerUUID);
            tag.m_128359_("OwnerName", this.ownerName);
        }
        if (!this.whitelist.isEmpty()) {
            ListTag wlTag = new ListTag();
            for (String name : this.whitelist) {
                wlTag.add(StringTag.m_129297_(name));
            }
            tag.m_128365_("Whitelist", wlTag);
        }
        CompoundTag toolTag = new CompoundTag();
        if (!toolInventory.m_8020_(0).m_41619_()) {
            toolInventory.m_8020_(0).m_41739_(toolTag);
        }
        tag.m_128365_("AddresserInventory", toolTag);
    }

    /**
     * The owner is read only when a UUID is present. The whitelist is cleared first, so a tag
     * without one leaves it empty. It is read either as a list of strings or as a compound whose
     * values are the names. GroupData is only stashed, because the shared manager cannot be
     * reached until getGroupManager runs on the server.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128403_("OwnerUUID")) {
            this.ownerUUID = tag.m_128342_("OwnerUUID");
            this.ownerName = tag.m_128461_("OwnerName");
        }
        if (tag.m_128441_("GuiTab")) this.savedTabIndex = tag.m_128451_("GuiTab");
        if (tag.m_128441_("GuiSearch")) this.savedSearchQuery = tag.m_128461_("GuiSearch");
        if (tag.m_128425_("AddresserInventory", 10)) {
            toolInventory.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("AddresserInventory")));
        }
        this.whitelist.clear();
        if (tag.m_128425_("Whitelist", 9)) {
            ListTag wlTag = tag.m_128437_("Whitelist", 8);
            for (int i = 0; i < wlTag.size(); i++) {
                this.whitelist.add(wlTag.m_128778_(i));
            }
        } else if (tag.m_128425_("Whitelist", 10)) {
            CompoundTag wlTag = tag.m_128469_("Whitelist");
            for (String key : wlTag.m_128431_()) {
                this.whitelist.add(wlTag.m_128461_(key));
            }
        }

        if (tag.m_128441_("GroupData")) {
            this.pendingLegacyGroupData = tag.m_128469_("GroupData");
        }
    }

    /**
     * One page of pattern tags plus the count of all matches, so the caller can size its paging.
     */
    public static class PageResult {
        public final List<CompoundTag> pagedItems;
        public final int totalFiltered;

        public PageResult(List<CompoundTag> pagedItems, int totalFiltered) {
            this.pagedItems = pagedItems;
            this.totalFiltered = totalFiltered;
        }
    }

    /**
     * Tab 3 shows only pending-fix patterns. Every other tab hides them, tab 0 keeps crafting, tab
     * 1 keeps processing, and any other index keeps both. The query is trimmed and lower-cased.
     * "@" followed by at least one more character matches mod ids or their aliases, while "@"
     * alone is searched as output text. Example: startIndex 20, limit 10 and 35 matches return
     * matches 20 to 29 and a total of 35.
     */
    public PageResult getPagedPatternsAndCount(int tabIndex, String searchQuery, int startIndex, int limit) {
        List<CompoundTag> pagedItems = new ArrayList<>();
        int totalFiltered = 0;
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        boolean hasQuery = !query.isEmpty();
        boolean isModSearch = hasQuery && query.startsWith("@") && query.length() > 1;
        String searchToken = isModSearch ? query.substring(1) : query;

        int realIndex = 0;
        for (VirtualPattern vp : getGroupManager().storedPatterns) {
            boolean matched = true;

            if (tabIndex == 3) {
                if (!vp.isPendingFix()) matched = false;
            } else {
                if (vp.isPendingFix()) matched = false;
                else if (tabIndex == 0 && !vp.isCrafting()) matched = false;
                else if (tabIndex == 1 && vp.isCrafting()) matched = false;
            }

            if (matched && hasQuery) {
                if (isModSearch) {
                    boolean matchMod = false;
                    for (String modId : vp.getTargetModIds()) {
                        if (PinyinSearchHelper.matches(modId, searchToken) ||
                                (getGroupManager().modAliasesInMemory.containsKey(modId) && PinyinSearchHelper.matches(getGroupManager().modAliasesInMemory.get(modId), searchToken))) {
                            matchMod = true; break;
                        }
                    }
                    if(!matchMod) matched = false;
                } else {
                    boolean matchOutput = false;
                    for (String outName : vp.getOutputNames()) {
                        if (PinyinSearchHelper.matches(outName, searchToken)) { matchOutput = true; break; }
                    }
                    if (!matchOutput) matched = false;
                }
            }

            // Every match is counted, but only those at or after startIndex are copied into the
            // page, until limit is reached. _ServerIndex stores the position in the full stored
            // list, not in the filtered one.
            if (matched) {
                if (totalFiltered >= startIndex && pagedItems.size() < limit) {
                    CompoundTag syncTag = vp.getPayloadForSync().m_6426_();
                    syncTag.m_128405_("_ServerIndex", realIndex);
                    pagedItems.add(syncTag);
                }
                totalFiltered++;
            }
            realIndex++;
        }
        return new PageResult(pagedItems, totalFiltered);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        return tag;
    }

    /**
     * Server only: calls m_7260_ with the current state as both old and new value and flag 3, to
     * send the block again without changing it.
     */
    public void syncToClient() {
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            BlockState state = this.m_58900_();
            this.f_58857_.m_7260_(this.m_58899_(), state, state, 3);
        }
    }

    /**
     * Notifies only this player, then re-sends the block data to its usual recipients.
     */
    public void syncDataToSinglePlayer(ServerPlayer sp) {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new S2CRoutingHubUpdateNotifyPacket(this.f_58858_));
        this.syncToClient();
    }

    /**
     * Viewers are players in this level whose open menu is a PatternRoutingHubMenu at this
     * position. Each gets a notify packet, and the block data is re-sent whether or not anyone is
     * viewing.
     */
    public void syncDataToViewers() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        List<ServerPlayer> viewers = new ArrayList<>();
        for (Player p : this.f_58857_.m_6907_()) {
            if (p instanceof ServerPlayer sp && sp.f_36096_ instanceof PatternRoutingHubMenu menu) {
                if (menu.pos.equals(this.f_58858_)) {
                    viewers.add(sp);
                }
            }
        }
        if (viewers.isEmpty()) {
            this.syncToClient();
            return;
        }
        S2CRoutingHubUpdateNotifyPacket packet = new S2CRoutingHubUpdateNotifyPacket(this.f_58858_);
        for (ServerPlayer sp : viewers) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), packet);
        }
        this.syncToClient();
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }

    @Override
    public Component m_5446_() { return Component.m_237115_("block.pattern_archive.pattern_receptacle"); }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new PatternRoutingHubMenu(containerId, playerInventory, this.f_58858_);
    }

    /**
     * The check runs later on the work queue, while the packet is marked handled at once. A player
     * counts as near when m_20275_ for the block centre is at most 64.0. Only when not near is the
     * inventory searched for an addresser whose BoundReceptacle holds this exact position. A
     * request with neither is dropped silently. Otherwise a missing hub produces the destroyed
     * message and a failed hasAccess the access_denied message.
     */
    public static void executeIfAuthorized(Supplier<NetworkEvent.Context> ctx, BlockPos pos, BiConsumer<ServerPlayer, PatternRoutingHubBlockEntity> action) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            boolean isNear = player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;

            boolean hasRemoteTool = false;
            if (!isNear) {
                for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                    ItemStack stack = player.m_150109_().m_8020_(i);
                    if (stack.m_41720_() instanceof PatternAddresserItem) {
                        if (stack.m_41782_() && stack.m_41783_() != null && stack.m_41783_().m_128441_("BoundReceptacle")) {
                            BlockPos boundPos = NbtUtils.m_129239_(stack.m_41783_().m_128469_("BoundReceptacle"));
                            if (boundPos.equals(pos)) {
                                hasRemoteTool = true;
                                break;
                            }
                        }
                    }
                }
            }

            if (!isNear && !hasRemoteTool) return;

            BlockEntity be = player.m_9236_().m_7702_(pos);
            if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                if (receptacle.hasAccess(player)) {
                    action.accept(player, receptacle);
                } else {
                    player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.access_denied").m_130940_(ChatFormatting.RED));
                }
            } else {
                player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.error.destroyed").m_130940_(ChatFormatting.RED));
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
