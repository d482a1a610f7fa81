/*
 * Serves one page of the routing hub's pattern list to a client. After the authorization wrapper
 * supplies the hub, the IO pool fetches the page and the filtered count for the tab, search text,
 * start index and limit. It wraps the page entries in a tag, compresses that tag to bytes and
 * sends them with the filtered total back to the requester only.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SRequestPagePacket {
    public final BlockPos pos; public final int tabIndex; public final String searchQuery; public final int startIndex; public final int limit;
    
    public C2SRequestPagePacket(BlockPos pos, int tabIndex, String searchQuery, int startIndex, int limit) { 
        this.pos = pos; this.tabIndex = tabIndex; this.searchQuery = searchQuery; this.startIndex = startIndex; this.limit = limit; 
    }
    public C2SRequestPagePacket(FriendlyByteBuf buffer) {
        // The search text is read with a 128-character cap, and the other fields follow in the
        // order encode writes them.
        this.pos = buffer.m_130135_(); this.tabIndex = buffer.readInt(); this.searchQuery = buffer.m_130136_(128); this.startIndex = buffer.readInt(); this.limit = buffer.readInt();
    }
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130064_(pos); buffer.writeInt(tabIndex); buffer.m_130070_(searchQuery); buffer.writeInt(startIndex); buffer.writeInt(limit);
    }
    
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, pos, (player, receptacle) -> {
            // 分页查询与 GZIP 压缩在 IO 线程池中执行
            CompletableFuture.runAsync(() -> {
                try { 
                    // 1. 计算当前页的数据
                    PatternRoutingHubBlockEntity.PageResult result = receptacle.getPagedPatternsAndCount(tabIndex, searchQuery, startIndex, limit);
                    
                    CompoundTag tagToSync = new CompoundTag(); 
                    ListTag list = new ListTag(); 
                    // The page entries are copied into a fresh list so they sit under the single
                    // patterns key of the synced tag.
                    list.addAll(result.pagedItems); 
                    tagToSync.m_128365_("patterns", list); 
                    
                    // 2. GZIP 压缩到内存
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
                    NbtIo.m_128947_(tagToSync, bos); 
                    // The result packet carries these compressed bytes, not the tag, together with
                    // the count of all matches rather than the page size.
                    byte[] compressedData = bos.toByteArray(); 
                    
                    // 3. 发送给请求的玩家
                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->player), new S2CRoutingHubPageResultPacket(pos, result.totalFiltered, compressedData));
                } catch (Exception e) { 
                    // A failure while paging or compressing is only logged, so the client receives
                    // no page for that request.
                    PatternArchive.LOGGER.error("分页数据打包失败", e); 
                } 
            }, PatternArchive.IO_POOL); 
        });
    }
}
