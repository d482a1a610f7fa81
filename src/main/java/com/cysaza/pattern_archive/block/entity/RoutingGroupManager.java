/*
 * Holds one owner's routing archive in memory: the stored virtual patterns with an index by item
 * key, named groups of pattern key strings under each route key, each player's chosen group per
 * route key, and mod aliases. The archive is loaded from the owner's external file, and edits mark
 * it dirty. serverTick writes it asynchronously once 5000 ms pass without a new change, while
 * forceSaveNow writes it at once. Edits that remove or rebuild patterns run purgeGhostData before
 * rebuildIndexMap, so stale group members and player choices are dropped, and then refresh every
 * hub registered for the owner.
 */
package com.cysaza.pattern_archive.block.entity;

import appeng.api.stacks.AEItemKey;

import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.util.VirtualPattern;
import com.cysaza.pattern_archive.util.codec.PatternDataConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public class RoutingGroupManager {
    public final UUID ownerUUID;

    /**
     * Debounce state for saving: the flag says unsaved edits exist and the timestamp records the
     * most recent edit.
     */
    private boolean needsExternalSave = false;
    private long lastModifiedTime = 0;

    /**
     * Insertion order matters because list positions are the indices used by extractOnePattern,
     * destroyPattern and applyRoutingFix; patterns without an item key are kept here but never
     * indexed.
     */
    public final List<VirtualPattern> storedPatterns = new ArrayList<>();
    public final Map<AEItemKey, VirtualPattern> patternIndexMap = new HashMap<>();

    /**
     * Route key, then group name in insertion order, then the set of member pattern key strings; a
     * LinkedHashMap is needed so a rename can keep the group in its position.
     */
    public final Map<String, LinkedHashMap<String, Set<String>>> patternGroups = new ConcurrentHashMap<>();
    /**
     * Per player: route key mapped to the name of that player's active group under it.
     */
    public final Map<UUID, Map<String, String>> playerActiveGroups = new ConcurrentHashMap<>();
    public final Map<String, String> modAliasesInMemory = new LinkedHashMap<>();

    public RoutingGroupManager(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    /**
     * loadData returns an empty tag for a missing or unreadable file, so this path never sees
     * null; groups, player choices and aliases are replaced only when a "GroupData" entry exists.
     */
    public void loadFromExternalData(ServerLevel level) {
        CompoundTag fullData = RoutingHubDataManager.loadData(level, ownerUUID);

        this.storedPatterns.clear();
        // 9 = 列表标签, 10 = 复合标签
        if (fullData.m_128425_("patterns", 9)) {
            ListTag list = fullData.m_128437_("patterns", 10);
            for (int i = 0; i < list.size(); i++) {
                this.storedPatterns.add(new VirtualPattern(list.m_128728_(i)));
            }
        }
        // The index is rebuilt because the list was just replaced wholesale.
        this.rebuildIndexMap();

        if (fullData.m_128441_("GroupData")) {
            this.loadGroups(fullData.m_128469_("GroupData"));
        }
    }

    /**
     * 标记数据待保存
     */
    public void markDirty() {
        this.needsExternalSave = true;
        // Refreshing the timestamp on every call pushes the save back, so a burst of edits
        // produces one write after the burst ends.
        this.lastModifiedTime = System.currentTimeMillis();
    }

    /**
     * 由全局管家统一调度的防抖保存
     */
    public void serverTick(ServerLevel level) {
        // Example: an edit at t=10000 ms lets a tick at 12000 skip and a tick at 15000 save; a
        // further edit at 14000 moves the save to 19000 or later.
        if (this.needsExternalSave && (System.currentTimeMillis() - this.lastModifiedTime >= 5000)) {
            saveToExternalData(level);
            // The flag is cleared as soon as the write is queued; an edit made while the write
            // runs sets it again and is saved later.
            this.needsExternalSave = false;
        }
    }

    /**
     * 供全局管家在服务器关服时紧急调用
     */
    public void forceSaveNow(ServerLevel level) {
        // Unlike saveToExternalData, this path never deletes the file and blocks until the write
        // finishes; an empty archive is written as an empty pattern list and an empty group tag.
        if (this.needsExternalSave) {
            CompoundTag dataToSave = new CompoundTag();
            ListTag list = new ListTag();
            for (VirtualPattern vp : this.storedPatterns) {
                list.add(vp.getPayload());
            }
            dataToSave.m_128365_("patterns", list);
            dataToSave.m_128365_("GroupData", saveGroups());
            RoutingHubDataManager.saveDataSync(level, ownerUUID, dataToSave);
            this.needsExternalSave = false;
        }
    }

    private void saveToExternalData(ServerLevel level) {
        // When patterns, groups and aliases are all empty, the owner's file is removed instead of
        // being written.
        if (this.storedPatterns.isEmpty() && this.patternGroups.isEmpty() && this.modAliasesInMemory.isEmpty()) {
            RoutingHubDataManager.deleteDataAsync(level, ownerUUID);
        } else {
            CompoundTag dataToSave = new CompoundTag();
            ListTag list = new ListTag();
            for (VirtualPattern vp : this.storedPatterns) {
                list.add(vp.getPayload());
            }
            dataToSave.m_128365_("patterns", list);
            dataToSave.m_128365_("GroupData", saveGroups());
            RoutingHubDataManager.saveDataAsync(level, ownerUUID, dataToSave);
        }
    }

    // =======================================================================
    // 核心业务逻辑
    // =======================================================================

    public void addPatterns(Collection<VirtualPattern> patterns) {
        // Null or empty input returns without marking dirty or notifying hubs.
        if (patterns == null || patterns.isEmpty()) return;
        boolean isChanged = false;
        // The cap is read once per call and counts every stored pattern, keyed or not.
        int maxLimit = PatternArchiveConfig.SERVER.maxPatternsPerReceptacle.get();

        for (VirtualPattern incoming : patterns) {
            if (incoming.isInvalid()) continue;
            AEItemKey key = incoming.getAEKey();
            if (key != null) {
                VirtualPattern existing = this.patternIndexMap.get(key);
                // A pattern whose key is already stored updates that entry in place and does not
                // count toward the cap; this is treated as a change even if nothing differs.
                if (existing != null) {
                    existing.updateRoutingDataFrom(incoming);
                    isChanged = true;
                } else {
                    // New keys beyond the cap are dropped silently. Example: cap 100, 99 stored,
                    // three new keys arrive; the first is added and the other two are ignored.
                    if (this.storedPatterns.size() < maxLimit) {
                        this.storedPatterns.add(incoming);
                        this.patternIndexMap.put(key, incoming);
                        isChanged = true;
                    }
                }
            } else {
                // Patterns without a key are appended with no duplicate check and stay out of the
                // index.
                if (this.storedPatterns.size() < maxLimit) {
                    this.storedPatterns.add(incoming);
                    isChanged = true;
                }
            }
        }

        if (isChanged) {
            this.markDirty();
            // 通知挂载在此数据下的所有 Hub 同步界面
            RoutingHubGlobalTracker.notifyAllViewers(ownerUUID);
        }
    }

    /**
     * If the list holds two patterns with the same key, the later one wins in the index.
     */
    public void rebuildIndexMap() {
        this.patternIndexMap.clear();
        for (VirtualPattern vp : this.storedPatterns) {
            AEItemKey key = vp.getAEKey();
            if (key != null) this.patternIndexMap.put(key, vp);
        }
    }

    /**
     * Reading a stack leaves the list unchanged and does not mark the archive dirty; an
     * out-of-range index returns ItemStack.f_41583_.
     */
    public ItemStack extractOnePattern(int index) {
        if (index >= 0 && index < this.storedPatterns.size()) {
            return this.storedPatterns.get(index).createSingleStack();
        }
        return ItemStack.f_41583_;
    }

    public void destroyPattern(int index) {
        if (index >= 0 && index < this.storedPatterns.size()) {
            // Removal shifts every later pattern down one index, so client-side indices become
            // stale until viewers are refreshed below.
            this.storedPatterns.remove(index);
            this.purgeGhostData();
            this.rebuildIndexMap();
            this.markDirty();
            RoutingHubGlobalTracker.notifyAllViewers(ownerUUID);
        }
    }

    public void applyRoutingFix(int index, String newMachineId, List<String> newGroup, String newRecipeId, List<CompoundTag> inputs, List<CompoundTag> outputs, boolean isCrafting) {
        if (index >= 0 && index < this.storedPatterns.size()) {
            VirtualPattern vp = this.storedPatterns.get(index);
            // Rebuilding can change the pattern's key and route keys, so group membership is
            // purged and the index rebuilt afterwards.
            vp.rebuildPatternMatrix(newMachineId, newGroup, newRecipeId, inputs, outputs, isCrafting);
            this.purgeGhostData();
            this.rebuildIndexMap();
            this.markDirty();
            RoutingHubGlobalTracker.notifyAllViewers(ownerUUID);
        }
    }

    /**
     * Keeps only group members that still belong. A member survives when its key string belongs to
     * a valid, non-crafting pattern and the group's route key equals that pattern's provider route
     * key or one of its machine route keys. Example: pattern "K" with provider key "P" and
     * compatible categories whose primaryIds are "a" and "b" stays in groups under "P", "1_a" or
     * "1_b" and is removed from groups under any other route key. Groups left empty remain.
     */
    public void purgeGhostData() {
        boolean changed = false;
        Set<String> allAliveAeKeys = new HashSet<>();
        Map<String, String> currentRouteMap0 = new HashMap<>();
        Map<String, Set<String>> currentRouteMap1 = new HashMap<>();

        for (VirtualPattern vp : this.storedPatterns) {
            // Crafting patterns are never recorded as alive, so their keys are removed from every
            // group.
            if (vp.isInvalid() || vp.isCrafting()) continue;
            String ak = vp.getAEKeyString();
            if (ak == null || ak.isEmpty()) continue;

            allAliveAeKeys.add(ak);
            currentRouteMap0.put(ak, vp.getRouteKeyProvider());

            Set<String> routeKeys1 = new HashSet<>();
            CompoundTag syncTag = vp.getPayloadForSync();
            // Machine route keys come from each compatible category as "1_" plus its primaryId;
            // only when no category list exists is the single machine route key used.
            if (syncTag.m_128425_("_CompatibleCategories", 9)) {
                ListTag cats = syncTag.m_128437_("_CompatibleCategories", 10);
                for (int i = 0; i < cats.size(); i++) {
                    routeKeys1.add("1_" + cats.m_128728_(i).m_128461_("primaryId"));
                }
            } else {
                routeKeys1.add(vp.getRouteKeyMachine());
            }
            currentRouteMap1.put(ak, routeKeys1);
        }

        for (Map.Entry<String, LinkedHashMap<String, Set<String>>> routeEntry : this.patternGroups.entrySet()) {
            String routeKey = routeEntry.getKey();
            for (Set<String> items : routeEntry.getValue().values()) {
                boolean modified = items.removeIf(aeKeyStr -> {
                    if (!allAliveAeKeys.contains(aeKeyStr)) return true;
                    Set<String> validMachineKeys = currentRouteMap1.get(aeKeyStr);
                    boolean match1 = validMachineKeys != null && validMachineKeys.contains(routeKey);
                    return !routeKey.equals(currentRouteMap0.get(aeKeyStr)) && !match1;
                });
                if (modified) changed = true;
            }
        }

        // A player's choice is dropped once its route key or group name no longer exists, and a
        // player left with no choices is removed entirely.
        Iterator<Map.Entry<UUID, Map<String, String>>> prefIter = this.playerActiveGroups.entrySet().iterator();
        while (prefIter.hasNext()) {
            Map<String, String> prefs = prefIter.next().getValue();
            boolean prefsModified = prefs.entrySet().removeIf(entry -> {
                String rk = entry.getKey();
                String gName = entry.getValue();
                return !this.patternGroups.containsKey(rk) || !this.patternGroups.get(rk).containsKey(gName);
            });
            if (prefsModified) changed = true;
            if (prefs.isEmpty()) { prefIter.remove(); changed = true; }
        }

        if (changed) this.markDirty();
    }

    /**
     * Actions: 0 creates group gn, 1 renames gn to newGn, 2 deletes gn, 3 adds aeKey to gn, 4
     * removes aeKey from gn, and 5 sets or clears the player's active group for rk. Any other
     * value only creates the route entry and marks dirty.
     */
    public void handleGroupingAction(byte action, String rk, String gn, String newGn, String aeKey, UUID playerUUID) {
        // The route entry is created before the switch for every action, so an action that ends up
        // doing nothing can still leave an empty route map, and the archive is always marked dirty
        // at the end.
        this.patternGroups.putIfAbsent(rk, new LinkedHashMap<>());
        LinkedHashMap<String, Set<String>> groups = this.patternGroups.get(rk);

        switch (action) {
            case 0 -> groups.putIfAbsent(gn, new HashSet<>());
            case 1 -> {
                // A rename is skipped when gn is missing or newGn already exists. The map is
                // rebuilt so the renamed group keeps its position, and players whose choice was gn
                // are moved to newGn.
                if (groups.containsKey(gn) && !groups.containsKey(newGn)) {
                    LinkedHashMap<String, Set<String>> newGroups = new LinkedHashMap<>();
                    for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
                        newGroups.put(entry.getKey().equals(gn) ? newGn : entry.getKey(), entry.getValue());
                    }
                    this.patternGroups.put(rk, newGroups);
                    for (Map<String, String> prefs : this.playerActiveGroups.values()) {
                        if (gn.equals(prefs.get(rk))) prefs.put(rk, newGn);
                    }
                }
            }
            case 2 -> {
                groups.remove(gn);
                // Deleting the last group also removes the route key, and any player whose choice
                // under rk was gn loses that choice.
                if (groups.isEmpty()) this.patternGroups.remove(rk);
                for (Map<String, String> prefs : this.playerActiveGroups.values()) {
                    if (gn.equals(prefs.get(rk))) prefs.remove(rk);
                }
            }
            // Adding and removing work only on an existing group; the key is not checked against
            // stored patterns here, and purgeGhostData drops it later if it does not match.
            case 3 -> { if (groups.containsKey(gn)) groups.get(gn).add(aeKey); }
            case 4 -> { if (groups.containsKey(gn)) groups.get(gn).remove(aeKey); }
            case 5 -> {
                this.playerActiveGroups.putIfAbsent(playerUUID, new ConcurrentHashMap<>());
                // A null or empty group name clears the player's choice for rk instead of storing
                // it.
                if (gn == null || gn.isEmpty()) {
                    this.playerActiveGroups.get(playerUUID).remove(rk);
                } else {
                    this.playerActiveGroups.get(playerUUID).put(rk, gn);
                }
            }
        }
        this.markDirty();
    }

    /**
     * Replaces all three group structures from the tag; a missing section leaves that structure
     * empty, which matches saveGroups omitting empty sections.
     */
    public void loadGroups(CompoundTag groupDataTag) {
        this.patternGroups.clear();
        if (groupDataTag.m_128425_("PatternGroups", 10)) {
            CompoundTag routesTag = groupDataTag.m_128469_("PatternGroups");
            for (String routeKey : routesTag.m_128431_()) {
                CompoundTag singleRouteTag = routesTag.m_128469_(routeKey);
                LinkedHashMap<String, Set<String>> groups = new LinkedHashMap<>();
                for (String gName : singleRouteTag.m_128431_()) {
                    // 8 = 字符串标签
                    ListTag itemList = singleRouteTag.m_128437_(gName, 8);
                    Set<String> items = new HashSet<>();
                    for (int i = 0; i < itemList.size(); i++) {
                        String oldString = itemList.m_128778_(i);
                        // Each stored key string passes through convertAEKeyString before it
                        // enters the set, so two strings that convert to the same value collapse
                        // into one member.
                        String newString = PatternDataConverter.convertAEKeyString(oldString);
                        items.add(newString);
                    }
                    groups.put(gName, items);
                }
                this.patternGroups.put(routeKey, groups);
            }
        }

        this.playerActiveGroups.clear();
        if (groupDataTag.m_128425_("PlayerActiveGroups", 10)) {
            CompoundTag activePrefTag = groupDataTag.m_128469_("PlayerActiveGroups");
            for (String uuidStr : activePrefTag.m_128431_()) {
                try {
                    // An entry whose name is not a valid UUID, or that fails in any other way, is
                    // skipped without affecting other players.
                    UUID u = UUID.fromString(uuidStr);
                    CompoundTag prefTag = activePrefTag.m_128469_(uuidStr);
                    Map<String, String> prefs = new ConcurrentHashMap<>();
                    for (String rk : prefTag.m_128431_()) prefs.put(rk, prefTag.m_128461_(rk));
                    this.playerActiveGroups.put(u, prefs);
                } catch (Exception ignored) {}
            }
        }

        this.modAliasesInMemory.clear();
        if (groupDataTag.m_128425_("ModAliases", 10)) {
            CompoundTag aliasTag = groupDataTag.m_128469_("ModAliases");
            for (String key : aliasTag.m_128431_()) this.modAliasesInMemory.put(key, aliasTag.m_128461_(key));
        }
    }

    /**
     * Each section is written only when it has content, so an empty archive produces an empty tag;
     * loadGroups reads a missing section back as empty.
     */
    public CompoundTag saveGroups() {
        CompoundTag groupDataTag = new CompoundTag();
        if (!this.patternGroups.isEmpty()) {
            CompoundTag ptTag = new CompoundTag();
            for (Map.Entry<String, LinkedHashMap<String, Set<String>>> entry : this.patternGroups.entrySet()) {
                CompoundTag routeTag = new CompoundTag();
                for (Map.Entry<String, Set<String>> groupEntry : entry.getValue().entrySet()) {
                    ListTag itemList = new ListTag();
                    for (String aeKeyStr : groupEntry.getValue()) itemList.add(StringTag.m_129297_(aeKeyStr));
                    routeTag.m_128365_(groupEntry.getKey(), itemList);
                }
                ptTag.m_128365_(entry.getKey(), routeTag);
            }
            groupDataTag.m_128365_("PatternGroups", ptTag);
        }

        if (!this.playerActiveGroups.isEmpty()) {
            CompoundTag activePrefTag = new CompoundTag();
            for (Map.Entry<UUID, Map<String, String>> entry : this.playerActiveGroups.entrySet()) {
                CompoundTag prefTag = new CompoundTag();
                for (Map.Entry<String, String> pEntry : entry.getValue().entrySet()) prefTag.m_128359_(pEntry.getKey(), pEntry.getValue());
                activePrefTag.m_128365_(entry.getKey().toString(), prefTag);
            }
            groupDataTag.m_128365_("PlayerActiveGroups", activePrefTag);
        }

        if (!this.modAliasesInMemory.isEmpty()) {
            CompoundTag aliasTag = new CompoundTag();
            for (Map.Entry<String, String> entry : this.modAliasesInMemory.entrySet()) aliasTag.m_128359_(entry.getKey(), entry.getValue());
            groupDataTag.m_128365_("ModAliases", aliasTag);
        }
        return groupDataTag;
    }

    /**
     * The flags select overlapping categories: crafting patterns, processing patterns not pending
     * a fix, and any pattern pending a fix. Example: (false, true, false) removes only
     * non-crafting patterns that are not pending a fix. The return value is the number removed;
     * when nothing matches, it returns 0 without saving or notifying.
     */
    public int massDeletePatterns(boolean delCrafting, boolean delProcessing, boolean delInvalidRoute) {
        int originalSize = this.storedPatterns.size();
        boolean changed = this.storedPatterns.removeIf(vp -> {
            if (vp.isCrafting() && delCrafting) return true;
            if (!vp.isCrafting() && !vp.isPendingFix() && delProcessing) return true;
            return vp.isPendingFix() && delInvalidRoute;
        });
        if (changed) {
            this.purgeGhostData();
            this.rebuildIndexMap();
            this.markDirty();
            RoutingHubGlobalTracker.notifyAllViewers(ownerUUID);
        }
        return originalSize - this.storedPatterns.size();
    }
}
