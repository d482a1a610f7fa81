/*
 * Keeps process-wide registries: one RoutingGroupManager per owner UUID, created and loaded from
 * its file on first request, and the set of live hub block entities per owner. Managers call
 * notifyAllViewers after edits to refresh each registered hub. tickAll drives the debounced saves,
 * and onServerStopping flushes every manager and then clears both maps.
 */
package com.cysaza.pattern_archive.block.entity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

public class RoutingHubGlobalTracker {
    private static final Map<UUID, RoutingGroupManager> ARCHIVES = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<PatternRoutingHubBlockEntity>> ACTIVE_HUBS = new ConcurrentHashMap<>();

    public static RoutingGroupManager getOrCreateManager(UUID ownerId, ServerLevel level) {
        // Loading happens inside computeIfAbsent, so concurrent first requests for one owner share
        // a single manager; the level argument matters only on that first creation.
        return ARCHIVES.computeIfAbsent(ownerId, id -> {
            RoutingGroupManager manager = new RoutingGroupManager(id);
            manager.loadFromExternalData(level);
            return manager;
        });
    }

    public static void registerHub(PatternRoutingHubBlockEntity hub) {
        // Hubs with no owner, no level, or whose level has f_46443_ set are not registered.
        if (hub.ownerUUID == null || hub.m_58904_() == null || hub.m_58904_().f_46443_) return;
        // A concurrent key set lets notifyAllViewers iterate while hubs register or unregister.
        ACTIVE_HUBS.computeIfAbsent(hub.ownerUUID, k -> ConcurrentHashMap.newKeySet()).add(hub);
    }

    public static void unregisterHub(PatternRoutingHubBlockEntity hub) {
        if (hub.ownerUUID == null) return;
        Set<PatternRoutingHubBlockEntity> set = ACTIVE_HUBS.get(hub.ownerUUID);
        // The owner's set is kept even when it becomes empty.
        if (set != null) set.remove(hub);
    }

    public static void notifyAllViewers(UUID ownerId) {
        Set<PatternRoutingHubBlockEntity> hubs = ACTIVE_HUBS.get(ownerId);
        if (hubs != null) {
            for (PatternRoutingHubBlockEntity hub : hubs) {
                hub.syncDataToViewers();
            }
        }
    }

    public static void tickAll(ServerLevel level) {
        // Every manager is ticked with the single level passed in, and it uses that level to
        // locate its file.
        for (RoutingGroupManager manager : ARCHIVES.values()) {
            manager.serverTick(level);
        }
    }

    /**
     * Saves every dirty archive synchronously before shutdown, then clears managers and hub
     * registrations.
     */
    public static void onServerStopping(ServerLevel level) {
        for (RoutingGroupManager manager : ARCHIVES.values()) {
            manager.forceSaveNow(level);
        }
        // Clearing after the flush means a later getOrCreateManager call reloads the archive from
        // its file.
        ARCHIVES.clear();
        ACTIVE_HUBS.clear();
    }
}
