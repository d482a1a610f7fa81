/*
 * Collects chunked client uploads into sessions keyed by UUID. Once every chunk of a session has
 * arrived, it reassembles and decompresses the NBT on the IO pool. It then hands back to the
 * server thread, which either writes the data as a server-side save file or passes it to the
 * pattern importer block at the session's target position. Sessions live in one concurrent map
 * shared by startSession, receiveChunk and the expiry sweep, so startSession must run first for an
 * ID or that ID's chunks are logged and dropped.
 */
package com.cysaza.pattern_archive.network.transfer;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.transfer.TransferSessionBase;
import com.cysaza.pattern_archive.common.block.entity.PatternImporterBlockEntity;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class UploadSessionManager {
    /**
     * Read quota for compressed NBT that a client sends: it stops a small payload from expanding
     * without bound, and sits well above what a large network's sync or export sends (a payload
     * itself may be 5 MiB compressed).
     */
    public static final long CLIENT_DATA_QUOTA = 64L * 1024 * 1024;

    /**
     * Single shared instance; all upload state lives in the session map below.
     */
    public static final UploadSessionManager INSTANCE = new UploadSessionManager();
    /**
     * ConcurrentHashMap lets per-chunk lookups and the removeIf sweeps work on the map without
     * external locking.
     */
    private final Map<UUID, UploadSession> activeSessions = new ConcurrentHashMap<>();

    public void startSession(UUID sessionId, int totalChunks, BlockPos targetPos, boolean onlyCrafting, UUID ownerUUID, String saveFileName, boolean saveAsPublic) {
        // Before adding, this drops only this owner's expired sessions; other owners' stale
        // sessions wait for cleanupExpiredSessions. A reused session ID replaces the old session
        // in the put below.
        activeSessions.entrySet().removeIf(entry -> entry.getValue().ownerUUID.equals(ownerUUID) && entry.getValue().isExpired());
        activeSessions.put(sessionId, new UploadSession(sessionId, totalChunks, targetPos, onlyCrafting, ownerUUID, saveFileName, saveAsPublic));
    }

    public void receiveChunk(UUID sessionId, int index, byte[] data, ServerPlayer player) {
        UploadSession session = activeSessions.get(sessionId);
        if (session != null) {
            session.addChunk(index, data);
            // The entry is removed before assembly, so a chunk that arrives for this ID after
            // completion takes the unknown-session branch instead of starting a second assembly.
            if (session.isComplete()) {
                activeSessions.remove(sessionId);
                assembleAndProcess(session, player);
            }
        } else {
            PatternArchive.LOGGER.warn("[PatternArchive] 收到未知或已过期的会话分片: {}", sessionId);
        }
    }

    private void assembleAndProcess(UploadSession session, ServerPlayer player) {
        // Decompression and NBT parsing run off the server thread on IO_POOL; any world access is
        // deferred to player.server.execute.
        CompletableFuture.runAsync(() -> {
            try {
                byte[] completeData = session.reassembleData();
                try (ByteArrayInputStream bis = new ByteArrayInputStream(completeData)) {
                    // The accounter caps the decompressed size at CLIENT_DATA_QUOTA (64 MiB), so
                    // an oversized payload throws and lands in the catch below.
                    CompoundTag assembledData = NbtIo.readCompressed(bis, NbtAccounter.create(CLIENT_DATA_QUOTA));

                    // Block entity lookups and chat messages run on the server thread, queued here
                    // only after parsing succeeds.
                    player.server.execute(() -> {
                        // A non-empty file name selects the save-to-disk path; a null or empty
                        // name falls through to the importer at targetPos.
                        if (session.saveFileName != null && !session.saveFileName.isEmpty()) {
                            // 带文件名的上传保存到服务器存档
                            processCloudSave(session, assembledData, player);
                        } else {
                            // 否则交给目标位置的导入方块处理
                            BlockEntity be = player.level().getBlockEntity(session.targetPos);
                            if (be instanceof PatternImporterBlockEntity importer) {
                                importer.handleImportData(assembledData, player, session.onlyCrafting);
                            } else {
                                player.sendSystemMessage(Component.translatable("message.pattern_archive.import.aborted_receptacle").withStyle(ChatFormatting.RED));
                            }
                        }
                    });
                }
            } catch (Exception e) {
                // This catches failures from reassembly and decompression that happen before the
                // server-thread task is queued.
                PatternArchive.LOGGER.error("服务端层重组图纸数据失败！", e);
                player.sendSystemMessage(Component.translatable("message.pattern_archive.export.server_fail", e.getMessage()).withStyle(ChatFormatting.RED));
            }
        }, PatternArchive.IO_POOL);
    }

    private void processCloudSave(UploadSession session, CompoundTag data, ServerPlayer player) {
        try {
            File destDir;
            // The public folder needs both the session flag and permission level 2; without
            // either, the file goes to the owner's own folder.
            if (session.saveAsPublic && player.hasPermissions(2)) {
                destDir = PatternArchiveConfig.getPublicServerPatternDir(player.server);
            } else {
                destDir = PatternArchiveConfig.getPlayerServerPatternDir(player.server, session.ownerUUID);
            }
            if (!destDir.exists()) destDir.mkdirs();

            File targetFile = new File(destDir, session.saveFileName);
            // 文件名来自客户端，只允许写入目标目录下
            File parentDir = targetFile.getCanonicalFile().getParentFile();
            if (parentDir == null || !parentDir.equals(destDir.getCanonicalFile())) {
                player.sendSystemMessage(Component.translatable("message.pattern_archive.export.server_fail", "Write Error").withStyle(ChatFormatting.RED));
                return;
            }
            // Writes the compressed tag only after the path check above has passed.
            NbtIo.writeCompressed(data, targetFile.toPath());

            player.sendSystemMessage(Component.translatable("message.pattern_archive.export.server_save", session.saveFileName).withStyle(ChatFormatting.GREEN));
        } catch (Exception e) {
            PatternArchive.LOGGER.error("云端存档写盘失败", e);
            player.sendSystemMessage(Component.translatable("message.pattern_archive.export.server_fail", "Write Error").withStyle(ChatFormatting.RED));
        }
    }

    public void cleanupExpiredSessions() {
        // Sweeps expired sessions of every owner, using the isExpired check from
        // TransferSessionBase.
        activeSessions.values().removeIf(TransferSessionBase::isExpired);
    }
}
