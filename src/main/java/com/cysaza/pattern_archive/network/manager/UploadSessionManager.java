/*
 * Collects a client upload sent as numbered chunks under a session id and, once every chunk is in,
 * rebuilds the bytes and gunzips and parses them as NBT on a background pool. The result then goes
 * back to the server thread, where it is written to a server-side pattern file if a save name was
 * given, or otherwise handed to the importer block entity at the session's target position. All
 * sessions live in one shared concurrent map keyed by session id, so startSession must run before
 * that id's chunks arrive.
 */
package com.cysaza.pattern_archive.network.manager;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.network.TransferSessionBase;
import com.cysaza.pattern_archive.block.entity.PatternImporterBlockEntity;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class UploadSessionManager {
    // read quota for compressed NBT that a client sends, so a small payload can't expand without bound
    public static final long CLIENT_DATA_QUOTA = 64L * 1024 * 1024;

    public static final UploadSessionManager INSTANCE = new UploadSessionManager();
    /**
     * A concurrent map, so put, get, remove and removeIf from different callers need no outer
     * lock.
     */
    private final Map<UUID, UploadSession> activeSessions = new ConcurrentHashMap<>();

    public void startSession(UUID sessionId, int totalChunks, BlockPos targetPos, boolean onlyCrafting, UUID ownerUUID, String saveFileName, boolean saveAsPublic) {
        // Only this owner's expired sessions are dropped here; stale sessions of other owners stay
        // until cleanupExpiredSessions runs, and a reused sessionId is simply replaced by the put
        // below.
        activeSessions.entrySet().removeIf(entry -> entry.getValue().ownerUUID.equals(ownerUUID) && entry.getValue().isExpired());
        activeSessions.put(sessionId, new UploadSession(sessionId, totalChunks, targetPos, onlyCrafting, ownerUUID, saveFileName, saveAsPublic));
    }

    public void receiveChunk(UUID sessionId, int index, byte[] data, ServerPlayer player) {
        UploadSession session = activeSessions.get(sessionId);
        if (session != null) {
            if (session.addChunk(index, data)) {
                if ((index + 1) % 5 == 0 || (index + 1) == session.totalChunks) {
                }
            }

            // Checked on every chunk, even when addChunk rejected it, so completion does not
            // depend on the last chunk being accepted.
            if (session.isComplete()) {
                // Removed before processing, so a late duplicate chunk finds no session and only
                // logs the unknown-session line instead of starting a second assembly.
                activeSessions.remove(sessionId);
                assembleAndProcess(session, player);
            }
        } else {
            System.err.println("[PatternArchive-Net] 收到未知会话的分片: " + sessionId + "，可能是会话已过期。");
        }
    }

    private void assembleAndProcess(UploadSession session, ServerPlayer player) {
        // Decompression and parsing run on IO_POOL so the calling thread does not wait on them;
        // errors on that thread are logged and reported to the player below.
        CompletableFuture.runAsync(() -> {
            try {
                byte[] completeData = session.reassembleData();
                try (ByteArrayInputStream bis = new ByteArrayInputStream(completeData)) {
                    // The accounter throws once the parsed data passes the quota, which lands in
                    // the catch below like any other malformed payload.
                    CompoundTag assembledData = NbtIo.m_128934_(new DataInputStream(new BufferedInputStream(new GZIPInputStream(bis))), new NbtAccounter(CLIENT_DATA_QUOTA));
                    // 切主线程处理业务逻辑
                    player.f_8924_.execute(() -> {
                        // A non-empty save name takes priority, and the target position is then
                        // ignored.
                        if (session.saveFileName != null && !session.saveFileName.isEmpty()) {
                            processCloudSave(session, assembledData, player);
                        } else {
                            BlockEntity be = player.m_9236_().m_7702_(session.targetPos);
                            // The block at targetPos may have changed during the upload, so a type
                            // check decides between importing and telling the player it was
                            // aborted.
                            if (be instanceof PatternImporterBlockEntity importer) {
                                importer.handleImportData(assembledData, player, session.onlyCrafting);
                            } else {
                                player.m_213846_(Component.m_237115_("message.pattern_archive.import.aborted_importer").m_130940_(ChatFormatting.RED));
                            }
                        }
                    });
                }
            } catch (Exception e) {
                PatternArchive.LOGGER.error("会话重组失败 " + session.sessionId, e);
                player.m_213846_(Component.m_237113_("数据重组失败: " + e.getMessage()).m_130940_(ChatFormatting.RED));
            }
        }, PatternArchive.IO_POOL);
    }

    private void processCloudSave(UploadSession session, CompoundTag data, ServerPlayer player) {
        try {
            File destDir;
            // The public directory is used only when saveAsPublic is set and player.m_20310_(2) is
            // true; otherwise the file silently goes to the owner's private directory, keyed by
            // ownerUUID.
            if (session.saveAsPublic && player.m_20310_(2)) {
                destDir = PatternArchiveConfig.getPublicServerPatternDir(player.f_8924_);
            } else {
                destDir = PatternArchiveConfig.getPlayerServerPatternDir(player.f_8924_, session.ownerUUID);
            }
            if (!destDir.exists()) destDir.mkdirs();
            // the name comes from the client, so keep it inside destDir
            File targetFile = new File(destDir, session.saveFileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
            // The sanitized name is used, e.g. "my/set:1" is saved as "my_set_1", while the
            // success message still shows the name as sent.
            NbtIo.m_128944_(data, targetFile);
            player.m_213846_(Component.m_237110_("message.pattern_archive.export.server_save", session.saveFileName).m_130940_(ChatFormatting.GREEN));
        } catch (Exception e) {
            PatternArchive.LOGGER.error("写盘失败", e);
            player.m_213846_(Component.m_237110_("message.pattern_archive.export.server_fail", session.saveFileName).m_130940_(ChatFormatting.RED));
        }
    }

    public void cleanupExpiredSessions() { activeSessions.values().removeIf(TransferSessionBase::isExpired); }
}
