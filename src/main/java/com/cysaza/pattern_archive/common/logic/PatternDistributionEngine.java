/*
 * Places patterns stored in a routing hub into the inventories that PatternProviderAdapter finds
 * at a player's chosen machine positions. executeDistribution filters the hub's stored patterns by
 * transfer mode, mod ids, route filter and the player's active group choices.
 * performActualDistribution then drops crafting patterns already on the grid and indexes the
 * target hosts by custom name and by the machine block ids at and around them. Insertion runs in
 * slices of 50 patterns on the server thread, and each slice schedules the next; the counters, the
 * failure list and the set of touched positions are shared across slices. The last slice calls
 * finalizeDistribution, which prunes the tool's target list, sends an effect packet and reports
 * totals, and every inserted copy uses up one blank pattern from grid storage, which is given back
 * if insertion fails.
 */
package com.cysaza.pattern_archive.common.logic;

import appeng.api.config.Actionable;
import appeng.api.crafting.PatternDetailsHelper;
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
import appeng.util.inv.FilteredInternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.network.payload.DistributionEffectPayload;
import com.cysaza.pattern_archive.util.MachineTargetHelper;
import com.cysaza.pattern_archive.util.PatternProviderAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Nameable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Has only static methods and keeps no fields, so each run carries all of its state through method
 * parameters.
 */
public class PatternDistributionEngine {

