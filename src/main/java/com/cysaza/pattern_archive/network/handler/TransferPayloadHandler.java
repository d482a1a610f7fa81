/*
 * Routes chunked file-transfer payloads to the upload and download session managers. Chunk packets
 * are shared by both directions, and the flow decides which manager receives them. Start-upload
 * packets open a server session, while pattern-sync packets open a client download session. Each
 * handler defers its work with enqueueWork, so the managers run on the main thread instead of the
 * network thread.
 */
package com.cysaza.pattern_archive.network.handler;

import com.cysaza.pattern_archive.network.payload.FileChunkPayload;
import com.cysaza.pattern_archive.network.payload.PatternSyncPayload;
import com.cysaza.pattern_archive.network.payload.StartUploadPayload;
import com.cysaza.pattern_archive.network.transfer.ClientDownloadManager;
import com.cysaza.pattern_archive.network.transfer.UploadSessionManager;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class TransferPayloadHandler {

    public static void handleChunk(final FileChunkPayload data, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.flow().isServerbound()) {
                // 【服务端】接收上传包，交给上传会话管理器处理
                ServerPlayer player = (ServerPlayer) context.player();
                // The player is passed alongside the session id and chunk index.
                UploadSessionManager.INSTANCE.receiveChunk(data.sessionId(), data.chunkIndex(), data.data(), player);
            } else {
                // 【客户端】接收下载包，交给下载会话管理器处理
                ClientDownloadManager.INSTANCE.receiveChunk(data.sessionId(), data.chunkIndex(), data.data());
            }
        });
    }

    public static void handleStartUpload(final StartUploadPayload data, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // The sender's UUID is passed as the session owner, together with the target position
            // and save options.
            ServerPlayer player = (ServerPlayer) context.player();
            UploadSessionManager.INSTANCE.startSession(
                    data.sessionId(), data.totalChunks(), data.targetPos(), data.onlyCrafting(),
                    player.getUUID(), data.saveFileName(), data.saveAsPublic()
            );
        });
    }

    public static void handlePatternSync(final PatternSyncPayload data, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Registers the session id and chunk count that later chunk packets with the same id
            // refer to.
            ClientDownloadManager.INSTANCE.startSession(data.sessionId(), data.totalChunks(), data.fileName(), data.count(), data.isCloudUpload(), data.isPublic());
        });
    }
}
