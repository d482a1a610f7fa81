/*
 * Keeps each receptacle's pattern list in its own NBT file, named by its UUID, under the world
 * save folder. Loading runs on the calling thread and returns an empty list when the file is
 * missing, has no patterns entry, or can't be read; an unreadable file is first copied aside.
 * Saving and deleting resolve the path on the calling thread and do the disk work on the shared IO
 * pool. Those calls return before the file changes, so a load right after a save may still see the
 * old file.
 */
package com.cysaza.pattern_archive.block.entity;

import com.cysaza.pattern_archive.PatternArchive;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

public class ReceptacleDataManager {

    /**
     * This is relative to the world save root. For a UUID u the file becomes
     * pattern_archives/receptacles/u.nbt.
     */
    private static final String DIR_NAME = "pattern_archives/receptacles";

    /**
     * 获取数据文件的路径。
     * 路径：世界存档/pattern_archives/receptacles/uuid.nbt
     * 目录不存在时会自动创建。
     */
    private static File getReceptacleFile(ServerLevel level, UUID uuid) {
        // 1. 获取世界存档根目录 (例如 saves/MyWorld/)
        File saveRoot = level.m_7654_().m_129843_(LevelResource.f_78182_).toFile();

        // 2. 拼接模组专属目录
        File dir = new File(saveRoot, DIR_NAME);

        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Resolving a path creates the directory as a side effect, so load and delete calls create
        // it too.
        return new File(dir, uuid.toString() + ".nbt");
    }

    /**
     * 【同步读取】
     * 文件不存在或读取失败时返回空列表。
     */
    public static ListTag loadData(ServerLevel level, UUID uuid) {
        File file = getReceptacleFile(level, uuid);
        if (file.exists() && file.isFile()) {
            try {
                CompoundTag tag = NbtIo.m_128937_(file);
                if (tag.m_128441_("patterns")) {
                    // Type 10 selects compound entries, so a patterns list holding any other
                    // element type comes back empty.
                    return tag.m_128437_("patterns", 10);
                }
            } catch (Exception e) {
                PatternArchive.LOGGER.error("[PatternArchive] \u8bfb\u53d6\u5bb9\u5668\u6570\u636e\u5931\u8d25: " + uuid, e);
                try {
                    // The copy's name adds .corrupt- and the current milliseconds, so repeated
                    // failures leave separate copies. The original file stays in place and fails
                    // again on the next load.
                    File backup = new File(file.getParentFile(), file.getName() + ".corrupt-" + System.currentTimeMillis());
                    Files.copy(file.toPath(), backup.toPath());
                    PatternArchive.LOGGER.warn("[PatternArchive] Unreadable receptacle file copied to: " + backup.getAbsolutePath());
                } catch (Exception copyError) {
                    PatternArchive.LOGGER.error("[PatternArchive] Could not copy unreadable receptacle file: " + file.getAbsolutePath(), copyError);
                }
            }
        }
        // A missing file, a missing patterns key and a read error all end here with a new empty
        // list.
        return new ListTag();
    }

    /**
     * 【异步保存】
     * 在调用线程构建要保存的数据和文件路径，写入在 IO 线程池中执行。
     */
    public static void saveDataAsync(ServerLevel level, UUID uuid, ListTag patterns) {
        // 构建要保存的 CompoundTag 结构
        CompoundTag dataToSave = new CompoundTag();
        dataToSave.m_128365_("patterns", patterns);

        File file = getReceptacleFile(level, uuid);

        // --- 异步线程：执行写入 ---
        CompletableFuture.runAsync(() -> {
            try {
                // Write errors are only logged; the caller is not told and nothing retries.
                NbtIo.m_128944_(dataToSave, file);
            } catch (Exception e) {
                PatternArchive.LOGGER.error("[PatternArchive] \u5f02\u6b65\u4fdd\u5b58\u5bb9\u5668\u6570\u636e\u5931\u8d25: " + uuid, e);
            }
        }, PatternArchive.IO_POOL);
    }

    /**
     * 【异步删除】
     */
    public static void deleteDataAsync(ServerLevel level, UUID uuid) {
        File file = getReceptacleFile(level, uuid);

        // The existence check runs on the pool thread when the task runs, not when this method is
        // called.
        CompletableFuture.runAsync(() -> {
            if (file.exists()) {
                file.delete();
            }
        }, PatternArchive.IO_POOL);
    }
}