    /**
     * Chooses which stored patterns qualify and hands them on. transferMode 0 picks crafting
     * patterns and 1 picks processing patterns; any other value picks none and ends with the
     * no-patterns message. An empty selectedModIds turns the mod filter off. routeMode applies
     * only to processing patterns: 0 matches the provider name, 1 matches machine group ids and 2
     * accepts all. Any other routeMode rejects every processing pattern.
     */
    public static void executeDistribution(
            PatternRoutingHubBlockEntity hub,
            ServerPlayer player,
            List<BlockPos> targetMachines, ItemStack addresserTool, int transferMode, int routeMode,
            List<String> selectedModIds, List<String> routeFilterList) {
        // Stops with a message when the hub has no node or its grid is not running, since nothing
        // could be extracted or inserted.
        IGridNode myNode = hub.getActionableNode();
        if (myNode == null || !myNode.isOnline() || myNode.getGrid() == null) {
            player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.offline").withStyle(ChatFormatting.RED));
            return;
        }

        // Copies the lists into hash sets so the membership tests inside the per-pattern loops are
        // constant time.
        Set<String> fastModIds = new HashSet<>(selectedModIds);
        Set<String> fastRouteList = new HashSet<>(routeFilterList);
        
        // Maps a route key to the group the player chose for it. A player with no choices gets an
        // empty map, so every processing pattern fails the allowed check below.
        Map<String, String> myPrefs = hub.getGroupManager().playerActiveGroups.getOrDefault(player.getUUID(), Collections.emptyMap());
        List<IVirtualPattern> patternsToDistribute = new ArrayList<>();
        // Records, for each processing pattern, the route keys that admitted it; the batch step
        // routes only along these keys.
        Map<IVirtualPattern, Set<String>> activeMachineRoutesMap = new HashMap<>();
        
        for (IVirtualPattern vp : hub.getGroupManager().storedPatterns) {
            // Patterns flagged pending fix are never distributed.
            if (vp.isPendingFix()) continue;
            if (!((transferMode == 0 && vp.isCrafting()) || (transferMode == 1 && !vp.isCrafting()))) continue;
            
            boolean passMod = true;
            // A pattern passes when any one of its target mod ids is selected. For example,
            // selected {a} with target ids {b, a} passes.
            if (!fastModIds.isEmpty()) {
                passMod = false;
                for (String mid : vp.getTargetModIds()) {
                    if (fastModIds.contains(mid)) { passMod = true; break; }
                }
            }
            if (!passMod) continue;

            if (!vp.isCrafting()) {
                boolean passRoute = false;
                if (routeMode == 0) {
                    passRoute = fastRouteList.contains(vp.getProviderName());
                } else if (routeMode == 1) {
                    CompoundTag rawPayload = vp.getPayloadForSync();
                    if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                        ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                        for (int i = 0; i < cats.size(); i++) {
                            ListTag gList = cats.getCompound(i).getList("groupList", Tag.TAG_STRING);
                            for (int j = 0; j < gList.size(); j++) {
                                if (fastRouteList.contains(gList.getString(j))) {
                                    passRoute = true;
                                    break;
                                }
                            }
                            if (passRoute) break;
                        }
                    } else {
                        for (String groupID : vp.getTargetMachineGroup()) {
                            if (fastRouteList.contains(groupID)) { 
                                passRoute = true; break; 
                            }
                        }
                    }
                } else if (routeMode == 2) {
                    passRoute = true; 
                }
                if (!passRoute) continue;

                // This second gate is separate from the route filter. The pattern's AE key string
                // must belong to the group the player chose for at least one of its route keys,
                // and only keys the hub knows in patternGroups count.
                boolean allowed = false;
                Set<String> activeRoutes = new HashSet<>();
                
                // The provider route key is skipped when it is empty.
                String routeKey0 = vp.getRouteKeyProvider();
                if (!routeKey0.isEmpty() && myPrefs.containsKey(routeKey0) && hub.getGroupManager().patternGroups.containsKey(routeKey0)) {
                    // validSet is null when the player's chosen group name is not present under
                    // this key, and the key then admits nothing.
                    Set<String> validSet = hub.getGroupManager().patternGroups.get(routeKey0).get(myPrefs.get(routeKey0));
                    if (validSet != null && validSet.contains(vp.getAEKeyString())) {
                        allowed = true;
                        activeRoutes.add(routeKey0);
                    }
                }
                
                CompoundTag rawPayload = vp.getPayloadForSync();
                List<String> routeKeys1 = new ArrayList<>();
                // Machine route keys are "1_" plus each category's primaryId, so primaryId "x"
                // gives "1_x". Legacy payloads use the single machine route key instead.
                if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                    ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                    for (int i = 0; i < cats.size(); i++) {
                        routeKeys1.add("1_" + cats.getCompound(i).getString("primaryId"));
                    }
                } else {
                    String oldKey = vp.getRouteKeyMachine();
                    if (!oldKey.isEmpty()) routeKeys1.add(oldKey);
                }

                // Every key that admits the pattern is recorded, not only the first, so the
                // pattern can later reach targets through several routes.
                for (String rk1 : routeKeys1) {
                    if (myPrefs.containsKey(rk1) && hub.getGroupManager().patternGroups.containsKey(rk1)) {
                        Set<String> validSet = hub.getGroupManager().patternGroups.get(rk1).get(myPrefs.get(rk1));
                        if (validSet != null && validSet.contains(vp.getAEKeyString())) {
                            allowed = true;
                            activeRoutes.add(rk1);
                        }
                    }
                }

                if (!allowed) continue;
                activeMachineRoutesMap.put(vp, activeRoutes);
            }
            
