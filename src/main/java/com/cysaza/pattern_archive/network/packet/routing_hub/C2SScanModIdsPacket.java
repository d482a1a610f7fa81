/*
 * Collects every mod ID referenced by the hub's stored patterns and returns it to the requesting
 * player with a copy of the current alias table, all inside the authorization callback.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 客户端发往服务端的 Mod ID 扫描请求。
 * <p>服务端遍历指定接线盒持有的全量虚影图纸，把其中出现的全部 Mod ID 收拢，
 * 连同当前的别名表一并返回。</p>
 */
public class C2SScanModIdsPacket {
    public final BlockPos pos;

    public C2SScanModIdsPacket(BlockPos pos) { this.pos = pos; }

    public C2SScanModIdsPacket(FriendlyByteBuf buf) { this.pos = buf.m_130135_(); }

    public void encode(FriendlyByteBuf buf) { buf.m_130064_(pos); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, pos, (player, receptacle) -> {
            // The linked set drops repeated IDs but keeps first-seen order, so an ID used by many
            // patterns, crafting ones included, is listed once.
            Set<String> allModIds = new LinkedHashSet<>();
            for (VirtualPattern vp : receptacle.getGroupManager().storedPatterns) {
                allModIds.addAll(vp.getTargetModIds());
            }
            // Copying the alias map gives the reply its own snapshot, so later edits to the hub's
            // table do not change it.
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new S2CModIdListPacket(pos, new ArrayList<>(allModIds), new LinkedHashMap<>(receptacle.getGroupManager().modAliasesInMemory)));
        });
    }
}
