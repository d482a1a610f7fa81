/*
 * Static process-wide registry holding one RoutingGroupManager per owner UUID and the loaded hub
 * block entities per owner. Managers are created and loaded lazily on first request, ticked for
 * debounced saves by tickAll, and flushed then discarded by onServerStopping. Hubs register and
 * unregister themselves so notifyAllViewers can reach every loaded hub of an owner.
 */
package com.cysaza.pattern_archive.common.logic;

import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

public class RoutingHubGlobalTracker {

    // 存储当前服务器上已加载的档案与管理器的映射
    private static final Map<UUID, RoutingGroupManager> ARCHIVES = new ConcurrentHashMap<>();

    // 索引：通过 OwnerUUID 快速定位所有已加载的在线终端方块
    private static final Map<UUID, Set<PatternRoutingHubBlockEntity>> ACTIVE_HUBS = new ConcurrentHashMap<>();

    /**
     * 获取或初始化玩家的档案管理器
     */
    public static RoutingGroupManager getOrCreateManager(UUID ownerId, ServerLevel level) {
        // The disk load runs once per owner inside computeIfAbsent; the level from later calls is
        // ignored until the entry is cleared.
        return ARCHIVES.computeIfAbsent(ownerId, id -> {
            RoutingGroupManager manager = new RoutingGroupManager(id);
            // 第一次加载该档案，触发从磁盘读取存档的动作
            manager.loadFromExternalData(level);
            return manager;
        });
    }

    /**
     * 终端方块上线逻辑：仅在服务端且已绑定所有者时登记
     */
    public static void registerHub(PatternRoutingHubBlockEntity hub) {
        if (hub.ownerUUID == null || hub.getLevel() == null || hub.getLevel().isClientSide) return;
        // Client-side hubs and hubs without an owner are never registered, so they receive no
        // notifications.
        ACTIVE_HUBS.computeIfAbsent(hub.ownerUUID, k -> ConcurrentHashMap.newKeySet()).add(hub);
    }

    /**
     * 终端方块下线逻辑：从所有者的在线终端集合中移除
     */
    public static void unregisterHub(PatternRoutingHubBlockEntity hub) {
        if (hub.ownerUUID == null) return;
        Set<PatternRoutingHubBlockEntity> set = ACTIVE_HUBS.get(hub.ownerUUID);
        if (set != null) {
            // An owner's set stays in the map even after its last hub is removed.
            set.remove(hub);
        }
    }

    /**
     * 全局广播同步：通知该所有者的所有在线终端向查看者同步数据
     */
    public static void notifyAllViewers(UUID ownerId) {
        Set<PatternRoutingHubBlockEntity> hubs = ACTIVE_HUBS.get(ownerId);
        if (hubs != null) {
            for (PatternRoutingHubBlockEntity hub : hubs) {
                hub.syncDataToViewers();
            }
        }
    }

    /**
     * 驱动所有管理器的定时保存检查
     */
    public static void tickAll(ServerLevel level) {
        for (RoutingGroupManager manager : ARCHIVES.values()) {
            manager.serverTick(level);
        }
    }

    /**
     * 服务器关闭时，强制将全部未保存的数据落盘
     */
    public static void onServerStopping(ServerLevel level) {
        for (RoutingGroupManager manager : ARCHIVES.values()) {
            manager.forceSaveNow(level);
        }
        // After clearing, the next getOrCreateManager call reloads each archive from disk.
        ARCHIVES.clear();
        ACTIVE_HUBS.clear();
    }

}
