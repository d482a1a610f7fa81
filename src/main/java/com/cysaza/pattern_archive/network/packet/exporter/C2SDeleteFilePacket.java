/*
 * Handles a client request to delete one of the player's saved .nbt pattern files on the server.
 * On the server work queue it reduces the requested name to a bare file name, then hands the file
 * work to PatternArchive.IO_POOL. There the name is resolved inside the player's server pattern
 * directory and checked, and the file is deleted if it exists. The result goes back to the player
 * as a chat message through a task handed to player.f_8924_.execute.
 */
package com.cysaza.pattern_archive.network.packet.exporter;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class C2SDeleteFilePacket {
    public final String fileName;
    public C2SDeleteFilePacket(String fileName) { this.fileName = fileName; }
    public C2SDeleteFilePacket(FriendlyByteBuf buf) { this.fileName = buf.m_130277_(); }
    public void encode(FriendlyByteBuf buf) { buf.m_130070_(this.fileName); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Only the last path component is kept, and reserved characters become underscores,
            // e.g. "../x/my*pat" gives "my_pat" and then "my_pat.nbt".
            String pureFileName = new File(this.fileName).getName().replaceAll("[\\\\/:*?\"<>|]", "_");
            // The suffix test ignores case, so "Old.NBT" is kept as is rather than becoming
            // "Old.NBT.nbt".
            if (!pureFileName.toLowerCase().endsWith(".nbt")) pureFileName += ".nbt";
            final String safeName = pureFileName;

            CompletableFuture.runAsync(() -> {
                File playerDir = PatternArchiveConfig.getPlayerServerPatternDir(player.f_8924_, player.m_20148_());

                File targetFile = new File(playerDir, safeName);
                try {
                    String canonicalTargetPath = targetFile.getCanonicalPath();
                    String canonicalPlayerDirPath = playerDir.getCanonicalPath();

                    // Refuse to delete anything outside the player's own pattern directory
                    if (!canonicalTargetPath.startsWith(canonicalPlayerDirPath)) {
                        PatternArchive.LOGGER.warn("玩家 {} 尝试越权/非法跨目录删除文件: {}", player.m_7755_().getString(), safeName);
                        return;
                    }

                    // A missing file and a failed delete both leave isDeleted false, so the player
                    // gets the same failure message for either case.
                    boolean isDeleted = targetFile.exists() && targetFile.delete();

                    // The chat message is sent through the server executor rather than from the IO
                    // thread.
                    player.f_8924_.execute(() -> {
                        if (isDeleted) {
                            player.m_213846_(Component.m_237110_("message.pattern_archive.cloud.deleted", new Object[]{safeName}).m_130940_(ChatFormatting.YELLOW));
                        } else {
                            player.m_213846_(Component.m_237115_("message.pattern_archive.cloud.delete_fail").m_130940_(ChatFormatting.RED));
                        }
                    });
                } catch (Exception e) {
                    // A file system error such as a failing getCanonicalPath is only logged, and
                    // the player gets no message.
                    PatternArchive.LOGGER.error("处理样板云端删除时出现文件系统异常。");
                    e.printStackTrace();
                }
            }, PatternArchive.IO_POOL);
        });
        // The packet is marked handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }
}
