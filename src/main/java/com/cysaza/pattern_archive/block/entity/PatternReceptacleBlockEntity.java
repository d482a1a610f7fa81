/*
 * Keeps an ordered store of virtual patterns for one block and pushes selected patterns into
 * pattern inventories found at the addresser tool's target positions. The patterns live outside
 * the block's own NBT, in a ReceptacleDataManager record keyed by a per-block UUID. Patterns enter
 * through addPatterns and leave through extractOnePattern or distribution. Each pattern change is
 * followed by m_6596_, a save through ReceptacleDataManager and a viewer sync. Distribution is
 * first checked synchronously in executeDistribution, then run by performActualDistribution, which
 * filters, holds back duplicates, gathers hosts, inserts copies and pays blank patterns from grid
 * storage. The GUI reads pages and totals through getPagedPatterns and getFilteredTotalCount,
 * which share one filter.
 */
package com.cysaza.pattern_archive.block.entity;

import appeng.api.config.Actionable;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.gui.receptacle.PatternReceptacleMenu;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.network.packet.receptacle.C2SDistributePreviewPacket;
import com.cysaza.pattern_archive.network.packet.receptacle.S2CDistributionEffectPacket;
import com.cysaza.pattern_archive.network.packet.receptacle.S2CReceptacleUpdateNotifyPacket;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;
import com.cysaza.pattern_archive.util.PinyinSearchHelper;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.Nameable;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * 样板接收器方块实体类。
 * <p>
 * 负责管理接收器内的虚拟样板库，包括样板的存取、数据持久化、索引构建以及与客户端的数据同步。
 * 同时处理样板的分发逻辑，将其自动推送至连接的 AE2 样板供应器或机器。
 * 实现了 {@link MenuProvider} 接口以支持界面打开。
 * </p>
 */
public class PatternReceptacleBlockEntity extends BaseAEBlockEntity implements MenuProvider {

    /**
     * Ordered list whose indices are what extractOnePattern takes and what getPagedPatterns
     * reports as _ServerIndex. Distribution rewrites it with untouched entries first and processed
     * ones appended, so indices held by clients go stale after any change. Whenever the list is
     * replaced wholesale, rebuildIndexMap must run.
     */
    public final List<VirtualPattern> storedPatterns = new ArrayList<>();
    /**
     * Maps an AE key to the stored entry with that key, so addPatterns can merge instead of
     * duplicating. Entries whose getAEKey is null are never in it, and if the list holds two
     * entries with one key, the later one wins on rebuild.
     */
    private final Map<AEItemKey, VirtualPattern> patternIndexMap = new HashMap<>();

    /**
     * Names this block's record in ReceptacleDataManager. It is written to NBT and replaced on
     * load, and legacy migration assigns a fresh random one.
     */
    private UUID storageUUID = UUID.randomUUID();
    /**
     * Guards loadFromExternalData so the external list is read once per UUID and does not
     * overwrite in-memory edits. It is reset when NBT brings a different UUID.
     */
    private boolean isDataLoaded = false;
    /**
     * Set when NBT carried the old inline pattern list. onLoad then writes that list out under the
     * new UUID instead of loading.
     */
    private boolean needsLegacyMigration = false;

