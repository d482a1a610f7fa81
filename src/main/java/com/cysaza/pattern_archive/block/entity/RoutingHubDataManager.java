/*
 * Stores each owner's routing hub data as one NBT file named "<uuid>.nbt" in a
 * "pattern_archives/routing_hubs" folder under the server's LevelResource.f_78182_ directory.
 * Writes go to a temporary file that then replaces the target. Asynchronous writes and deletes run
 * on PatternArchive.IO_POOL. A per-UUID lock object keeps a write and a delete for the same owner
 * from overlapping.
 */
package com.cysaza.pattern_archive.block.entity;

import com.cysaza.pattern_archive.PatternArchive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 调配中枢数据的外部 NBT 文件存取
 */
public class RoutingHubDataManager {

    private static final String DIR_NAME = "pattern_archives/routing_hubs";
    /**
     * Lock objects are created on first use and kept, so every operation on a given UUID
     * synchronizes on the same object.
     */
    private static final ConcurrentHashMap<UUID, Object> FILE_LOCKS = new ConcurrentHashMap<>();

    private static File getRoutingHubFile(ServerLevel level, UUID uuid) {
        File dir = new File(level.m_7654_().m_129843_(LevelResource.f_78182_).toFile(), DIR_NAME);
        // The folder is created on any lookup, including reads and deletes.
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, uuid.toString() + ".nbt");
    }

    public static CompoundTag loadData(ServerLevel level, UUID uuid) {
        File file = getRoutingHubFile(level, uuid);
        if (file.exists() && file.isFile()) {
            try {
                return NbtIo.m_128937_(file);
            } catch (Exception e) {
                PatternArchive.LOGGER.error("[PatternArchive] 读取调配中枢云端数据失败: " + uuid, e);
                try {
                    // The copy is named like "<uuid>.nbt.corrupt-<millis>", so repeated failures
                    // keep separate copies.
                    File backup = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
                    Files.copy(file.toPath(), backup.toPath());
                    PatternArchive.LOGGER.warn("[PatternArchive] Unreadable routing hub file copied to: " + backup.getAbsolutePath());
                } catch (Exception copyError) {
                    PatternArchive.LOGGER.error("[PatternArchive] Could not copy unreadable routing hub file: " + file.getAbsolutePath(), copyError);
                }
            }
        }
        // A missing or unreadable file yields an empty tag, so callers never get null; an
        // unreadable file is first copied aside so its data is kept when the next save replaces it.
        return new CompoundTag();
    }

    /**
     * 同步落盘：先写入临时文件，再原子替换目标文件
     */
    public static void saveDataSync(ServerLevel level, UUID uuid, CompoundTag dataToSave) {
        File file = getRoutingHubFile(level, uuid);
        Object lock = FILE_LOCKS.computeIfAbsent(uuid, k -> new Object());
        synchronized (lock) {
            try {
                // The nanoTime suffix keeps temp names apart when several writes for one owner are
                // queued; writing to a temp first means a failed write leaves the previous file in
                // place.
                File tempFile = new File(file.getParentFile(), file.getName() + "." + System.nanoTime() + ".tmp");
                NbtIo.m_128944_(dataToSave, tempFile);
                Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                PatternArchive.LOGGER.error("[PatternArchive] 同步落盘调配中枢数据失败: " + uuid, e);
            }
        }
    }

    public static void saveDataAsync(ServerLevel level, UUID uuid, CompoundTag dataToSave) {
        // 使用共享 IO 线程池
        CompletableFuture.runAsync(() -> saveDataSync(level, uuid, dataToSave), PatternArchive.IO_POOL);
    }

    public static void deleteDataAsync(ServerLevel level, UUID uuid) {
        // The file path is resolved on the calling thread, and the delete then runs under the same
        // lock as writes for this owner.
        File file = getRoutingHubFile(level, uuid);
        // 使用共享 IO 线程池
        CompletableFuture.runAsync(() -> {
            Object lock = FILE_LOCKS.computeIfAbsent(uuid, k -> new Object());
            synchronized (lock) {
                if (file.exists()) file.delete();
            }
        }, PatternArchive.IO_POOL);
    }
}
