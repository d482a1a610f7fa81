/*
 * Keeps routing hub data as one compressed NBT file per UUID in a folder under the world root.
 * Loading returns an empty tag when the file is missing or unreadable, copying an unreadable file
 * aside first. Saving writes a temporary file and moves it over the target; the async save and
 * delete run the same file work on PatternArchive.IO_POOL and do not block the caller.
 */
package com.cysaza.pattern_archive.common.block.entity;

import com.cysaza.pattern_archive.PatternArchive;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class RoutingHubDataManager {

    /**
     * Relative to the world's root folder, so each world keeps its own files.
     */
    private static final String DIR_NAME = "pattern_archives/routing_hubs";

    // 获取玩家专属的调配中枢缓存文件
    private static File getRoutingHubFile(ServerLevel level, UUID uuid) {
        // The folder is created on demand, so every read, save or delete can be called without
        // setup.
        File dir = new File(level.getServer().getWorldPath(LevelResource.ROOT).toFile(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, uuid.toString() + ".nbt");
    }

    // 读取硬盘中的缓存档案
    public static CompoundTag loadData(ServerLevel level, UUID uuid) {
        File file = getRoutingHubFile(level, uuid);
        if (file.exists() && file.isFile()) {
            try {
                // An unlimited heap accounter puts no size cap on the file being read.
                return NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap());
            } catch (Exception e) {
                PatternArchive.LOGGER.error("[PatternArchive] 读取调配中枢云端数据失败(可能文件损坏): " + uuid, e);
                try {
                    // The millisecond suffix keeps copies from repeated failures from overwriting
                    // each other.
                    File backup = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
                    Files.copy(file.toPath(), backup.toPath());
                    PatternArchive.LOGGER.warn("[PatternArchive] Unreadable routing hub file copied to: " + backup.getAbsolutePath());
                } catch (Exception copyError) {
                    PatternArchive.LOGGER.error("[PatternArchive] Could not copy unreadable routing hub file: " + file.getAbsolutePath(), copyError);
                }
            }
        }
        // A missing or unreadable file both produce an empty tag; an unreadable file is first
        // copied aside so its data is kept when the next save replaces it.
        return new CompoundTag(); // 返回空数据，代表是一个全新的中枢
    }

    // 同步保存：先写入临时文件，再替换目标文件
    public static void saveDataSync(ServerLevel level, UUID uuid, CompoundTag dataToSave) {
        File file = getRoutingHubFile(level, uuid);
        try {
            // The temporary file sits in the same folder as the target; if writing fails, the
            // previous file is left untouched. Errors are only logged, so callers cannot tell that
            // a save failed.
            File tempFile = new File(file.getParentFile(), file.getName() + ".tmp");
            NbtIo.writeCompressed(dataToSave, tempFile.toPath());
            Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            PatternArchive.LOGGER.error("[PatternArchive] 同步落盘调配中枢数据失败: " + uuid, e);
        }
    }

    // 非阻塞式异步缓存保存
    public static void saveDataAsync(ServerLevel level, UUID uuid, CompoundTag dataToSave) {
        // The tag is captured by reference and written later on another thread, so changes the
        // caller makes after this call may or may not reach the file.
        CompletableFuture.runAsync(() -> saveDataSync(level, uuid, dataToSave), PatternArchive.IO_POOL);
    }

    // 非阻塞式异步删除缓存文件
    public static void deleteDataAsync(ServerLevel level, UUID uuid) {
        // The path is resolved on the calling thread; only the delete runs on the pool, and a file
        // that is already gone is a no-op.
        File file = getRoutingHubFile(level, uuid);
        CompletableFuture.runAsync(() -> {
            if (file.exists()) {
                // 删除失败时仅记录警告
                if (!file.delete()) {
                    PatternArchive.LOGGER.warn("[PatternArchive] 无法删除调配中枢缓存文件: " + file.getAbsolutePath());
                }
            }
        }, PatternArchive.IO_POOL);
    }
}