    /**
     * Mod id to alias pairs, saved in NBT and consulted by @-searches. The linked map keeps
     * insertion order.
     */
    public final Map<String, String> modAliasesInMemory = new LinkedHashMap<>();
    /**
     * Single slot holding the addresser tool. The override calls this block entity's own m_6596_
     * after the container's, so each tool edit also reaches the outer entity, including the target
     * list rewritten after distribution.
     */
    public final SimpleContainer toolInventory = new SimpleContainer(1) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            PatternReceptacleBlockEntity.this.m_6596_();
        }
    };
    /**
     * Last GUI tab and search text, persisted as GuiTab and GuiSearch and changed through
     * updateSearchState.
     */
    public int savedTabIndex = 0;
    public String savedSearchQuery = "";

    /**
     * 构造函数，初始化样板接收器方块实体。
     *
     * @param pos   方块生成的位置
     * @param state 方块生成的状态
     */
    public PatternReceptacleBlockEntity(BlockPos pos, BlockState state) {
        super(PatternArchive.PATTERN_RECEPTACLE_BE.get(), pos, state);
    }

    /**
     * 获取当前存储数据的 UUID，用于外部存储定位。
     *
     * @return 唯一标识数据的 UUID
     */
    public UUID getStorageUUID() {
        return storageUUID;
    }

    /**
     * 方块实体加载回调。
     * 仅在服务端环境下执行，负责从外部文件加载数据或执行遗留数据迁移。
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            // During migration the patterns came from NBT, so they are written out instead of
            // read. Setting isDataLoaded keeps a later load from replacing them with the external
            // record.
            if (this.needsLegacyMigration) {
                saveToExternalData();
                this.needsLegacyMigration = false;
                this.isDataLoaded = true;
            } else {
                loadFromExternalData();
            }
        }
    }

    /**
     * 从外部存储文件中加载样板数据。
     */
    private void loadFromExternalData() {
        // If called from NBT loading before a level is set, this returns early; isDataLoaded stays
        // false, so onLoad loads later. A missing or empty record leaves the list empty, and the
        // index is rebuilt after the list is refilled.
        if (this.f_58857_ == null || this.f_58857_.f_46443_ || this.isDataLoaded) return;
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            ListTag list = ReceptacleDataManager.loadData(serverLevel, this.storageUUID);
            this.storedPatterns.clear();
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    this.storedPatterns.add(new VirtualPattern(list.m_128728_(i)));
                }
            }
            rebuildIndexMap();
            this.isDataLoaded = true;
        }
    }

    /**
     * 将当前内存中的样板数据保存到外部文件。
     * 如果存储库为空，则尝试删除对应的外部文件。
     */
    public void saveToExternalData() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        if (this.f_58857_ instanceof ServerLevel serverLevel) {
            // An empty store deletes the record rather than saving an empty list;
            // loadFromExternalData maps both a null and an empty result to an empty list.
            if (this.storedPatterns.isEmpty()) {
                ReceptacleDataManager.deleteDataAsync(serverLevel, this.storageUUID);
                return;
            }
            // The list tag is built here on the calling thread from each entry's payload before it
            // is handed to ReceptacleDataManager.
            ListTag list = new ListTag();
            for (VirtualPattern vp : this.storedPatterns) {
                list.add(vp.getPayload());
            }
            ReceptacleDataManager.saveDataAsync(serverLevel, this.storageUUID, list);
        }
    }

    /**
     * 重建内部样板索引映射表。
     * 遍历当前存储的样板并将其 AE 键映射到虚拟样板对象，加速查询和合并操作。
     */
    private void rebuildIndexMap() {
        // Clearing first drops the keys of entries that are no longer in the list.
        this.patternIndexMap.clear();
        for (VirtualPattern vp : this.storedPatterns) {
            AEItemKey key = vp.getAEKey();
            if (key != null) {
                this.patternIndexMap.put(key, vp);
            }
        }
    }

    public Map<String, String> getModAliasesInMemory() {
        return modAliasesInMemory;
    }

    /**
     * Replaces the whole alias map rather than merging, and only calls m_6596_; no external save
     * or client sync happens here.
     */
    public void setModAliases(Map<String, String> aliases) {
        this.modAliasesInMemory.clear();
        this.modAliasesInMemory.putAll(aliases);
        m_6596_();
    }

    public void updateSearchState(int tabIndex, String query) {
        boolean changed = false;
        // Each field is compared separately, so m_6596_ runs only when the tab or the query
        // actually changed.
        if (this.savedTabIndex != tabIndex) { this.savedTabIndex = tabIndex; changed = true; }
        if (!this.savedSearchQuery.equals(query)) { this.savedSearchQuery = query; changed = true; }
        if (changed) m_6596_();
    }

    /**
     * Merges incoming patterns into the store. A keyed pattern that already exists is never added
     * twice: its routing data is refreshed and, unless isImport is set, its count grows. New
     * patterns are accepted only while the list is below the server config
     * maxPatternsPerReceptacle, and the rest are dropped without notice. Keyless patterns are
     * never merged and are appended while room remains. A merge counts as a change even on import,
     * so save and sync still run; preventSync skips only the viewer sync.
     */
    public void addPatterns(Collection<VirtualPattern> patterns, boolean preventSync, boolean isImport) {
        if (patterns == null || patterns.isEmpty()) return;

        boolean isChanged = false;
        int maxLimit = PatternArchiveConfig.SERVER.maxPatternsPerReceptacle.get();

        for (VirtualPattern incoming : patterns) {
            if (incoming.isInvalid()) continue;

            AEItemKey key = incoming.getAEKey();
            if (key != null) {
                VirtualPattern existing = this.patternIndexMap.get(key);

                if (existing != null) {
                    existing.updateRoutingDataFrom(incoming);
                    isChanged = true;
                    if (!isImport) {
                        // Summed as a long and clamped: 2,147,483,000 plus 1,000 would overflow
                        // int, so the result is capped at Integer.MAX_VALUE.
                        long newCount = (long) existing.getCount() + incoming.getCount();
                        if (newCount > Integer.MAX_VALUE) newCount = Integer.MAX_VALUE;
                        existing.setCount((int) newCount);
                    }
                } else if (this.storedPatterns.size() < maxLimit) {
                    this.storedPatterns.add(incoming);
                    this.patternIndexMap.put(key, incoming);
                    isChanged = true;
                }
            } else {
                if (this.storedPatterns.size() < maxLimit) {
                    this.storedPatterns.add(incoming);
                    isChanged = true;
                }
            }
        }

        if (isChanged) {
            m_6596_();
            saveToExternalData();
            if (!preventSync) syncDataToViewers();
        }
    }

    public void addPatterns(Collection<VirtualPattern> patterns) {
        addPatterns(patterns, false, false);
    }

    /**
     * Returns a single-stack copy of the entry at index, or an empty stack for an out-of-range
     * index. The entry itself is never removed: a count of 3 becomes 2, a count of 2 becomes 1,
     * and a count of 1 stays 1, so a count-1 entry keeps handing out stacks. The store is saved
     * and synced even when the count did not move.
     */
    public ItemStack extractOnePattern(int index) {
        if (index < 0 || index >= this.storedPatterns.size()) return ItemStack.f_41583_;

        VirtualPattern vp = this.storedPatterns.get(index);
        ItemStack result = vp.createSingleStack();

        int currentCount = vp.getCount();
        if (currentCount > 2) {
            vp.setCount(currentCount - 1);
        } else if (currentCount == 2) {
            vp.setCount(1);
        }
        m_6596_();
        saveToExternalData();
        syncDataToViewers();
        return result;
    }

    /**
     * Compares the AE key of every slot in inv with the key of patternStack. A null inventory, an
     * empty stack or a null key gives false. Name and machine routing use this to avoid putting a
     * second copy into one provider.
     */
    private boolean hasPattern(InternalInventory inv, ItemStack patternStack) {
        if (inv == null || patternStack.m_41619_()) return false;
        AEItemKey key = AEItemKey.of(patternStack);
        if (key == null) return false;

        for (int i = 0; i < inv.size(); i++) {
            AEItemKey slotKey = AEItemKey.of(inv.getStackInSlot(i));
            if (key.equals(slotKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates on the calling thread before any work is queued. The grid node must be online, and
     * at least one pattern must pass the same filters performActualDistribution applies; otherwise
     * the player gets an offline or nothing-to-send message. transferMode 0 selects crafting
     * patterns and 1 selects the others, while any other value matches nothing. Non-crafting
     * patterns must also pass the route filter.
     */
    public void executeDistribution(ServerPlayer player, List<BlockPos> targetMachines, ItemStack addresserTool,
                                    int transferMode, int routeMode, List<String> selectedModIds, List<String> routeFilterList) {

        IGridNode myNode = this.getActionableNode();
        if (myNode == null || !myNode.isOnline() || myNode.getGrid() == null) {
            player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.offline").m_130940_(ChatFormatting.RED));
            return;
        }
        boolean hasTransferable = false;
        for (VirtualPattern vp : this.storedPatterns) {
            boolean includeByMode = (transferMode == 0 && vp.isCrafting()) || (transferMode == 1 && !vp.isCrafting());
            if (!includeByMode) continue;
            if (!passModFilter(vp, selectedModIds)) continue;
            if (!vp.isCrafting() && !C2SDistributePreviewPacket.evaluateRouteFilter(vp, routeMode, routeFilterList)) continue;
            hasTransferable = true;
            break;
        }

        if (!hasTransferable) {
            player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.no_crafting").m_130940_(ChatFormatting.YELLOW));
            return;
        }

        player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.calculating").m_130940_(ChatFormatting.AQUA));

        final int finalTransferMode = transferMode;
        final int finalRouteMode = routeMode;
        // The filter lists are copied, so later changes by the caller cannot alter the queued run;
        // targetMachines and addresserTool are passed on as given.
        final List<String> finalModIds = new ArrayList<>(selectedModIds);
        final List<String> finalRouteList = new ArrayList<>(routeFilterList);

        // The task on IO_POOL only hands the work to player.f_8924_.execute, so the distribution
        // itself runs on that executor. Any exception is printed and its message is sent to the
        // player.
        CompletableFuture.runAsync(() -> {
            player.f_8924_.execute(() -> {
                try {
                    performActualDistribution(player, targetMachines, addresserTool, finalTransferMode, finalRouteMode, finalModIds, finalRouteList);
                } catch (Exception e) {
                    e.printStackTrace();
                    player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.error.generic", e.getMessage()).m_130940_(ChatFormatting.RED));
                }
            });
        }, PatternArchive.IO_POOL);
    }

    /**
     * Passes when any of the pattern's target mod ids is in the selection. A null or empty
     * selection passes nothing, so at least one mod must be selected.
     */
    private boolean passModFilter(VirtualPattern vp, List<String> selectedModIds) {
        if (selectedModIds == null || selectedModIds.isEmpty()) return false;
        for (String mid : vp.getTargetModIds()) {
            if (selectedModIds.contains(mid)) return true;
        }
        return false;
    }

    /**
     * Re-checks the node, because it may have gone offline since scheduling. Selected patterns go
     * into a queue and the rest into keepPatterns, and crafting patterns already present on the
     * grid are held back as duplicates. Hosts are gathered from the target positions and each
     * queued pattern is inserted by its route. The store is then rebuilt, the addresser's target
     * list is trimmed to valid positions, and the player is told the results.
     */
    private void performActualDistribution(ServerPlayer player, List<BlockPos> targetMachines, ItemStack addresserTool,
                                           int transferMode, int routeMode, List<String> selectedModIds, List<String> routeFilterList) {

        IGridNode myNode = this.getActionableNode();
        if (myNode == null || !myNode.isOnline() || myNode.getGrid() == null) return;
        IGrid myGrid = myNode.getGrid();
        IStorageService storageService = myGrid.getService(IStorageService.class);
        IActionSource source = IActionSource.ofMachine(this);
        // Blank patterns pay for entries with a count of 1 or less: one is extracted from grid
        // storage before each such insertion and put back if that insertion fails.
        AEItemKey blankPatternKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

        List<VirtualPattern> patternsToDistribute = new ArrayList<>();
        List<VirtualPattern> keepPatterns = new ArrayList<>();
        int totalToDistributeCount = 0;

        for (VirtualPattern vp : this.storedPatterns) {
            boolean includeByMode = (transferMode == 0 && vp.isCrafting()) || (transferMode == 1 && !vp.isCrafting());
            if (!includeByMode) { keepPatterns.add(vp); continue; }
            if (!passModFilter(vp, selectedModIds)) { keepPatterns.add(vp); continue; }
            if (!vp.isCrafting() && !C2SDistributePreviewPacket.evaluateRouteFilter(vp, routeMode, routeFilterList)) {
                keepPatterns.add(vp); continue;
            }
            patternsToDistribute.add(vp);
            totalToDistributeCount++;
        }

        if (patternsToDistribute.isEmpty()) return;

        // 全网扫描现有的合成样板 (直接从供应器 InternalInventory 抓取)
        Set<AEItemKey> existingCraftingPatternKeys = new HashSet<>();
        boolean hasCraftingToDistribute = patternsToDistribute.stream().anyMatch(VirtualPattern::isCrafting);
        // The grid-wide scan runs only when a crafting pattern is queued, because only crafting
        // patterns are checked for duplicates. An exception while reading one provider's inventory
        // skips that provider's remaining slots.
        if (hasCraftingToDistribute) {
            for (IGridNode gridNode : myGrid.getNodes()) {
                // 通过适配器获取供应器的样板库存
                InternalInventory inv = PatternProviderAdapter.getInventory(gridNode.getOwner());
                if (inv != null) {
                    try {
                        for (int i = 0; i < inv.size(); i++) {
                            ItemStack stack = inv.getStackInSlot(i);
                            if (!stack.m_41619_()) {
                                AEItemKey key = AEItemKey.of(stack);
                                if (key != null) existingCraftingPatternKeys.add(key);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }
        }

        List<VirtualPattern> uniqueQueue = new ArrayList<>();
        int duplicateCount = 0;

        for (VirtualPattern vp : patternsToDistribute) {
            if (vp.isCrafting()) {
                // The comparison key is built from the visual stack, the same way provider slots
                // were keyed above. A duplicate stays stored, and duplicateCount adds its count
                // minus one: an entry with count 3 adds 2, and an entry with count 1 adds 0.
                AEItemKey key = AEItemKey.of(vp.getVisualStack());
                if (key != null && existingCraftingPatternKeys.contains(key)) {
                    keepPatterns.add(vp);
                    duplicateCount += Math.max(0, vp.getCount() - 1);
                    continue;
                }
                // Recording the key here makes a second queued entry with the same key count as a
                // duplicate of the first.
                if (key != null) existingCraftingPatternKeys.add(key);
                uniqueQueue.add(vp);
            } else {
                uniqueQueue.add(vp);
            }
        }

        // providerCapabilities holds block ids around each host's position for routeMode 1, and
        // providerNames holds custom names for routeMode 0. universalProviders lists every host
        // with a pattern inventory, in target order, for the crafting and fallback paths.
        Map<Object, Set<String>> providerCapabilities = new HashMap<>();
        Map<Object, String> providerNames = new HashMap<>();
        List<Object> universalProviders = new ArrayList<>();
        List<BlockPos> validMachineCache = new ArrayList<>();
        int invalidMachineCount = 0;

        for (BlockPos targetPos : targetMachines) {
            // Positions failing the m_46749_ check, and positions with no usable host, count as
            // invalid and are later dropped from the addresser's list.
            if (this.f_58857_ == null || !this.f_58857_.m_46749_(targetPos)) { invalidMachineCount++; continue; }
            List<Object> validHosts = new ArrayList<>();
            BlockEntity be = this.f_58857_.m_7702_(targetPos);
            // Both the block entity and the part on each of its six sides can be hosts, so one
            // position can yield several providers.
            if (isNodeValid(be, myGrid)) validHosts.add(be);

            if (be instanceof IPartHost partHost) {
                for (Direction dir : Direction.values()) {
                    IPart part = partHost.getPart(dir);
                    if (isNodeValid(part, myGrid)) validHosts.add(part);
                }
            }

            if (validHosts.isEmpty()) { invalidMachineCount++; continue; }

            validMachineCache.add(targetPos);

            for (Object host : validHosts) {
                InternalInventory inv = PatternProviderAdapter.getInventory(host);
                if (inv == null) continue;
                // Every host at a position shares that position's neighbor ids, so a part and its
                // block entity advertise the same machines. A host with no qualifying neighbor is
                // left out of routeMode 1 but stays in universalProviders.
                Set<String> neighborIds = getNeighborBlockIds(this.f_58857_, targetPos);
                if (!neighborIds.isEmpty()) providerCapabilities.put(host, neighborIds);
                if (host instanceof Nameable nameable && nameable.m_8077_()) {
                    providerNames.put(host, nameable.m_7770_().getString());
                }
                universalProviders.add(host);
            }
        }

        int distributedCount = 0;
        List<VirtualPattern> failedToInsert = new ArrayList<>();

        for (VirtualPattern vp : uniqueQueue) {
            // An entry with count 1 or less is treated as virtual and costs a blank pattern. A
            // larger count pays with one of its own copies, which is deducted after the loop.
            boolean isVirtual = vp.getCount() <= 1;
            ItemStack stackToInsert = vp.createSingleStack();
            boolean success = false;

            if (vp.isCrafting()) {
                // Crafting patterns ignore routeMode and go to the first provider in
                // universalProviders with enough accepting empty slots. If none takes the pattern,
                // the blank is refunded and the entry fails.
                if (isVirtual) {
                    long extracted = storageService.getInventory().extract(blankPatternKey, 1, Actionable.MODULATE, source);
                    if (extracted == 0) { failedToInsert.add(vp); continue; }
                }
                for (Object host : universalProviders) {
                    InternalInventory inv = PatternProviderAdapter.getInventory(host);
                    if (tryInsertPatternStack(inv, stackToInsert)) {
                        PatternProviderAdapter.notifyUpdate(host);
                        success = true; distributedCount++; break;
                    }
                }

                if (!success) {
                    if (isVirtual) storageService.getInventory().insert(blankPatternKey, 1, Actionable.MODULATE, source);
                    failedToInsert.add(vp);
                }
                continue;
            }

            // Name routing continues the loop after a success. Every provider whose custom name
            // equals the pattern's provider name and which lacks the pattern gets a copy. Each
            // copy pays its own blank when the entry is virtual, and each adds to
            // distributedCount.
            if (routeMode == 0) {
                String targetName = vp.getProviderName();
                if (targetName != null && !targetName.isEmpty()) {
                    for (Map.Entry<Object, String> entry : providerNames.entrySet()) {
                        if (entry.getValue().equals(targetName)) {
                            InternalInventory inv = PatternProviderAdapter.getInventory(entry.getKey());
                            if (inv != null && !hasPattern(inv, stackToInsert)) {
                                if (isVirtual) {
                                    long extracted = storageService.getInventory().extract(blankPatternKey, 1, Actionable.MODULATE, source);
                                    // Without a blank, this provider is skipped and the next
                                    // matching name is tried.
                                    if (extracted == 0) continue;
                                }
                                if (tryInsertPatternStack(inv, stackToInsert)) {
                                    PatternProviderAdapter.notifyUpdate(entry.getKey()); success = true; distributedCount++; continue;
                                } else {
                                    if (isVirtual) storageService.getInventory().insert(blankPatternKey, 1, Actionable.MODULATE, source);
                                }
                            }
                        }
                    }
                }
            } else if (routeMode == 1) {
                // Machine routing works the same way, matching the pattern's target machine id
                // against each host's neighbor ids; every matching provider without the pattern
                // receives a copy.
                String requiredId = vp.getTargetMachineID();
                if (requiredId != null && !requiredId.isEmpty()) {
                    for (Map.Entry<Object, Set<String>> entry : providerCapabilities.entrySet()) {
                        if (entry.getValue().contains(requiredId)) {
                            InternalInventory inv = PatternProviderAdapter.getInventory(entry.getKey());
                            if (inv != null && !hasPattern(inv, stackToInsert)) {
                                if (isVirtual) {
                                    long extracted = storageService.getInventory().extract(blankPatternKey, 1, Actionable.MODULATE, source);
                                    if (extracted == 0) continue;
                                }
                                if (tryInsertPatternStack(inv, stackToInsert)) {
                                    PatternProviderAdapter.notifyUpdate(entry.getKey()); success = true; distributedCount++; continue;
                                } else {
                                    if (isVirtual) storageService.getInventory().insert(blankPatternKey, 1, Actionable.MODULATE, source);
                                }
                            }
                        }
                    }
                }
            } else {
                // Any other routeMode tries name, then machine id, then any provider, stopping at
                // the first success. The single blank is extracted once up front and returned only
                // if all three steps fail.
                if (isVirtual) {
                    long extracted = storageService.getInventory().extract(blankPatternKey, 1, Actionable.MODULATE, source);
                    if (extracted == 0) { failedToInsert.add(vp); continue; }
                }

                String providerName = vp.getProviderName();
                if (providerName != null && !providerName.isEmpty()) {
                    for (Map.Entry<Object, String> entry : providerNames.entrySet()) {
                        if (entry.getValue().equals(providerName)) {
                            InternalInventory inv = PatternProviderAdapter.getInventory(entry.getKey());
                            if (inv != null && !hasPattern(inv, stackToInsert)) {
                                if (tryInsertPatternStack(inv, stackToInsert)) {
                                    PatternProviderAdapter.notifyUpdate(entry.getKey()); success = true; distributedCount++; break;
                                }
                            }
                        }
                    }
                }

                if (!success) {
                    String requiredId = vp.getTargetMachineID();
                    if (requiredId != null && !requiredId.isEmpty()) {
                        for (Map.Entry<Object, Set<String>> entry : providerCapabilities.entrySet()) {
                            if (entry.getValue().contains(requiredId)) {
                                InternalInventory inv = PatternProviderAdapter.getInventory(entry.getKey());
                                if (inv != null && !hasPattern(inv, stackToInsert)) {
                                    if (tryInsertPatternStack(inv, stackToInsert)) {
                                        PatternProviderAdapter.notifyUpdate(entry.getKey()); success = true; distributedCount++; break;
                                    }
                                }
                            }
                        }
                    }
                }

                if (!success) {
                    // This last step does not apply the hasPattern check used by the two steps
                    // above.
                    for (Object host : universalProviders) {
                        InternalInventory inv = PatternProviderAdapter.getInventory(host);
                        if (tryInsertPatternStack(inv, stackToInsert)) {
                            PatternProviderAdapter.notifyUpdate(host); success = true; distributedCount++; break;
                        }
                    }
                }

                if (!success) {
                    if (isVirtual) storageService.getInventory().insert(blankPatternKey, 1, Actionable.MODULATE, source);
                    failedToInsert.add(vp);
                }
            }

            // For routeMode 0 and 1, this is where a pattern that reached no provider is recorded
            // as failed.
            if (routeMode != -1 && !success) failedToInsert.add(vp);
        }

        // Rebuilds the store with untouched entries first and queued entries appended, so
        // positions shift. A queued entry that succeeded with a count above 1 loses one copy.
        // Virtual entries and failed entries are put back unchanged, so a count-1 entry can be
        // sent again later.
        this.storedPatterns.clear();
        this.storedPatterns.addAll(keepPatterns);

        for (VirtualPattern vp : uniqueQueue) {
            if (failedToInsert.contains(vp)) {
                this.storedPatterns.add(vp);
            } else if (vp.getCount() > 1) {
                vp.setCount(vp.getCount() - 1);
                this.storedPatterns.add(vp);
            } else {
                this.storedPatterns.add(vp);
            }
        }

        rebuildIndexMap();
        m_6596_();
        saveToExternalData();
        syncDataToViewers();

        // When some targets were invalid, the tool's TargetMachines list and TargetCount are
        // rewritten to the valid positions only, keeping their order. The tool container is then
        // notified so the block entity sees the change.
        if (invalidMachineCount > 0 && !addresserTool.m_41619_()) {
            CompoundTag tag = addresserTool.m_41784_();
            ListTag newMachineList = new ListTag();
            for (BlockPos p : validMachineCache) newMachineList.add(NbtUtils.m_129224_(p));
            tag.m_128365_("TargetMachines", newMachineList);
            tag.m_128405_("TargetCount", validMachineCache.size());
            this.toolInventory.m_6596_();
        }

        // 有样板分发成功时，向追踪该区块的客户端发送分发特效 (最多 20 个位置)
        if (distributedCount > 0 && !validMachineCache.isEmpty()) {
            // Effect positions are limited to the first 20 valid ones and sent to clients tracking
            // this block's chunk.
            List<BlockPos> effects = validMachineCache.size() > 20 ? validMachineCache.subList(0, 20) : validMachineCache;
            ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_CHUNK.with(() -> this.f_58857_.m_46745_(this.f_58858_)), new S2CDistributionEffectPacket(effects));
        }

        player.m_213846_(Component.m_237115_("message.pattern_archive.distribute.done").m_130940_(ChatFormatting.GREEN));

        // Crafting runs report copies sent against patterns selected. Other runs report kinds and
        // copies separately, because name and machine routing can send one kind to several
        // providers.
        if (transferMode == 0) {
            player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.stats", distributedCount, totalToDistributeCount).m_130940_(ChatFormatting.GRAY));
        } else {
            player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.stats_kinds", totalToDistributeCount).m_130940_(ChatFormatting.GRAY));
            player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.stats_copies", distributedCount).m_130940_(ChatFormatting.GRAY));
        }

        // duplicateCount sums the surplus copies of held-back crafting patterns, not the number of
        // entries.
        if (duplicateCount > 0) {
            player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.duplicate", duplicateCount).m_130940_(ChatFormatting.AQUA));
        }
        if (!failedToInsert.isEmpty()) {
            if (transferMode == 0) {
                player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.full", failedToInsert.size()).m_130940_(ChatFormatting.RED));
            } else {
                player.m_213846_(Component.m_237110_("message.pattern_archive.distribute.processing_no_target", failedToInsert.size()).m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * All-or-nothing insert of the stack's count as single copies. It collects empty slots that
     * accept one copy and writes only when it has at least as many as the stack count. For
     * example, a stack of 2 and one accepting empty slot writes nothing and returns false. An
     * exception from isItemValid leaves the slot counted as allowed. Each slot gets its own copy
     * through setItemDirect.
     */
    private boolean tryInsertPatternStack(InternalInventory inv, ItemStack stack) {
        if (inv == null || stack.m_41619_()) return false;
        int remain = stack.m_41613_();
        ItemStack singlePattern = stack.m_41777_();
        singlePattern.m_41764_(1);
        List<Integer> validSlots = new ArrayList<>();

        for (int i = 0; i < inv.size(); i++) {
            if (inv.getStackInSlot(i).m_41619_()) {
                boolean isSlotAllowed = true;
                try {
                    // 检查该容器是否接受这个物品
                    isSlotAllowed = inv.isItemValid(i, singlePattern);
                } catch (Throwable ignored) {}

                if (isSlotAllowed) {
                    validSlots.add(i);
                    if (validSlots.size() >= remain) break;
                }
            }
        }

        if (validSlots.size() < remain) return false;

        for (int k = 0; k < remain; k++) {
            // 直接写入空槽位
            inv.setItemDirect(validSlots.get(k), singlePattern.m_41777_());
        }
        return true;
    }

    /**
     * An IActionHost counts when its node is online on the very same grid instance. Failing that,
     * any object for which PatternProviderAdapter returns an inventory also counts, whichever grid
     * it is on.
     */
    private boolean isNodeValid(Object obj, IGrid targetGrid) {
        if (obj == null) return false;
        if (obj instanceof IActionHost host) {
            IGridNode n = host.getActionableNode();
            if (n != null && n.isOnline() && n.getGrid() == targetGrid) {
                return true;
            }
        }
        // 只要能取到样板库存，就视为有效的供应器
        if (PatternProviderAdapter.getInventory(obj) != null) {
            return true;
        }
        return false;
    }

    /**
     * Collects the registry ids of the center block and its six neighbors. The center's id is
     * taken without the state checks that neighbors must pass: m_60795_ false and m_155947_ true.
     * Every id is filtered by isValidMachineId, so cables, providers and interfaces next to a
     * provider do not count as its machine.
     */
    private Set<String> getNeighborBlockIds(Level level, BlockPos center) {
        Set<String> ids = new HashSet<>();
        if (level.m_46749_(center)) {
            BlockState centerState = level.m_8055_(center);
            String cid = ForgeRegistries.BLOCKS.getKey(centerState.m_60734_()).toString();
            if (isValidMachineId(cid)) ids.add(cid);
        }
        for (Direction dir : Direction.values()) {
            BlockPos p = center.m_121945_(dir);
            if (level.m_46749_(p)) {
                BlockState s = level.m_8055_(p);
                if (!s.m_60795_() && s.m_155947_()) {
                    String id = ForgeRegistries.BLOCKS.getKey(s.m_60734_()).toString();
                    if (isValidMachineId(id)) ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Rejects by substring, so any id containing part, pattern_provider or interface anywhere, in
     * any namespace, is excluded, as are ids starting with ae2:cable. A null id yields false.
     */
    private boolean isValidMachineId(String id) {
        if (id == null) return false;
        if (id.startsWith("ae2:cable")) return false;
        if (id.contains("pattern_provider")) return false;
        if (id.contains("interface")) return false;
        if (id.contains("part")) return false;
        return true;
    }

    /**
     * Patterns are not written here, only the UUID of their external record and their count. The
     * addresser slot is always written, as an empty compound when the slot is empty, while aliases
     * are written only when any exist.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128362_("StorageUUID", this.storageUUID);
        tag.m_128405_("PatternCount", this.storedPatterns.size());
        tag.m_128405_("GuiTab", this.savedTabIndex);
        tag.m_128359_("GuiSearch", this.savedSearchQuery);

        CompoundTag toolTag = new CompoundTag();
        if (!this.toolInventory.m_8020_(0).m_41619_()) {
            this.toolInventory.m_8020_(0).m_41739_(toolTag);
        }
        tag.m_128365_("AddresserInventory", toolTag);

        if (!this.modAliasesInMemory.isEmpty()) {
            CompoundTag aliasTag = new CompoundTag();
            for (Map.Entry<String, String> entry : this.modAliasesInMemory.entrySet()) {
                aliasTag.m_128359_(entry.getKey(), entry.getValue());
            }
            tag.m_128365_("ModAliases", aliasTag);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // A legacy tag with the inline pattern list takes priority: its patterns are read
        // directly, a new UUID is assigned and migration is flagged for onLoad. Otherwise, a UUID
        // different from the current one is adopted and its record is loaded. Because the
        // constructor assigns a random UUID, the first load of a saved block almost always takes
        // that path.
        if (tag.m_128425_("StoredVirtualPatterns", 9)) {
            this.storedPatterns.clear();
            ListTag list = tag.m_128437_("StoredVirtualPatterns", 10);
            for (int i = 0; i < list.size(); i++) {
                this.storedPatterns.add(new VirtualPattern(list.m_128728_(i)));
            }
            rebuildIndexMap();
            this.storageUUID = UUID.randomUUID();
            this.needsLegacyMigration = true;
        } else if (tag.m_128403_("StorageUUID")) {
            UUID loadedUUID = tag.m_128342_("StorageUUID");
            if (!this.storageUUID.equals(loadedUUID)) {
                this.storageUUID = loadedUUID;
                this.isDataLoaded = false;
                loadFromExternalData();
            }
        }

        if (tag.m_128441_("GuiTab")) this.savedTabIndex = tag.m_128451_("GuiTab");
        if (tag.m_128441_("GuiSearch")) this.savedSearchQuery = tag.m_128461_("GuiSearch");
        if (tag.m_128425_("AddresserInventory", 10)) this.toolInventory.m_6836_(0, ItemStack.m_41712_(tag.m_128469_("AddresserInventory")));

        // Aliases are cleared even when the tag has none, matching the save that omits an empty
        // map.
        this.modAliasesInMemory.clear();
        if (tag.m_128425_("ModAliases", 10)) {
            CompoundTag aliasTag = tag.m_128469_("ModAliases");
            for (String key : aliasTag.m_128431_()) {
                this.modAliasesInMemory.put(key, aliasTag.m_128461_(key));
            }
        }
    }

    /**
     * Returns one page of the patterns that pass the tab and search filter. Tab 0 keeps crafting
     * patterns, tab 1 the others, and any other tab keeps all. A query starting with @ and longer
     * than one character matches target mod ids or their aliases through PinyinSearchHelper. Any
     * other query is a case-insensitive substring test on output names. Matches before startIndex
     * are skipped, so startIndex 20 and limit 10 yield matches 20 to 29. Each tag carries
     * _ServerIndex, its position in storedPatterns.
     */
    public List<CompoundTag> getPagedPatterns(int tabIndex, String searchQuery, int startIndex, int limit) {
        List<CompoundTag> pagedResult = new ArrayList<>();
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        boolean hasQuery = !query.isEmpty();
        boolean isModSearch = hasQuery && query.startsWith("@") && query.length() > 1;
        String searchToken = isModSearch ? query.substring(1) : query;

        int matchCount = 0;
        int realIndex = 0;

        for (VirtualPattern vp : this.storedPatterns) {
            boolean matched = true;
            if (tabIndex == 0 && !vp.isCrafting()) matched = false;
            else if (tabIndex == 1 && vp.isCrafting()) matched = false;
            else if (hasQuery) {
                if (isModSearch) {
                    boolean matchMod = false;
                    for (String modId : vp.getTargetModIds()) {
                        if (PinyinSearchHelper.matches(modId, searchToken) ||
                                (this.modAliasesInMemory.containsKey(modId) && PinyinSearchHelper.matches(this.modAliasesInMemory.get(modId), searchToken))) {
                            matchMod = true; break;
                        }
                    }
                    if (!matchMod) matched = false;
                } else {
                    boolean matchOutput = false;
                    for (String outName : vp.getOutputNames()) {
                        if (outName.toLowerCase(Locale.ROOT).contains(searchToken)) { matchOutput = true; break; }
                    }
                    if (!matchOutput) matched = false;
                }
            }

            if (matched) {
                if (matchCount >= startIndex) {
                    CompoundTag syncTag = vp.getPayloadForSync().m_6426_();
                    syncTag.m_128405_("_ServerIndex", realIndex);
                    pagedResult.add(syncTag);
                    // The size check follows the add, so a limit of zero or less still returns the
                    // first match.
                    if (pagedResult.size() >= limit) break;
                }
                matchCount++;
            }
            realIndex++;
        }
        return pagedResult;
    }

    /**
     * Counts matches with the same filter as getPagedPatterns; the two must change together, or
     * page totals and page contents will disagree.
     */
    public int getFilteredTotalCount(int tabIndex, String searchQuery) {
        int count = 0;
        String query = searchQuery == null ? "" : searchQuery.trim().toLowerCase(Locale.ROOT);
        boolean hasQuery = !query.isEmpty();
        boolean isModSearch = hasQuery && query.startsWith("@") && query.length() > 1;
        String searchToken = isModSearch ? query.substring(1) : query;

        for (VirtualPattern vp : this.storedPatterns) {
            boolean matched = true;
            if (tabIndex == 0 && !vp.isCrafting()) matched = false;
            else if (tabIndex == 1 && vp.isCrafting()) matched = false;
            else if (hasQuery) {
                if (isModSearch) {
                    boolean matchMod = false;
                    for (String modId : vp.getTargetModIds()) {
                        if (PinyinSearchHelper.matches(modId, searchToken) ||
                                (this.modAliasesInMemory.containsKey(modId) && PinyinSearchHelper.matches(this.modAliasesInMemory.get(modId), searchToken))) {
                            matchMod = true; break;
                        }
                    }
                    if (!matchMod) matched = false;
                } else {
                    boolean matchOutput = false;
                    for (String outName : vp.getOutputNames()) {
                        if (outName.toLowerCase(Locale.ROOT).contains(searchToken)) { matchOutput = true; break; }
                    }
                    if (!matchOutput) matched = false;
                }
            }
            if (matched) count++;
        }
        return count;
    }

    @Override public CompoundTag m_5995_() { return m_187482_(); }

    /**
     * Runs only when f_46443_ is false, and passes the current state as both the old and the new
     * state.
     */
    public void syncToClient() {
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.m_58899_(), this.m_58900_(), this.m_58900_(), 3);
        }
    }

    /**
     * Notifies one player with an S2CReceptacleUpdateNotifyPacket for this position, then calls
     * syncToClient.
     */
    public void syncDataToSinglePlayer(ServerPlayer sp) {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new S2CReceptacleUpdateNotifyPacket(this.f_58858_));
        syncToClient();
    }

    /**
     * Finds players in this level whose f_36096_ is a PatternReceptacleMenu for this position and
     * sends each of them the update notification. syncToClient runs either way, and it is the only
     * step when there are no viewers.
     */
    public void syncDataToViewers() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        List<ServerPlayer> viewers = new ArrayList<>();
        for (Player p : this.f_58857_.m_6907_()) {
            if (p instanceof ServerPlayer sp) {
                if (sp.f_36096_ instanceof PatternReceptacleMenu menu && menu.pos.equals(this.f_58858_)) {
                    viewers.add(sp);
                }
            }
        }

        if (viewers.isEmpty()) { syncToClient(); return; }

        S2CReceptacleUpdateNotifyPacket packet = new S2CReceptacleUpdateNotifyPacket(this.f_58858_);
        for (ServerPlayer sp : viewers) {
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), packet);
        }

        syncToClient();
    }

    @Nullable @Override public Packet<ClientGamePacketListener> m_58483_() { return ClientboundBlockEntityDataPacket.m_195640_(this); }
    @Override public Component m_5446_() { return Component.m_237115_("block.pattern_archive.pattern_receptacle"); }
    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new PatternReceptacleMenu(containerId, playerInventory, this.f_58858_);
    }
}
