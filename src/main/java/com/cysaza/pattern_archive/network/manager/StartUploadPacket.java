/*
 * Announces a chunked upload to the server, carrying the session ID, chunk count, target position,
 * crafting filter flag, file name and visibility. Encoding and decoding use the same field order.
 * On receipt, the handler checks the chunk count against the configured size limit and a
 * per-player cooldown. If both pass, it registers the session with UploadSessionManager so the
 * following chunk packets can be collected.
 */
package com.cysaza.pattern_archive.network.manager;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class StartUploadPacket {
    /**
     * Stores the last accepted start time per player. Entries expire 5 minutes after being
     * written, and a missing entry counts as time 0, so an import cooldown configured above 300
     * seconds acts as 5 minutes.
     */
    private static final Cache<UUID, Long> COOLDOWNS = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();
    public final UUID sessionId;
    public final int totalChunks;
    public final BlockPos targetPos;
    public final boolean onlyCrafting;
    public final String saveFileName;
    public final boolean saveAsPublic;

    public StartUploadPacket(UUID sessionId, int totalChunks, BlockPos targetPos, boolean onlyCrafting, String saveFileName, boolean saveAsPublic) {
        this.sessionId = sessionId;
        this.totalChunks = totalChunks;
        this.targetPos = targetPos;
        this.onlyCrafting = onlyCrafting;
        this.saveFileName = saveFileName;
        this.saveAsPublic = saveAsPublic;
    }

    /**
     * Fields must be read in exactly the order encode writes them. The 256 argument bounds the
     * file name accepted on read.
     */
    public StartUploadPacket(FriendlyByteBuf buf) {
        this.sessionId = buf.m_130259_();
        this.totalChunks = buf.readInt();
        this.targetPos = buf.m_130135_();
        this.onlyCrafting = buf.readBoolean();
        this.saveFileName = buf.m_130136_(256);
        this.saveAsPublic = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(sessionId);
        buf.writeInt(totalChunks);
        buf.m_130064_(targetPos);
        buf.writeBoolean(onlyCrafting);
        buf.m_130070_(saveFileName);
        buf.writeBoolean(saveAsPublic);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            double maxMB = PatternArchiveConfig.SERVER.maxArchiveSizeMB.get();
            // For example, maxMB = 2.0 gives 2 × 1048576 / 20480 = 102.4, which rounds up to 103
            // chunks. The 20480 divisor must match the client's CHUNK_SIZE.
            int maxAllowedChunks = (int) Math.ceil((maxMB * 1024 * 1024) / 20480.0);
            // Zero or negative counts are rejected along with oversized ones, and in both cases no
            // session is created.
            if (this.totalChunks <= 0 || this.totalChunks > maxAllowedChunks) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.cloud.too_large")
                        .m_130940_(ChatFormatting.RED));
                return;
            }
            final UUID playerUUID = player.m_20148_();
            final long now = System.currentTimeMillis();
            Long lastActObj = COOLDOWNS.getIfPresent(playerUUID);
            long lastAct = lastActObj != null ? lastActObj : 0L;
            // An empty name marks a pattern import, which waits the configured seconds × 1000 (for
            // example 30 s gives 30000 ms). A named cloud save waits 2000 ms.
            long requiredDelay = this.saveFileName.isEmpty() ? (long) PatternArchiveConfig.SERVER.importCooldownSeconds.get() * 1000L : 2000L;
            if (now - lastAct < requiredDelay) {
                // A cloud save blocked by the cooldown is dropped without any message.
                if (this.saveFileName.isEmpty()) {
                    player.m_213846_(Component.m_237110_("message.pattern_archive.cloud.cooldown", PatternArchiveConfig.SERVER.importCooldownSeconds.get()).m_130940_(ChatFormatting.RED));
                }
                return;
            }
            // The timestamp is recorded only after both checks pass, so rejected requests do not
            // restart the cooldown. Imports and cloud saves share this one timestamp per player.
            COOLDOWNS.put(playerUUID, now);
            // 添加到上传manager
            UploadSessionManager.INSTANCE.startSession(this.sessionId,
                    this.totalChunks,
                    this.targetPos,
                    this.onlyCrafting,
                    playerUUID,
                    this.saveFileName,
                    this.saveAsPublic);
        });
        // The packet is marked handled right away, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
