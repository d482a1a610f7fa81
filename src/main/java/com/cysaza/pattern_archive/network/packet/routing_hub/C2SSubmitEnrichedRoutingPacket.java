/*
 * Receives a client's gzip-compressed NBT upload of patterns for a routing hub and merges it into
 * that hub on the server. Decompression and parsing run on the IO pool, which keeps that work off
 * the server thread. The parsed list is then handed back to the server thread, and only that
 * thread touches the player, the inventory and the block entity. There the player must be near the
 * block or carry an addresser bound to it, and must pass the hub's access check, before patterns
 * are added and viewers are resynced. The two client-sent counts only select and fill the chat
 * reply.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.item.PatternAddresserItem;
import com.cysaza.pattern_archive.network.manager.UploadSessionManager;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * JEI 推演结果回写通道。
 * 负责解包客户端回传的 NBT 字节流，校验距离或寻址器绑定以及访问权限后合并入库。
 */
public class C2SSubmitEnrichedRoutingPacket {
    public final BlockPos pos;
    public final byte[] compressedData;
    public final int skippedCount;
    public final int removedCraftingCount;

    public C2SSubmitEnrichedRoutingPacket(BlockPos pos, byte[] compressedData, int skippedCount, int removedCraftingCount) {
        this.pos = pos;
        this.compressedData = compressedData;
        this.skippedCount = skippedCount;
        this.removedCraftingCount = removedCraftingCount;
    }

    /**
     * Reads the fields in the same order encode writes them: position, skipped count, removed
     * count, then the bytes. Changing either side alone breaks decoding.
     */
    public C2SSubmitEnrichedRoutingPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.skippedCount = buf.readInt();
        this.removedCraftingCount = buf.readInt();
        // The 5 MiB limit bounds only the compressed payload. The inflated size is bounded
        // separately by the NbtAccounter quota in handle.
        this.compressedData = buf.m_130101_(5 * 1024 * 1024);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeInt(skippedCount);
        buf.writeInt(removedCraftingCount);
        buf.m_130087_(compressedData);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // Marked handled up front because the real work finishes later on other threads.
        ctx.get().setPacketHandled(true);
        ServerPlayer player = ctx.get().getSender();
        if (player == null) return;

        CompletableFuture.runAsync(() -> {
            try (ByteArrayInputStream bis = new ByteArrayInputStream(compressedData)) {
                // The accounter caps the bytes read during parsing at the session quota. A small
                // gzip stream that inflates hugely therefore fails here and falls to the catch
                // below.
                CompoundTag tag = NbtIo.m_128934_(new DataInputStream(new BufferedInputStream(new GZIPInputStream(bis))), new NbtAccounter(UploadSessionManager.CLIENT_DATA_QUOTA));
                List<VirtualPattern> syncPatterns = new ArrayList<>();

                // 在 IO 线程中解出图纸列表
                if (tag.m_128425_("patterns", 9)) {
                    // The key is checked as type 9 (list) and read as a list of type 10
                    // (compounds). A list holding another element type yields no patterns.
                    ListTag list = tag.m_128437_("patterns", 10);
                    for (int i = 0; i < list.size(); i++) {
                        syncPatterns.add(new VirtualPattern(list.m_128728_(i)));
                    }
                }

                // 1. 回到主线程校验玩家距离或绑定的寻址器
                player.f_8924_.execute(() -> {
                    // Measures from the block's centre, with +0.5 on each axis, against 64.0. If
                    // this fails, the inventory scan below decides instead.
                    boolean isNear = player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0D;
                    boolean hasRemoteTool = false;

                    // 只有距离不足时，才去扫背包寻找绑定到此处的寻址器
                    if (!isNear) {
                        for (int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
                            ItemStack stack = player.m_150109_().m_8020_(slot);
                            if (stack.m_41720_() instanceof PatternAddresserItem && stack.m_41782_() && stack.m_41783_().m_128441_("BoundReceptacle")) {
                                // The bound position is stored as a nested tag and must equal the
                                // hub position exactly. The first match ends the scan.
                                if (NbtUtils.m_129239_(stack.m_41783_().m_128469_("BoundReceptacle")).equals(pos)) {
                                    hasRemoteTool = true; break;
                                }
                            }
                        }
                    }

                    // A player who is too far away and has no bound addresser is dropped here
                    // without any message.
                    if (!isNear && !hasRemoteTool) return;

                    // 2. 写入接线盒并通知玩家
                    if (player.m_9236_().m_7702_(pos) instanceof PatternRoutingHubBlockEntity receptacle) {
                        if (receptacle.hasAccess(player)) {
                            // With 0 patterns, 0 removed and 3 skipped, the all-skipped message is
                            // sent. With 0 patterns and 2 removed, control goes to the success
                            // branch, which only reports.
                            if (syncPatterns.isEmpty() && removedCraftingCount <= 0) {
                                if (skippedCount > 0) {
                                    // 模式 A：图纸全部被跳过
                                    player.m_213846_(Component.m_237110_("message.pattern_archive.receptacle.sync_route.all_skipped", skippedCount).m_130940_(ChatFormatting.YELLOW));
                                } else {
                                    // 模式 B：真实的空载状态或没解出数据
                                    player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.sync_route.empty").m_130940_(ChatFormatting.YELLOW));
                                }
                            } else {
                                if (!syncPatterns.isEmpty()) {
                                    // Merges first, then purges stale data, then pushes to open
                                    // viewers, so viewers receive the purged state.
                                    receptacle.getGroupManager().addPatterns(syncPatterns);
                                    receptacle.getGroupManager().purgeGhostData();
                                    receptacle.syncDataToViewers();
                                }
                                // 汇报新增、移除与跳过的数量
                                player.m_213846_(Component.m_237110_("message.pattern_archive.receptacle.sync_route.success_detailed", syncPatterns.size(), removedCraftingCount, skippedCount).m_130940_(ChatFormatting.GREEN));
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Decompression or parse failures, including quota overruns, end up here; they are
                // logged and the player gets no reply.
                PatternArchive.LOGGER.error("服务端解包接盘回流全网图纸系统时引发错误！", e);
            }
        }, PatternArchive.IO_POOL);
    }
}
