/*
 * Collects chunked transfers from the server by session ID, reassembles them once complete, and
 * then either writes the NBT to a local file or sends it back to the server as a cloud save.
 * startSession must run before receiveChunk for a given ID, because chunks for an unknown session
 * are dropped. Sessions live in one concurrent map shared by start, receipt and cleanup. Decoding
 * and disk writes run on PatternArchive.IO_POOL, while the re-upload and chat messages are queued
 * back through m_6937_.
 */
package com.cysaza.pattern_archive.network.manager;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.network.TransferSessionBase;
import com.cysaza.pattern_archive.integration.jei.JEIIntegrationHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;

public class ClientDownloadManager {
    /**
     * Single shared instance, so every packet handler sees the same session map.
     */
    public static final ClientDownloadManager INSTANCE = new ClientDownloadManager();
    /**
     * A ConcurrentHashMap lets start, receipt and cleanup touch the map without outside locking.
     */
    private final Map<UUID, DownloadSession> activeSessions = new ConcurrentHashMap<>();

    private static class DownloadSession extends TransferSessionBase {
        final String fileName;
        final int totalPatternsCount;
        final boolean isCloudUpload;
        final boolean isPublic;

        DownloadSession(UUID sessionId, int totalChunks, String fileName, int count, boolean isCloudUpload, boolean isPublic) {
            super(sessionId, totalChunks);
            this.fileName = fileName;
            this.totalPatternsCount = count;
            this.isCloudUpload = isCloudUpload;
            this.isPublic = isPublic;
        }
    }

    public void startSession(UUID sessionId, int totalChunks, String fileName, int count, boolean isCloudUpload, boolean isPublic) {
        // Restarting with an ID already in use replaces the old session and discards any chunks it
        // had collected.
        activeSessions.remove(sessionId);
        activeSessions.put(sessionId, new DownloadSession(sessionId, totalChunks, fileName, count, isCloudUpload, isPublic));
    }

    public void receiveChunk(UUID sessionId, int index, byte[] data) {
        DownloadSession session = activeSessions.get(sessionId);
        if (session != null) {
            session.addChunk(index, data);
            if (session.isComplete()) {
                // The session is removed before assembly, so later chunks with this ID find
                // nothing and are ignored.
                activeSessions.remove(sessionId);
                assembleAndProcess(session);
            }
        }
    }

    private void assembleAndProcess(DownloadSession session) {
        // Runs on the IO pool, off the calling thread, and any Exception from reassembly, parsing
        // or saving is routed to handleError.
        CompletableFuture.runAsync(() -> {
            try {
                byte[] completeData = session.reassembleData();
                try (ByteArrayInputStream bis = new ByteArrayInputStream(completeData)) {
                    CompoundTag receivedData = NbtIo.m_128939_(bis);
                    // Enrichment is optional. Any Throwable, including a class that cannot be
                    // loaded, is logged, and the data is still saved or uploaded without recipe
                    // IDs.
                    try {
                        JEIIntegrationHelper.enrichWithRecipeIDs(receivedData);
                    } catch (Throwable t) {
                        PatternArchive.LOGGER.warn("JEI 集成调用失败或未安装，将跳过配方 ID 注入。", t);
                    }
                    // Each of \ / : * ? " < > | becomes an underscore. For example, "a/b:c"
                    // becomes "a_b_c", and the next line makes it "a_b_c.nbt".
                    String pureName = session.fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
                    if (!pureName.toLowerCase().endsWith(".nbt")) pureName += ".nbt";
                    final String safeFileName = pureName;
                    // The cloud path passes the original session.fileName, not the cleaned name.
                    if (session.isCloudUpload) {
                        handleCloudUpload(receivedData, session);
                    } else {
                        handleLocalSave(receivedData, safeFileName, session.totalPatternsCount);
                    }
                }
            } catch (Exception e) {
                handleError(e);
            }
        }, PatternArchive.IO_POOL);
    }

    private void handleCloudUpload(CompoundTag data, DownloadSession session) {
        Minecraft mc = Minecraft.m_91087_();
        // The upload and the chat notice only happen when f_91074_ is non-null at the time the
        // queued task runs.
        mc.m_6937_(() -> {
            if (mc.f_91074_ != null) {
                ClientUploadHelper.uploadCloudSaveData(data, session.fileName, session.isPublic);
                mc.f_91074_.m_213846_(Component.m_237115_("gui.pattern_archive.exporter.btn.exporting").m_130940_(ChatFormatting.YELLOW));
            }
        });
    }

    /**
     * Creates the pattern_archives folder under the f_91069_ directory when it is missing, then
     * writes the compound there. An IOException propagates to the caller's catch, which reports it
     * through handleError.
     */
    private void handleLocalSave(CompoundTag data, String fileName, int count) throws IOException {
        File gamedir = Minecraft.m_91087_().f_91069_;
        File dir = new File(gamedir, "pattern_archives");
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, fileName);
        NbtIo.m_128944_(data, file);
        Minecraft.m_91087_().m_6937_(() -> {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_213846_(Component.m_237110_("message.pattern_archive.sync.success", count, fileName).m_130940_(ChatFormatting.GREEN));
            }
        });
    }

    /**
     * Logs the full exception, and the player only sees a generic red failure message.
     */
    private void handleError(Exception e) {
        PatternArchive.LOGGER.error("处理下载数据时发生错误", e);
        Minecraft.m_91087_().m_6937_(() -> {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.m_213846_(Component.m_237115_("message.pattern_archive.sync.fail").m_130940_(ChatFormatting.RED));
            }
        });
    }

    /**
     * Dropping an expired session discards its partial chunks, and any chunk that arrives for it
     * afterwards is ignored by receiveChunk.
     */
    public void cleanupExpiredSessions() { activeSessions.values().removeIf(TransferSessionBase::isExpired); }
}
