/*
 * Answers a client's request for importable archives. On a shared I/O pool it lists the .nbt files
 * in the player's folder and then in the public folder, counts the total and crafting patterns in
 * each file, and sends the results back with the import mode name. The request carries no data, so
 * its encode method and buffer constructor do nothing.
 */
package com.cysaza.pattern_archive.network.packet.importer;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.PatternNbtUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SRequestFileListPacket {
    public C2SRequestFileListPacket() {}
    public C2SRequestFileListPacket(FriendlyByteBuf buf) {}
    public void encode(FriendlyByteBuf buf) {}

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Each file is fully read and parsed, so the scan runs off the server thread.
            CompletableFuture.runAsync(() -> {
                PatternArchiveConfig.ImportSourceMode mode = PatternArchiveConfig.SERVER.importSourceMode.get();
                List<S2CServerFileListPacket.CloudFile> cloudFiles = new ArrayList<>();
                // In any other mode no folders are scanned, but a reply with an empty list and the
                // mode name is still sent.
                if (mode == PatternArchiveConfig.ImportSourceMode.SERVER_LOCAL || mode == PatternArchiveConfig.ImportSourceMode.BOTH) {
                    File playerDir = PatternArchiveConfig.getPlayerServerPatternDir(player.f_8924_, player.m_20148_());
                    // Private files are added before public ones, so a name found in both folders
                    // appears twice, once with each flag.
                    scanAndAddFiles(playerDir, cloudFiles, false);
                    File publicDir = PatternArchiveConfig.getPublicServerPatternDir(player.f_8924_);
                    scanAndAddFiles(publicDir, cloudFiles, true);
                }
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new S2CServerFileListPacket(cloudFiles, mode.name()));
            }, PatternArchive.IO_POOL);
        });
        ctx.get().setPacketHandled(true);
    }
    private void scanAndAddFiles(File dir, List<S2CServerFileListPacket.CloudFile> list, boolean isPublic) {
        if (dir.exists() && dir.isDirectory()) {
            File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".nbt"));
            if (files != null) {
                for (File f : files) {
                    // Each file is read in its own try block, so a file that fails is left out and
                    // the scan goes on.
                    try {
                        CompoundTag tag = NbtIo.m_128937_(f);
                        // The total comes from the stored "count" entry, while the crafting number
                        // is counted from the pattern list, so the two may disagree.
                        int total = tag.m_128451_("count");
                        ListTag pts = PatternNbtUtils.extractPatternList(tag);
                        int crafting = 0;
                        for(int i=0; i<pts.size(); i++) if(PatternNbtUtils.isCraftingPattern(pts.m_128728_(i))) crafting++;
                        list.add(new S2CServerFileListPacket.CloudFile(f.getName(), total, crafting, isPublic));
                    } catch (Exception ignored) {}
                }
            }
        }
    }
}
