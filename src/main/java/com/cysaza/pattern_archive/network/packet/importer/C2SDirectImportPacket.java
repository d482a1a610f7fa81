/*
 * Asks the server to load a named archive file and hand its tag to a pattern importer block entity
 * at a given position. The file name is cleaned on the network thread. The distance and per-player
 * cooldown checks run on the server thread. The file is read on a shared I/O pool, and control
 * then returns to the server thread to find the block entity. The player's own folder is searched
 * before the public one.
 */
package com.cysaza.pattern_archive.network.packet.importer;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternImporterBlockEntity;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class C2SDirectImportPacket {
    public final BlockPos pos;
    public final String targetFileName;
    public final boolean onlyCrafting;
    /**
     * Holds the last accepted import time in milliseconds for each player UUID. Entries drop five
     * minutes after they are written, and a missing entry counts as time zero.
     */
    private static final Cache<UUID, Long> COOLDOWNS = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();

    public C2SDirectImportPacket(BlockPos pos, String fileName, boolean onlyCrafting) {
        this.pos = pos;
        this.targetFileName = fileName;
        this.onlyCrafting = onlyCrafting;
    }

    public C2SDirectImportPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.targetFileName = buf.m_130277_();
        this.onlyCrafting = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130070_(targetFileName);
        buf.writeBoolean(onlyCrafting);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer player = ctx.get().getSender();
        // Strip any directory part and illegal characters so the name stays inside the pattern folders
        String pureFileName = new File(this.targetFileName).getName().replaceAll("[\\\\/:*?\"<>|]", "_");
        // For example, "a/b/plan" becomes "plan.nbt", while "Plan.NBT" is kept as it is because
        // the suffix check ignores case.
        if (!pureFileName.toLowerCase().endsWith(".nbt")) pureFileName += ".nbt";
        final String safeName = pureFileName;
        ctx.get().enqueueWork(() -> {
            if (player == null) return;
            // A request is dropped without any message when the m_20275_ value for the block
            // position is above 64.
            if (player.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()) > 64.0D) return;
            UUID uuid = player.m_20148_();
            long now = System.currentTimeMillis();
            Long lastActObj = COOLDOWNS.getIfPresent(uuid);
            long lastAct = (lastActObj != null) ? lastActObj : 0L;
            int cooldownReq = PatternArchiveConfig.SERVER.importCooldownSeconds.get();

            // With a 10-second cooldown, a request 4,000 ms after the last accepted one is
            // refused, since 4000 < 10000. With no entry, the difference is the whole clock value,
            // so the request passes.
            if (now - lastAct < cooldownReq * 1000L) {
                player.m_213846_(Component.m_237110_("message.pattern_archive.cloud.cooldown", cooldownReq).m_130940_(ChatFormatting.RED));
                return;
            }
            // The time is stored before the file is read, so a missing or failing file still
            // starts the cooldown.
            COOLDOWNS.put(uuid, now);
            CompletableFuture.runAsync(() -> {
                try {
                    File publicDir = PatternArchiveConfig.getPublicServerPatternDir(player.f_8924_);
                    File playerDir = PatternArchiveConfig.getPlayerServerPatternDir(player.f_8924_, player.m_20148_());
                    File targetFile = new File(playerDir, safeName);
                    boolean isPublicFile = false;
                    if (!targetFile.exists()) {
                        targetFile = new File(publicDir, safeName);
                        isPublicFile = true;
                    }
                    if (targetFile.exists()) {
                        double maxMB = PatternArchiveConfig.SERVER.maxArchiveSizeMB.get();
                        // With maxMB set to 2.0, the limit is 2,097,152 bytes, so a 3,000,000-byte
                        // file is rejected before it is parsed.
                        if (targetFile.length() > maxMB * 1024 * 1024) {
                            player.m_213846_(Component.m_237115_("message.pattern_archive.cloud.too_large").m_130940_(ChatFormatting.RED));
                            return;
                        }
                        CompoundTag tag = NbtIo.m_128937_(targetFile);
                        // The tag is parsed off the server thread, but the block entity lookup and
                        // the import run back on the server executor.
                        player.f_8924_.execute(() -> {
                            BlockEntity be = player.m_9236_().m_7702_(pos);
                            // If a different block now stands at the position, the loaded data is
                            // dropped without a message.
                            if (be instanceof PatternImporterBlockEntity importer) importer.handleImportData(tag, player, onlyCrafting);
                        });
                    } else {
                        player.m_213846_(Component.m_237110_("message.pattern_archive.cloud.not_found", safeName).m_130940_(ChatFormatting.RED));
                    }
                } catch (Exception e) {
                    player.m_213846_(Component.m_237115_("message.pattern_archive.cloud.unzip_error").m_130940_(ChatFormatting.DARK_RED));
                    e.printStackTrace();
                }
            }, PatternArchive.IO_POOL);
        });
        ctx.get().setPacketHandled(true);
    }
}
