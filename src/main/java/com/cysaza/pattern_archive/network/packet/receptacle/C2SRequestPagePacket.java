/*
 * Handles a client request for one page of a receptacle's stored patterns. After server-thread
 * checks, the work moves to PatternArchive.IO_POOL. There the page's tags come from
 * getPagedPatterns and the matching total from getFilteredTotalCount. The tags are packed into a
 * "patterns" list inside a compound, written through NbtIo into a byte array and sent with the
 * total in an S2CReceptaclePageResultPacket.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SRequestPagePacket {
    public final BlockPos pos;
    public final int tabIndex;
    public final String searchQuery;
    public final int startIndex;
    /**
     * startIndex and limit are passed unchanged to getPagedPatterns, which decides how they bound
     * the page.
     */
    public final int limit;

    public C2SRequestPagePacket(BlockPos pos, int tabIndex, String searchQuery, int startIndex, int limit) {
        this.pos = pos;
        this.tabIndex = tabIndex;
        this.searchQuery = searchQuery;
        this.startIndex = startIndex;
        this.limit = limit;
    }

    public C2SRequestPagePacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.tabIndex = buf.readInt();
        // Fields are read in the same order encode writes them.
        this.searchQuery = buf.m_130136_(128);
        this.startIndex = buf.readInt();
        this.limit = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.writeInt(this.tabIndex);
        buf.m_130070_(this.searchQuery);
        buf.writeInt(this.startIndex);
        buf.writeInt(this.limit);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            // Uses the block's integer coordinates, without the 0.5 offset the other receptacle
            // packets add, against a limit of 64.
            if (player.m_20275_(this.pos.m_123341_(), this.pos.m_123342_(), this.pos.m_123343_()) > 64) return;

            BlockEntity be = player.m_9236_().m_7702_(this.pos);
            if (be instanceof PatternReceptacleBlockEntity receptacle) {
                CompletableFuture.runAsync(() -> {
                    try {
                        // The page and the total come from two separate calls with the same tab
                        // and query. The total is not limited by startIndex or limit.
                        List<CompoundTag> pagedItems = receptacle.getPagedPatterns(
                                this.tabIndex, this.searchQuery,
                                this.startIndex, this.limit
                        );

                        int totalFiltered = receptacle.getFilteredTotalCount(this.tabIndex, this.searchQuery);
                        CompoundTag tagToSync = new CompoundTag();
                        ListTag list = new ListTag();
                        // The list keeps the order returned by getPagedPatterns.
                        pagedItems.forEach(list::add);
                        tagToSync.m_128365_("patterns", list);

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        NbtIo.m_128947_(tagToSync, bos);
                        byte[] compressedData = bos.toByteArray();

                        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                                new S2CReceptaclePageResultPacket(this.pos, totalFiltered, compressedData));
                    } catch (Exception e) {
                        PatternArchive.LOGGER.error("分页数据打包失败", e);
                    }
                }, PatternArchive.IO_POOL);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
