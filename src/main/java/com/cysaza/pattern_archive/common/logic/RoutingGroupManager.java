/*
 * Keeps one owner's archive in memory: stored virtual patterns, named groups of pattern key
 * strings per route key, each player's active group per route, and a mod-alias map. It persists
 * them through RoutingHubDataManager. loadFromExternalData fills the pattern list, rebuilds the
 * key index, then reads GroupData. Changes call markDirty, and serverTick writes asynchronously
 * once 5 seconds pass with no further change, while forceSaveNow writes synchronously. When
 * patterns, groups and aliases are all empty, the stored data is deleted instead of written.
 * purgeGhostData removes group entries and player selections that no longer match a live pattern
 * or an existing group.
 */
package com.cysaza.pattern_archive.common.logic;

import appeng.api.stacks.AEItemKey;

import com.cysaza.pattern_archive.api.pattern.IVirtualPattern;
import com.cysaza.pattern_archive.api.pattern.VirtualPattern;
import com.cysaza.pattern_archive.common.block.entity.RoutingHubDataManager;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.util.PatternNbtUtils;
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

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;

public class RoutingGroupManager {

    public final UUID ownerUUID;

    // 1. 数据存储区
    public final List<IVirtualPattern> storedPatterns = new ArrayList<>();
    /**
     * Lookup from AE key to the stored pattern, used by addPatterns to detect duplicates; patterns
     * with a null key live only in storedPatterns, and the map must be rebuilt whenever that list
     * is refilled.
     */
    public final Map<AEItemKey, IVirtualPattern> patternIndexMap = new HashMap<>();

    // 当前使用的结构：RouteKey -> { GroupName -> Set<AEKeyString> }
    public final Map<String, LinkedHashMap<String, Set<String>>> patternGroups = new ConcurrentHashMap<>();

    // 映射：玩家 UUID -> { RouteKey -> ActiveGroupName }
    public final Map<UUID, Map<String, String>> playerActiveGroups = new ConcurrentHashMap<>();

    /**
     * Held in insertion order; loaded and saved under "ModAliases", and counted when deciding
     * whether anything remains to persist.
     */
    public final Map<String, String> modAliasesInMemory = new LinkedHashMap<>();

    // 2. 状态标记区
    private boolean needsExternalSave = false;
    /**
     * Wall-clock millis of the latest markDirty; serverTick measures the 5000 ms quiet period from
     * here, so every new change pushes the save back.
     */
    private long lastModifiedTime = 0L;

    public RoutingGroupManager(UUID ownerUUID) {
        this.ownerUUID = ownerUUID;
    }

    // ================== 存取与同步流  ==================

    public void loadFromExternalData(ServerLevel level) {
        // Replaces the in-memory pattern list with the saved one; group data is handled separately
        // below.
        CompoundTag fullData = RoutingHubDataManager.loadData(level, ownerUUID);

        this.storedPatterns.clear();

        ListTag list = PatternNbtUtils.extractPatternList(fullData);

        if (!list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                // Each saved compound is rebuilt into a VirtualPattern using the level's registry
                // access.
                this.storedPatterns.add(new VirtualPattern(list.getCompound(i), level.registryAccess()));
            }
        }

        // Must follow the list refill, otherwise addPatterns would check duplicates against stale
        // keys.
        rebuildIndexMap(); // 恢复速查表

