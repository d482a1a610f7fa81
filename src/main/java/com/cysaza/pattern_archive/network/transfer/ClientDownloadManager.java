/*
 * Reassembles chunked downloads on the client, then either saves the result under the game
 * directory or sends it back to the server as a cloud upload. A caller opens a session with
 * startSession and feeds chunks to receiveChunk. When a session reports complete, it is removed
 * from the shared map and passed to assembleAndProcess, which decompresses the NBT on the IO pool,
 * tries JEI recipe enrichment and then takes the local or cloud branch. Player messages go through
 * Minecraft.tell so they run on the client thread, and cleanupExpiredSessions drops stale
 * sessions.
 */
package com.cysaza.pattern_archive.network.transfer;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.api.transfer.TransferSessionBase;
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
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;

public class ClientDownloadManager {
    public static final ClientDownloadManager INSTANCE = new ClientDownloadManager();

    /**
     * Keeps the per-download metadata alongside the chunk buffer inherited from
     * TransferSessionBase; isCloudUpload decides whether the reassembled data is saved locally or
     * uploaded again.
     */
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

    /**
     * Keyed by session id; an entry leaves the map when its download completes, when the same id
     * is started again, or when cleanup finds it expired.
     */
    private final Map<UUID, DownloadSession> activeSessions = new ConcurrentHashMap<>();

    public void startSession(UUID sessionId, int totalChunks, String fileName, int count, boolean isCloudUpload, boolean isPublic) {
        activeSessions.remove(sessionId);
        // Starting an id that is already active replaces the old session, and any chunks it had
        // buffered are discarded.
        activeSessions.put(sessionId, new DownloadSession(sessionId, totalChunks, fileName, count, isCloudUpload, isPublic));
    }

    public void receiveChunk(UUID sessionId, int index, byte[] data) {
        DownloadSession session = activeSessions.get(sessionId);
        // Chunks for an unknown or already finished session id are dropped without any message.
        if (session != null) {
            session.addChunk(index, data);
            if (session.isComplete()) {
                // The session is removed before processing starts, so a later chunk with the same
                // id finds no session and cannot trigger a second assembly.
                activeSessions.remove(sessionId);
                assembleAndProcess(session);
            }
        }
    }

    private void assembleAndProcess(DownloadSession session) {
        // Decompression, enrichment and file writing run on PatternArchive.IO_POOL instead of the
        // caller's thread. Any exception in this block is logged and shown to the player as a red
        // sync-failure message.
        CompletableFuture.runAsync(() -> {
            try {
                byte[] completeData = session.reassembleData();
                try (ByteArrayInputStream bis = new ByteArrayInputStream(completeData)) {
                    // NbtAccounter.unlimitedHeap lifts the size limit on the decoded tag, so a
                    // large archive is read in full.
                    CompoundTag receivedData = NbtIo.readCompressed(bis, NbtAccounter.unlimitedHeap());

                    // Enrichment runs only when a level is loaded. Catching Throwable also covers
                    // linkage errors such as NoClassDefFoundError, so a failure here only logs a
                    // warning and the save continues without enrichment.
                    try {
                        Minecraft mc = Minecraft.getInstance();
                        if (mc != null && mc.level != null) {
                            JEIIntegrationHelper.enrichWithRecipeIDs(receivedData);
                        }
                    } catch (Throwable t) {
                        PatternArchive.LOGGER.warn("[PatternArchive] JEI 集成未安装或调用失败，样板档案将跳过配方智能补全环节。");
                    }

                    // Each of the characters \ / : * ? " < > | becomes an underscore, so "a/b:c"
                    // becomes "a_b_c.nbt". The extension check ignores case, so "X.NBT" is kept as
                    // it is. Only the local branch uses this cleaned name; the cloud branch passes
                    // session.fileName unchanged.
                    String pureName = session.fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
                    if (!pureName.toLowerCase().endsWith(".nbt")) {
                        pureName = pureName + ".nbt";
                    }

                    if (session.isCloudUpload) {
                        handleCloudUpload(receivedData, session);
                    } else {
                        handleLocalSave(receivedData, pureName, session.totalPatternsCount);
                    }
                }
            } catch (Exception e) {
                PatternArchive.LOGGER.error("客户端处理下载重组数据时发生错误", e);
                Minecraft.getInstance().tell(() -> {
                    if (Minecraft.getInstance().player != null) {
                        Minecraft.getInstance().player.sendSystemMessage(
                                Component.translatable("message.pattern_archive.sync.fail").withStyle(ChatFormatting.RED)
                        );
                    }
                });
            }
        }, PatternArchive.IO_POOL);
    }

    private void handleCloudUpload(CompoundTag data, DownloadSession session) {
        Minecraft mc = Minecraft.getInstance();
        // The upload and the chat message are both deferred to the client thread, and both are
        // skipped when there is no player.
        mc.tell(() -> {
            if (mc.player != null) {
                ClientUploadHelper.uploadCloudSaveData(data, session.fileName, session.isPublic);
                mc.player.sendSystemMessage(
                        Component.translatable("gui.pattern_archive.exporter.btn.exporting").withStyle(ChatFormatting.YELLOW)
                );
            }
        });
    }

    /**
     * Creates the pattern_archives folder under the game directory if it is missing, then writes
     * the compressed tag there. An IOException propagates to the catch block in assembleAndProcess
     * and becomes the failure message.
     */
    private void handleLocalSave(CompoundTag data, String fileName, int count) throws IOException {
        File gamedir = Minecraft.getInstance().gameDirectory;
        File dir = new File(gamedir, "pattern_archives");
        if (!dir.exists()) dir.mkdirs();

        File file = new File(dir, fileName);
        NbtIo.writeCompressed(data, file.toPath());

        Minecraft.getInstance().tell(() -> {
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.sendSystemMessage(
                        Component.translatable("message.pattern_archive.sync.success", count, fileName).withStyle(ChatFormatting.GREEN)
                );
            }
        });
    }

    /**
     * removeIf on the values view removes the matching map entries directly, dropping every
     * session whose isExpired reports true; the caller decides how often this runs.
     */
    public void cleanupExpiredSessions() {
        activeSessions.values().removeIf(TransferSessionBase::isExpired);
    }
}
