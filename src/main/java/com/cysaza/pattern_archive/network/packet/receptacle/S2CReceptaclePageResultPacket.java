/*
 * Delivers one page of patterns to the client as a compressed NBT byte array, together with the
 * number of patterns that pass the filter. Reading the bytes and building VirtualPattern objects
 * runs on PatternArchive.IO_POOL rather than in the queued work itself. Only the finished list is
 * handed through m_6937_ to receivePageData on an open PatternReceptacleScreen.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.gui.receptacle.PatternReceptacleScreen;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CReceptaclePageResultPacket {
    public final BlockPos pos;
    public final int totalFiltered;
    public final byte[] compressedData;

    public S2CReceptaclePageResultPacket(BlockPos pos, int totalFiltered, byte[] compressedData) {
        this.pos = pos; this.totalFiltered = totalFiltered; this.compressedData = compressedData;
    }

    public S2CReceptaclePageResultPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_(); this.totalFiltered = buf.readInt();
        // The bound given to this read is 1024 * 1024 * 5 = 5,242,880 bytes.
        this.compressedData = buf.m_130101_(1024 * 1024 * 5);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos); buf.writeInt(totalFiltered); buf.m_130087_(compressedData);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork only schedules runAsync, so the packet is marked handled while parsing may
        // still be running on the pool.
        ctx.get().enqueueWork(() -> CompletableFuture.runAsync(() -> {
            // Any failure while reading or parsing is caught and printed, and then receivePageData
            // is never called for this packet.
            try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData)) {
                CompoundTag tag = NbtIo.m_128939_(bis);
                // Without a patterns entry of the checked type the task ends quietly, and the
                // screen gets nothing.
                if (tag.m_128425_("patterns", 9)) {
                    ListTag list = tag.m_128437_("patterns", 10);
                    List<VirtualPattern> parsed = new ArrayList<>();
                    // Each list element becomes one VirtualPattern in list order, so parsed index
                    // i matches entry i of the received list.
                    for (int i = 0; i < list.size(); i++) parsed.add(new VirtualPattern(list.m_128728_(i)));

                    Minecraft.m_91087_().m_6937_(() -> {
                        Screen currentScreen = Minecraft.m_91087_().f_91080_;
                        if (currentScreen instanceof PatternReceptacleScreen screen) screen.receivePageData(parsed, totalFiltered);
                    });
                }
            } catch (Exception e) { e.printStackTrace(); }
        }, PatternArchive.IO_POOL)); // 【多线程卸载】
        ctx.get().setPacketHandled(true);
    }
}