        // Without a GroupData node, groups, player selections and aliases keep whatever is already
        // in memory, because only loadGroups clears them.
        if (fullData.contains("GroupData")) {
            loadGroups(fullData.getCompound("GroupData"), level.registryAccess());
        }
    }

    public void markDirty() {
        this.needsExternalSave = true;
        // Example: markDirty at t=1000 and again at t=4000 means serverTick saves no earlier than
        // t=9000.
        this.lastModifiedTime = System.currentTimeMillis();
    }

    public void serverTick(ServerLevel level) {
        // Debounce: a burst of edits leads to a single write once 5000 ms pass without a new
        // change.
        if (this.needsExternalSave && System.currentTimeMillis() - this.lastModifiedTime >= 5000L) {
            saveToExternalData(level);
            // Cleared as soon as the asynchronous save has been started, not when it completes.
            this.needsExternalSave = false;
        }
    }

    /**
     * Builds the same payload as saveToExternalData but ignores the quiet period and writes
     * synchronously; only the delete path stays asynchronous.
     */
    public void forceSaveNow(ServerLevel level) {
        if (this.needsExternalSave) {
            // An archive with nothing left has its stored data removed rather than written as an
            // empty record.
            if (this.storedPatterns.isEmpty() && this.patternGroups.isEmpty() && this.modAliasesInMemory.isEmpty()) {
                RoutingHubDataManager.deleteDataAsync(level, ownerUUID);
            } else {
                CompoundTag dataToSave = new CompoundTag();
                ListTag list = new ListTag();
                for (IVirtualPattern vp : this.storedPatterns) {
                    list.add(vp.getPayload());
                }
                dataToSave.put("patterns", list);

                // 使用 saveGroups() 包装整个 GroupData 节点
                dataToSave.put("GroupData", saveGroups());

                RoutingHubDataManager.saveDataSync(level, ownerUUID, dataToSave);
            }
            this.needsExternalSave = false;
        }
    }

    /**
     * Called only from serverTick, which clears the dirty flag afterwards.
     */
    private void saveToExternalData(ServerLevel level) {
        if (this.storedPatterns.isEmpty() && this.patternGroups.isEmpty() && this.modAliasesInMemory.isEmpty()) {
            RoutingHubDataManager.deleteDataAsync(level, ownerUUID);
            return;
        }

        CompoundTag dataToSave = new CompoundTag();
        ListTag list = new ListTag();
        for (IVirtualPattern vp : this.storedPatterns) {
            list.add(vp.getPayload());
        }
        dataToSave.put("patterns", list);

        // 使用 saveGroups() 包装整个 GroupData 节点
        dataToSave.put("GroupData", saveGroups());

        RoutingHubDataManager.saveDataAsync(level, ownerUUID, dataToSave);
    }

    // ================== 业务逻辑 ==================

    public void addPatterns(Collection<IVirtualPattern> patterns) {
        // Null or empty input returns early without marking dirty or notifying viewers.
        if (patterns == null || patterns.isEmpty()) return;

        boolean isChanged = false;
        // The cap is read from server config on each call and applies to the whole list, including
        // patterns without a key.
        int maxLimit = PatternArchiveConfig.SERVER.maxPatternsPerReceptacle.get();

        for (IVirtualPattern incoming : patterns) {
            // Invalid incoming patterns are skipped and never counted as a change.
            if (incoming.isInvalid()) continue;
            AEItemKey key = incoming.getAEKey();

            if (key != null) {
                IVirtualPattern existing = patternIndexMap.get(key);
                // A duplicate key keeps the existing entry and its list position and copies the
                // incoming routing data into it; this still counts as a change and never consumes
                // capacity.
                if (existing != null) {
                    existing.updateRoutingDataFrom(incoming);
                    isChanged = true;
                    continue;
                }
                // New patterns past the cap are silently dropped. Example: with a cap of 100 and
                // 100 stored, a new key is ignored but an update to an existing key still applies.
                if (storedPatterns.size() < maxLimit) {
                    storedPatterns.add(incoming);
                    patternIndexMap.put(key, incoming);
                    isChanged = true;
                }
            } else {
                // Key-less patterns are appended with no index entry, so repeats of them are never
                // detected as duplicates.
                if (storedPatterns.size() < maxLimit) {
                    storedPatterns.add(incoming);
                    isChanged = true;
                }
            }
        }

        if (isChanged) {
            markDirty();
            // Viewers are notified only when at least one pattern was added or updated.
            RoutingHubGlobalTracker.notifyAllViewers(this.ownerUUID);
        }
    }

    /**
     * When two stored patterns share a key, the later one in the list wins the index entry.
     */
    public void rebuildIndexMap() {
        this.patternIndexMap.clear();
        for (IVirtualPattern vp : this.storedPatterns) {
            AEItemKey key = vp.getAEKey();
            if (key != null) {
                this.patternIndexMap.put(key, vp);
            }
        }
    }

    /**
     * Builds the set of live keys with their allowed routes, strips group members that fail those
     * rules, then drops player selections that point at missing routes or groups.
     */
    public void purgeGhostData() {
        boolean changed = false;

        // 记录所有在库存库中“存活”的样板 AEKey
        Set<String> allAliveAeKeys = new HashSet<>();

        // 映射：AEKey -> 它的供应器路由 RouteKey
        Map<String, String> providerRouteMap = new HashMap<>();

        // 映射：AEKey -> 它所有兼容机器分类的 RouteKey 集合
        Map<String, Set<String>> currentRouteMap = new HashMap<>();

        for (IVirtualPattern vp : this.storedPatterns) {
            if (vp.isInvalid()) continue;
            // Invalid and currently crafting patterns are not treated as alive, so their keys get
            // removed from every group.
            if (vp.isCrafting()) continue;

            String ak = vp.getAEKeyString();
            if (ak != null && !ak.isEmpty()) {
                allAliveAeKeys.add(ak);
                // The provider route key is always an allowed route for this pattern key.
                providerRouteMap.put(ak, vp.getRouteKeyProvider());

                Set<String> routeKeys = new HashSet<>();

                // 从同步 Tag 快照中读取它可以运行的所有分类
                CompoundTag syncTag = vp.getPayloadForSync();
                // A multi-category pattern is allowed under "1_" plus each compatible category's
                // primaryId instead of its single machine route key.
                if (syncTag.contains("_CompatibleCategories", net.minecraft.nbt.Tag.TAG_LIST)) {
                    // 多分类兼容样板：将所有兼容通道全部收录
                    ListTag cats = syncTag.getList("_CompatibleCategories", net.minecraft.nbt.Tag.TAG_COMPOUND);
                    for (int i = 0; i < cats.size(); i++) {
                        routeKeys.add("1_" + cats.getCompound(i).getString("primaryId"));
                    }
                } else {
                    routeKeys.add(vp.getRouteKeyMachine());
                }

                // Example: a key with provider route "P" and categories A and B maps to {"1_A",
                // "1_B"} here, so it is allowed only under "P", "1_A" and "1_B".
                currentRouteMap.put(ak, routeKeys);
            }
        }

        // 遍历系统现有的所有路由组别
        for (Map.Entry<String, LinkedHashMap<String, Set<String>>> routeEntry : this.patternGroups.entrySet()) {
            String routeKey = routeEntry.getKey(); // 当前正在遍历的路由区

            for (Set<String> items : routeEntry.getValue().values()) {
                // 遍历此路由分区下存储的 AEKey，剔除失效项
                boolean modified = items.removeIf(aeKeyStr -> {
                    // 1. 不再存活的样板：直接剔除
                    if (!allAliveAeKeys.contains(aeKeyStr)) {
                        return true;
                    }

                    // 2. 既不属于供应器路由、也不属于任何兼容机器路由时剔除
                    Set<String> validMachineKeys = currentRouteMap.get(aeKeyStr);
                    boolean matchesMachineRoute = validMachineKeys != null && validMachineKeys.contains(routeKey);

                    // Keeps a live key only if this group's route equals its provider route or one
                    // of its machine routes.
                    return !routeKey.equals(providerRouteMap.get(aeKeyStr)) && !matchesMachineRoute;
                });

                if (modified) changed = true;
            }
        }

        // 清理玩家偏好中指向已不存在的路由或分组的激活记录
        Iterator<Map.Entry<UUID, Map<String, String>>> prefIter = this.playerActiveGroups.entrySet().iterator();
        while (prefIter.hasNext()) {
            Map<String, String> prefs = prefIter.next().getValue();
            boolean prefsModified = prefs.entrySet().removeIf(entry -> {
                String rk = entry.getKey();
                String gName = entry.getValue();
                return !this.patternGroups.containsKey(rk) || !this.patternGroups.get(rk).containsKey(gName);
            });
            if (prefsModified) changed = true;
            if (prefs.isEmpty()) {
                prefIter.remove();
                changed = true;
            }
        }

        // Marks dirty only when something was removed; unlike addPatterns, viewers are not
        // notified here.
        if (changed) {
            markDirty();
        }
    }
    // ================== 目录分组逻辑 ==================

    public void handleGroupingAction(byte action, String rk, String gn, String newGn, String aeKey, UUID playerUUID) {
        // The route map is created on demand, so any action on an unknown route leaves an empty
        // route entry unless action 2 removes it again.
        this.patternGroups.putIfAbsent(rk, new LinkedHashMap<>());
        LinkedHashMap<String, Set<String>> groups = this.patternGroups.get(rk);

        switch (action) {
            // Action 0 creates an empty group, leaving an existing one with the same name
            // untouched.
            case 0 -> groups.putIfAbsent(gn, new HashSet<>());
            case 1 -> { // 重命名分组
                // Skipped when the old name is missing or the new name is taken. The map is
                // rebuilt so the renamed group keeps its position: order A, B, C with B renamed to
                // X becomes A, X, C.
                if (groups.containsKey(gn) && !groups.containsKey(newGn)) {
                    LinkedHashMap<String, Set<String>> newGroups = new LinkedHashMap<>();
                    for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
                        newGroups.put(entry.getKey().equals(gn) ? newGn : entry.getKey(), entry.getValue());
                    }
                    // The whole route map is replaced, so the local groups reference is stale
                    // after this point.
                    this.patternGroups.put(rk, newGroups);

                    // 若该分组被玩家激活中，则更新玩家的激活分组名称
                    for (Map<String, String> prefs : this.playerActiveGroups.values()) {
                        if (gn.equals(prefs.get(rk))) {
                            prefs.put(rk, newGn);
                        }
                    }
                }
            }
            case 2 -> { // 删除分组
                groups.remove(gn);
                // A route is removed once its last group is deleted.
                if (groups.isEmpty()) this.patternGroups.remove(rk);

                // 若该分组被玩家激活中，则从所有玩家激活记录中移除
                for (Map<String, String> prefs : this.playerActiveGroups.values()) {
                    if (gn.equals(prefs.get(rk))) {
                        prefs.remove(rk);
                    }
                }
            }
            case 3 -> {
                // Actions 3 and 4 add or remove a key only in an existing group; an unknown group
                // name is ignored.
                if (groups.containsKey(gn)) groups.get(gn).add(aeKey);
            }
            case 4 -> {
                if (groups.containsKey(gn)) groups.get(gn).remove(aeKey);
            }
            case 5 -> {
                // Action 5 sets the player's active group for this route, or clears it when the
                // name is null or empty; the group's existence is not checked.
                this.playerActiveGroups.putIfAbsent(playerUUID, new ConcurrentHashMap<>());
                if (gn == null || gn.isEmpty()) {
                    this.playerActiveGroups.get(playerUUID).remove(rk);
                } else {
                    this.playerActiveGroups.get(playerUUID).put(rk, gn);
                }
            }
        }
        // Every call marks dirty, including actions that changed nothing.
        markDirty();
    }

    // ================== NBT 序列化 ==================

    public void loadGroups(CompoundTag groupDataTag, HolderLookup.Provider registries) {
        // 1. 读取路由分组数据
        this.patternGroups.clear();

        // Type 10 is a compound tag; a missing or mistyped node leaves that section empty after
        // the clear above.
        if (groupDataTag.contains("PatternGroups", 10)) {
            CompoundTag routesTag = groupDataTag.getCompound("PatternGroups");
            for (String routeKey : routesTag.getAllKeys()) {
                CompoundTag singleRouteTag = routesTag.getCompound(routeKey);
                LinkedHashMap<String, Set<String>> groups = new LinkedHashMap<>();

                for (String gName : singleRouteTag.getAllKeys()) {
                    // Type 8 restricts the list to string entries.
                    ListTag itemList = singleRouteTag.getList(gName, 8);
                    Set<String> items = new HashSet<>();
                    for (int i = 0; i < itemList.size(); i++) {
                        String oldString = itemList.getString(i);
                        // 转换为 AEKeyString，并兼容旧格式
                        items.add(PatternDataConverter.convertAEKeyString(oldString, registries));
                    }
                    groups.put(gName, items);
                }
                this.patternGroups.put(routeKey, groups);
            }
        }

        this.playerActiveGroups.clear();
        if (groupDataTag.contains("PlayerActiveGroups", 10)) {
            CompoundTag activePrefTag = groupDataTag.getCompound("PlayerActiveGroups");
            for (String uuidStr : activePrefTag.getAllKeys()) {
                // Keys that fail UUID parsing, or entries that throw while being read, are skipped
                // silently.
                try {
                    UUID u = UUID.fromString(uuidStr);
                    CompoundTag prefTag = activePrefTag.getCompound(uuidStr);
                    Map<String, String> prefs = new ConcurrentHashMap<>();
                    for (String rk : prefTag.getAllKeys()) {
                        prefs.put(rk, prefTag.getString(rk));
                    }
                    this.playerActiveGroups.put(u, prefs);
                } catch (Exception e) {}
            }
        }

        this.modAliasesInMemory.clear();
        if (groupDataTag.contains("ModAliases", 10)) {
            CompoundTag aliasTag = groupDataTag.getCompound("ModAliases");
            for (String key : aliasTag.getAllKeys()) {
                this.modAliasesInMemory.put(key, aliasTag.getString(key));
            }
        }
    }

    /**
     * Writes each section only when it has entries, which loadGroups reads back as an empty
     * section.
     */
    public CompoundTag saveGroups() {
        CompoundTag groupDataTag = new CompoundTag();

        if (!this.patternGroups.isEmpty()) {
            CompoundTag ptTag = new CompoundTag();
            for (Map.Entry<String, LinkedHashMap<String, Set<String>>> entry : this.patternGroups.entrySet()) {
                CompoundTag routeTag = new CompoundTag();
                for (Map.Entry<String, Set<String>> groupEntry : entry.getValue().entrySet()) {
                    ListTag itemList = new ListTag();
                    for (String aeKeyStr : groupEntry.getValue()) {
                        itemList.add(StringTag.valueOf(aeKeyStr));
                    }
                    routeTag.put(groupEntry.getKey(), itemList);
                }
                ptTag.put(entry.getKey(), routeTag);
            }
            groupDataTag.put("PatternGroups", ptTag);
        }

        if (!this.playerActiveGroups.isEmpty()) {
            CompoundTag activePrefTag = new CompoundTag();
            for (Map.Entry<UUID, Map<String, String>> entry : this.playerActiveGroups.entrySet()) {
                CompoundTag prefTag = new CompoundTag();
                for (Map.Entry<String, String> pEntry : entry.getValue().entrySet()) {
                    prefTag.putString(pEntry.getKey(), pEntry.getValue());
                }
                // The UUID is written in string form, matching UUID.fromString on load.
                activePrefTag.put(entry.getKey().toString(), prefTag);
            }
            groupDataTag.put("PlayerActiveGroups", activePrefTag);
        }

        if (!this.modAliasesInMemory.isEmpty()) {
            CompoundTag aliasTag = new CompoundTag();
            for (Map.Entry<String, String> entry : this.modAliasesInMemory.entrySet()) {
                aliasTag.putString(entry.getKey(), entry.getValue());
            }
            groupDataTag.put("ModAliases", aliasTag);
        }

        return groupDataTag;
    }

}