            // Crafting patterns reach this point with only the mode and mod filters applied.
            patternsToDistribute.add(vp);
        }

        // Both transfer modes use the same message key here.
        if (patternsToDistribute.isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.no_crafting").withStyle(ChatFormatting.YELLOW));
            return;
        }

        player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.calculating").withStyle(ChatFormatting.AQUA));
        performActualDistribution(hub, player, targetMachines, addresserTool, transferMode, routeMode, patternsToDistribute, activeMachineRoutesMap);
    }

    /**
     * Builds the deduplicated queue and the target indexes, then starts batch processing at index
     * 0. The grid is read again here, so a hub that went offline in the meantime stops without a
     * message.
     */
    private static void performActualDistribution(
            PatternRoutingHubBlockEntity hub,
            ServerPlayer player,
            List<BlockPos> targetMachines, ItemStack addresserTool, int transferMode, int routeMode,
            List<IVirtualPattern> patternsToDistribute,
            Map<IVirtualPattern, Set<String>> activeMachineRoutesMap) {
            
        IGridNode myNode = hub.getActionableNode();
        if (myNode == null || !myNode.isOnline() || myNode.getGrid() == null) return;
        IGrid myGrid = myNode.getGrid();
        Level level = hub.getLevel();

        // Collects the keys of crafting patterns already held in any provider inventory on the
        // grid. This scan runs only when the queue holds crafting patterns, because processing
        // patterns are not deduplicated this way.
        Set<AEItemKey> existingCraftingPatternKeys = new HashSet<>();
        if (patternsToDistribute.stream().anyMatch(IVirtualPattern::isCrafting)) {
            for (IGridNode gridNode : myGrid.getNodes()) {
                InternalInventory inv = PatternProviderAdapter.getInventory(gridNode.getOwner());
                if (inv != null) {
                    for (int i = 0; i < inv.size(); i++) {
                        ItemStack stack = inv.getStackInSlot(i);
                        if (!stack.isEmpty()) {
                            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                            // Only items registered as ae2:crafting_pattern are collected.
                            if ("ae2:crafting_pattern".equals(itemId)) {
                                AEItemKey key = AEItemKey.of(stack);
                                if (key != null) existingCraftingPatternKeys.add(key);
                            }
                        }
                    }
                }
            }
        }

        List<IVirtualPattern> uniqueQueue = new ArrayList<>();
        final int[] duplicateCount = {0};

        // A crafting pattern is dropped when its key is already on the grid or earlier in this
        // queue, because each key is added once its pattern is queued. For example, keys A, B, A
        // with B already on the grid queue only the first A and count two duplicates. A pattern
        // with a null key is always queued.
        for (IVirtualPattern vp : patternsToDistribute) {
            if (vp.isCrafting()) {
                AEItemKey key = vp.getAEKey();
                if (key != null && existingCraftingPatternKeys.contains(key)) {
                    duplicateCount[0]++;
                    continue;
                }
                if (key != null) existingCraftingPatternKeys.add(key);
                uniqueQueue.add(vp);
            } else {
                uniqueQueue.add(vp);
            }
        }

        // providerCapabilities maps a host to the routable block ids around its position, and
        // providerNames maps it to its custom name. universalProviders lists every host with a
        // pattern inventory in target order, and hostToPosMap maps each host back to its position
        // for the effects.
        Map<Object, Set<String>> providerCapabilities = new HashMap<>();
        Map<Object, String> providerNames = new HashMap<>();
        List<Object> universalProviders = new ArrayList<>();
        List<BlockPos> validMachineCache = new ArrayList<>();
        int[] invalidMachineCount = { 0 };
        
        Map<Object, BlockPos> hostToPosMap = new HashMap<>();

        for (BlockPos targetPos : targetMachines) {
            // An unloaded position, or a hub with no level, counts as invalid and is later pruned
            // from the tool.
            if (level == null || !level.isLoaded(targetPos)) {
                invalidMachineCount[0]++;
                continue;
            }

            List<Object> validHosts = new ArrayList<>();
            BlockEntity be = level.getBlockEntity(targetPos);
            
            // The block entity itself and the part on each of its six sides are candidates, so one
            // position can yield several hosts.
            if (isNodeValid(be, myGrid)) validHosts.add(be);
            
            if (be instanceof IPartHost partHost) {
                for (Direction dir : Direction.values()) {
                    IPart part = partHost.getPart(dir);
                    if (isNodeValid(part, myGrid)) validHosts.add(part);
                }
            }

            // A position with no usable host counts as invalid. A valid position stays in the tool
            // even if none of its hosts exposes an inventory.
            if (validHosts.isEmpty()) {
                invalidMachineCount[0]++;
                continue;
            }

            validMachineCache.add(targetPos);

            for (Object host : validHosts) {
                InternalInventory inv = PatternProviderAdapter.getInventory(host);
                if (inv == null) continue;

                // Neighbour ids depend only on the position, so all hosts at one position share
                // one capability set. A host with no routable neighbours gets no entry and cannot
                // be reached by group routing.
                Set<String> neighborIds = getNeighborBlockIds(level, targetPos);
                if (!neighborIds.isEmpty()) providerCapabilities.put(host, neighborIds);
                // Only hosts with a custom name can be reached by provider-name routing.
                if (host instanceof Nameable nameable && nameable.hasCustomName()) providerNames.put(host, nameable.getCustomName().getString());
                universalProviders.add(host);
                hostToPosMap.put(host, targetPos);
            }
        }

        // Inverts providerNames so that one name lists every host that carries it; hosts that
        // share a name all receive the pattern.
        Map<String, List<Object>> machineNameDict = new HashMap<>();
        for(Map.Entry<Object, String> entry : providerNames.entrySet()) {
            machineNameDict.computeIfAbsent(entry.getValue(), k -> new ArrayList<>()).add(entry.getKey());
        }

        // Every batch shares these collections and counters and fills them in place. The
        // one-element arrays let the counts keep growing while they are passed on to later
        // batches.
        List<IVirtualPattern> failedToInsert = new ArrayList<>();
        final int[] distributedCount = { 0 };
        Set<BlockPos> actuallyInserted = new HashSet<>();

        processDistributionBatchRecursively(
                hub, player,
                addresserTool, transferMode, routeMode,
                uniqueQueue, 0,
                machineNameDict, providerCapabilities, universalProviders, validMachineCache,
                failedToInsert, distributedCount,
                duplicateCount[0],
                patternsToDistribute.size(),
                invalidMachineCount[0],
                hostToPosMap, actuallyInserted,
                activeMachineRoutesMap);
    }

    // Processes the queue in batches of 50 on the server thread, scheduling the next batch after a short delay.
    private static void processDistributionBatchRecursively(
            PatternRoutingHubBlockEntity hub,
            ServerPlayer player,
            ItemStack addresserTool,
            int transferMode, int routeMode,
            List<IVirtualPattern> uniqueQueue, int startIndex,
            Map<String, List<Object>> machineNameDict,
            Map<Object, Set<String>> providerCapabilities,
            List<Object> universalProviders,
            List<BlockPos> validMachineCache,
            List<IVirtualPattern> failedToInsert,
            int[] distributedCount,
            int duplicateCount,
            int totalRequested,
            int invalidMachineCount,
            Map<Object, BlockPos> hostToPosMap,
            Set<BlockPos> actuallyInserted,
            Map<IVirtualPattern, Set<String>> activeMachineRoutesMap) {

        // A removed hub ends the run without a final report.
        if (hub.isRemoved()) return;

        // For example, 120 queued patterns run as slices 0–50, 50–100 and 100–120, and the third
        // slice finalizes. An empty queue gives an empty slice and finalizes at once. The slice is
        // a view of a queue that is not changed after it is built.
        int endIndex = Math.min(startIndex + 50, uniqueQueue.size());
        List<IVirtualPattern> currentBatch = uniqueQueue.subList(startIndex, endIndex);

        // Grid and inventory work is posted to the server thread; the delayed follow-up below
        // starts on another thread and comes back through this call.
        player.server.execute(() -> {
            try {
                IGridNode myNode = hub.getActionableNode();
                // Going offline partway through stops the run silently: later slices are not
                // scheduled and no summary is sent.
                if (myNode == null || !myNode.isOnline() || myNode.getGrid() == null) return;

                IStorageService storageService = myNode.getGrid().getService(IStorageService.class);
                // Extractions and insertions are made on behalf of the hub as a machine source.
                IActionSource source = IActionSource.ofMachine(hub);
                AEItemKey blankPatternKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

                for (IVirtualPattern vp : currentBatch) {
                    ItemStack stackToInsert = vp.createSingleStack();

                    // A crafting pattern goes to the first host in target order that accepts one
                    // copy; routing data is ignored.
                    if (vp.isCrafting()) {
                        // One blank pattern is taken before each insertion, and without a blank
                        // the pattern fails.
                        long extracted = storageService.getInventory().extract(blankPatternKey, 1, Actionable.MODULATE, source);
                        if (extracted == 0) {
                            failedToInsert.add(vp);
                            continue;
                        }

                        boolean success = false;
                        for (Object host : universalProviders) {
                            if (tryInsertPatternStack(PatternProviderAdapter.getInventory(host), stackToInsert)) {
                                PatternProviderAdapter.notifyUpdate(host);
                                success = true;
                                distributedCount[0]++;
                                actuallyInserted.add(hostToPosMap.get(host)); 
                                break;
                            }
                        }

                        // When no host had room, the blank is put back into storage.
                        if (!success) {
                            storageService.getInventory().insert(blankPatternKey, 1, Actionable.MODULATE, source);
                            failedToInsert.add(vp);
                        }
                        continue;
                    }

                    boolean processedAtLeastOnce = false;
                    List<Object> validTargets = new ArrayList<>();
                    
                    // Only routes recorded in executeDistribution are followed, so a pattern
                    // missing from the map gets no targets.
                    Set<String> activeRoutesForVP = activeMachineRoutesMap.getOrDefault(vp, Collections.emptySet());

                    // With routeMode 2, provider-name targets and machine-group targets are
                    // combined in one list.
                    if (routeMode == 0 || routeMode == 2) {
                        String rk0 = vp.getRouteKeyProvider();
                        if (!rk0.isEmpty() && activeRoutesForVP.contains(rk0)) {
                            String targetName = vp.getProviderName();
                            if (targetName != null && !targetName.isEmpty() && machineNameDict.containsKey(targetName)) {
                                validTargets.addAll(machineNameDict.get(targetName));
                            }
                        }
                    }

                    if (routeMode == 1 || routeMode == 2) {
                        CompoundTag rawPayload = vp.getPayloadForSync();
                        if (rawPayload.contains("_CompatibleCategories", Tag.TAG_LIST)) {
                            ListTag cats = rawPayload.getList("_CompatibleCategories", Tag.TAG_COMPOUND);
                            for (int i = 0; i < cats.size(); i++) {
                                CompoundTag catTag = cats.getCompound(i);
                                String catRouteKey = "1_" + catTag.getString("primaryId");
                                // A category is used only if its derived key was one of the
                                // admitting routes. Its hosts are those whose neighbour block ids
                                // share at least one id with the category's groupList, and the
                                // contains check keeps any host from being listed twice.
                                if (activeRoutesForVP.contains(catRouteKey)) {
                                    ListTag gList = catTag.getList("groupList", Tag.TAG_STRING);
                                    Set<String> checkGroup = new HashSet<>();
                                    for (int k = 0; k < gList.size(); k++) checkGroup.add(gList.getString(k));
                                    
                                    for (Map.Entry<Object, Set<String>> entry : providerCapabilities.entrySet()) {
                                        if (!Collections.disjoint(entry.getValue(), checkGroup) && !validTargets.contains(entry.getKey())) {
                                            validTargets.add(entry.getKey());
                                        }
                                    }
                                }
                            }
                        } else {
                            String oldKey = vp.getRouteKeyMachine();
                            // Legacy payloads use the pattern's target machine group in the same
                            // overlap test.
                            if (activeRoutesForVP.contains(oldKey)) {
                                Set<String> rGroup = vp.getTargetMachineGroup();
                                if (!rGroup.isEmpty()) {
                                    for (Map.Entry<Object, Set<String>> entry : providerCapabilities.entrySet()) {
                                        if (!Collections.disjoint(entry.getValue(), rGroup) && !validTargets.contains(entry.getKey())) {
                                            validTargets.add(entry.getKey());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Unlike a crafting pattern, a processing pattern is copied into every
                    // matching host that lacks it, using one blank per copy.
                    for (Object host : validTargets) {
                        InternalInventory inv = PatternProviderAdapter.getInventory(host);
                        if (inv == null) continue;
                        // A host that already holds an equal pattern is skipped without spending a
                        // blank.
                        if (hasPattern(inv, stackToInsert)) continue;

                        long extracted = storageService.getInventory().extract(blankPatternKey, 1, Actionable.MODULATE, source);
                        // Running out of blanks skips this pattern's remaining targets, but later
                        // patterns still try to extract.
                        if (extracted <= 0) break;

                        if (tryInsertPatternStack(inv, stackToInsert)) {
                            PatternProviderAdapter.notifyUpdate(host);
                            distributedCount[0]++;
                            processedAtLeastOnce = true;
                            actuallyInserted.add(hostToPosMap.get(host)); 
                        } else {
                            storageService.getInventory().insert(blankPatternKey, 1, Actionable.MODULATE, source);
                        }
                    }

                    // A pattern counts as failed when no copy was placed, including when every
                    // target already held it or it had no targets.
                    if (!processedAtLeastOnce) {
                        failedToInsert.add(vp);
                    }
                }

                // If patterns remain, the next slice is scheduled 50 ms later, so a large queue is
                // not handled in one server task.
                if (endIndex < uniqueQueue.size()) {
                    CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS).execute(() -> {
                        processDistributionBatchRecursively(hub, player, addresserTool, transferMode, routeMode, uniqueQueue, endIndex, machineNameDict, providerCapabilities, universalProviders, validMachineCache, failedToInsert, distributedCount, duplicateCount, totalRequested, invalidMachineCount, hostToPosMap, actuallyInserted, activeMachineRoutesMap);
                    });
                } else {
                    finalizeDistribution(hub, player, addresserTool, validMachineCache, transferMode, totalRequested, distributedCount[0], duplicateCount, failedToInsert, invalidMachineCount, actuallyInserted);
                }
            } catch (Exception e) {
                PatternArchive.LOGGER.error("分发批切片引擎崩溃", e);
                player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.error.generic", e.getMessage()).withStyle(ChatFormatting.RED));
            }
        });
    }

    /**
     * Reports the outcome; only the final slice calls it.
     */
    private static void finalizeDistribution(
            PatternRoutingHubBlockEntity hub,
            ServerPlayer player,
            ItemStack addresserTool,
            List<BlockPos> validMachineCache,
            int transferMode,
            int totalToDistributeCount,
            int distributedCount,
            int duplicateCount,
            List<IVirtualPattern> failedToInsert,
            int invalidMachineCount,
            Set<BlockPos> actuallyInserted) {
        
        // When any target was invalid, the tool's stored target list is replaced with only the
        // positions that passed, and the hub's tool inventory is marked changed.
        if (invalidMachineCount > 0 && !addresserTool.isEmpty()) {
            addresserTool.set(ModComponents.TARGET_MACHINES.get(), validMachineCache);
            hub.toolInventory.setChanged();
        }

        // Effects are sent only when something was inserted, and they go to every player tracking
        // the hub's chunk.
        if (distributedCount > 0 && !actuallyInserted.isEmpty() && hub.getLevel() instanceof ServerLevel serverLevel) {
            List<BlockPos> effects = new ArrayList<>(actuallyInserted);
            // At most 20 positions are sent. They come from a hash set, so target order does not
            // decide which 20.
            if (effects.size() > 20) effects = effects.subList(0, 20); 
            
            PacketDistributor.sendToPlayersTrackingChunk(
                serverLevel,
                new ChunkPos(hub.getBlockPos()),
                new DistributionEffectPayload(effects)
            );
        }

        player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.done").withStyle(ChatFormatting.GREEN));
        // Crafting mode reports copies placed against patterns selected, a total that includes
        // skipped duplicates. Processing mode reports kinds and copies separately, because one
        // pattern may go into many hosts.
        if (transferMode == 0) {
            player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.stats", distributedCount, totalToDistributeCount).withStyle(ChatFormatting.GRAY));
        } else {
            player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.stats_kinds", totalToDistributeCount).withStyle(ChatFormatting.GRAY));
            player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.stats_copies", distributedCount).withStyle(ChatFormatting.GRAY));
        }
        
        if (duplicateCount > 0) {
            player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.duplicate", duplicateCount).withStyle(ChatFormatting.AQUA));
        }
        if (!failedToInsert.isEmpty()) {
            if (transferMode == 0) {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.full", failedToInsert.size()).withStyle(ChatFormatting.RED));
            } else {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.distribute.processing_no_target", failedToInsert.size()).withStyle(ChatFormatting.YELLOW));
            }
        }
    }

    /**
     * Wraps the inventory so it accepts only encoded patterns, then inserts a copy so the caller's
     * stack is left unchanged. Success means the leftover is smaller than the input; for example,
     * a one-item stack that leaves an empty remainder counts as inserted.
     */
    private static boolean tryInsertPatternStack(InternalInventory inv, ItemStack stack) {
        if (inv == null || stack.isEmpty()) return false;

        FilteredInternalInventory filteredInv = new FilteredInternalInventory(inv, new IAEItemFilter() {
            @Override public boolean allowExtract(InternalInventory inv, int slot, int amount) { return true; }
            @Override public boolean allowInsert(InternalInventory inv, int slot, ItemStack stack) {
                return !stack.isEmpty() && PatternDetailsHelper.isEncodedPattern(stack);
            }
        });

        ItemStack toInsert = stack.copy();
        ItemStack remain = filteredInv.addItems(toInsert);
        return remain.getCount() < stack.getCount();
    }

    /**
     * Returns true as soon as any slot's AE item key equals the pattern's key.
     */
    private static boolean hasPattern(InternalInventory inv, ItemStack patternStack) {
        if (inv == null || patternStack.isEmpty()) return false;
        AEItemKey key = AEItemKey.of(patternStack);
        if (key == null) return false;
        for (int i = 0; i < inv.size(); i++) {
            if (key.equals(AEItemKey.of(inv.getStackInSlot(i)))) return true;
        }
        return false;
    }

    /**
     * A host passes if its actionable node is online on the given grid. Failing that, any object
     * the adapter finds a pattern inventory for passes, whatever its grid.
     */
    private static boolean isNodeValid(Object obj, IGrid targetGrid) {
        if (obj == null) return false;
        if (obj instanceof IActionHost host) {
            IGridNode n = host.getActionableNode();
            if (n != null && n.isOnline() && n.getGrid() == targetGrid) return true;
        }
        return PatternProviderAdapter.getInventory(obj) != null;
    }

    /**
     * Collects routable block ids from the target block and its six neighbours. A neighbour must
     * be non-air and have a block entity, while the centre block only needs to be loaded and pass
     * the id check.
     */
    private static Set<String> getNeighborBlockIds(Level level, BlockPos center) {
        Set<String> ids = new HashSet<>();
        if (level.isLoaded(center)) {
            BlockState centerState = level.getBlockState(center);
            String cid = BuiltInRegistries.BLOCK.getKey(centerState.getBlock()).toString();
            if (isValidMachineId(cid)) ids.add(cid);
        }
        for (Direction dir : Direction.values()) {
            BlockPos p = center.relative(dir);
            if (level.isLoaded(p)) {
                BlockState s = level.getBlockState(p);
                if (!s.isAir() && s.hasBlockEntity()) {
                    String id = BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();
                    if (isValidMachineId(id)) ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * Sends every routable-id check in this class through MachineTargetHelper.
     */
    private static boolean isValidMachineId(String id) {
        return MachineTargetHelper.isValidRoutingTarget(id);
    }
}
