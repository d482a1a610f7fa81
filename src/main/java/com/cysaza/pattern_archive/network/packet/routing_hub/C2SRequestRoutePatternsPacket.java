/*
 * Answers a client's request for the processing patterns behind one route of a routing hub, plus
 * that route's groups and the requester's active group. Once the authorization wrapper supplies
 * the player and hub, the work runs on the IO pool: stored patterns are filtered by the mode digit
 * and value packed into routeKey, the route's groups are flattened into NBT, and one serialized
 * compound goes back only to that player.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 客户端向服务端发起单分类展开请求的通信报文。
 * <p>按前缀 mode 筛选该路由下的处理图纸，连同分组信息与玩家当前激活的分组一并回传给客户端。</p>
 */
public class C2SRequestRoutePatternsPacket {
    public final BlockPos pos; public final String routeKey;

    public C2SRequestRoutePatternsPacket(BlockPos pos, String routeKey) {
        this.pos = pos; this.routeKey = routeKey;
    }

    /**
     * Reads pos then routeKey, matching the order encode writes them, so both sides must change
     * together.
     */
    public C2SRequestRoutePatternsPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_(); this.routeKey = buf.m_130277_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos); buf.m_130070_(routeKey);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, pos, (player, receptacle) -> {
            // A shorter key cannot hold a mode and a separator, so no reply is sent; a key of
            // exactly two characters passes and matches against an empty target.
            if (routeKey == null || routeKey.length() < 2) return;
            CompletableFuture.runAsync(() -> {
                List<CompoundTag> matchedPatterns = new ArrayList<>();
                // For "2:Furnace Array" this gives mode 2 and target "Furnace Array"; a non-digit
                // first character gives a mode outside 0 to 2, which matches no pattern.
                int mode = routeKey.charAt(0) - '0';
                String targetVal = routeKey.substring(2); // 拆解 "M:xxxx" 中纯净的字符标识名

                for (VirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                    // Crafting patterns and pending-fix patterns never appear in a route listing.
                    if (vp.isCrafting() || vp.isPendingFix()) continue;
                    CompoundTag rawPayload = vp.getPayloadForSync();

                    // Mode 0 compares provider names and mode 2 compares multiblock names; a
                    // pattern lacking the chosen name is skipped.
                    if (mode == 0 || mode == 2) {
                        String nameToMatch = (mode == 0) ? vp.getProviderName() : vp.getMultiblockName();
                        if (nameToMatch != null && targetVal.equals(nameToMatch)) matchedPatterns.add(rawPayload);
                    } else if (mode == 1) {
                        // Mode 1 prefers the category list and adds the pattern at the first entry
                        // whose primaryId equals the target; the break keeps later matching
                        // entries from adding it twice.
                        if (rawPayload.m_128425_("_CompatibleCategories", 9)) {
                            ListTag cats = rawPayload.m_128437_("_CompatibleCategories", 10);
                            for (int i = 0; i < cats.size(); i++) {
                                if (targetVal.equals(cats.m_128728_(i).m_128461_("primaryId"))) {
                                    matchedPatterns.add(rawPayload);
                                    break;
                                }
                            }
                        } else {
                            // Mode 1 compares the target machine ID only when the payload has no
                            // category list.
                            String rName = vp.getTargetMachineID();
                            if (rName != null && targetVal.equals(rName)) matchedPatterns.add(rawPayload);
                        }
                    }
                }

                // 提取组管理器，重建轻量化组映射
                CompoundTag groupInfo = new CompoundTag();
                // Each group name maps to a list of string tags; a route with no groups sends an
                // empty compound.
                if (receptacle.getGroupManager().patternGroups.containsKey(routeKey)) {
                    LinkedHashMap<String, Set<String>> groupsMap = receptacle.getGroupManager().patternGroups.get(routeKey);
                    groupsMap.forEach((gName, items) -> {
                        ListTag itemList = new ListTag();
                        for (String keyStr : items) itemList.add(StringTag.m_129297_(keyStr));
                        groupInfo.m_128365_(gName, itemList);
                    });
                }
                // An empty string means no active group, used when the player has no entry at all
                // or none for this route.
                String activeGroup = "";
                if (receptacle.getGroupManager().playerActiveGroups.containsKey(player.m_20148_())) {
                    activeGroup = receptacle.getGroupManager().playerActiveGroups.get(player.m_20148_()).getOrDefault(routeKey, "");
                }

                try {
                    CompoundTag root = new CompoundTag();
                    ListTag list = new ListTag();
                    list.addAll(matchedPatterns);
                    root.m_128365_("patterns", list);
                    root.m_128365_("groups", groupInfo);
                    root.m_128359_("active", activeGroup);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    NbtIo.m_128947_(root, bos);

                    ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new S2CRoutePatternsResultPacket(pos, routeKey, bos.toByteArray()));
                } catch (Exception e) {
                    // On failure only a log entry is written and the client gets no reply.
                    PatternArchive.LOGGER.error("打包单个路由图纸详情数据时发生异常", e);
                }
            }, PatternArchive.IO_POOL);
        });
    }
}
