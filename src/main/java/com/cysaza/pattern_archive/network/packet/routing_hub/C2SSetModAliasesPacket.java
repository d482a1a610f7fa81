/*
 * Replaces a hub's mod alias table with a map sent by the client and echoes that same map to the
 * clients tracking the hub's chunk. On the wire the packet is pos, an entry count, then key and
 * value strings in the map's iteration order.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * 客户端发往服务端的别名配置更新请求。
 * <p>服务端拿到新映射后替换接线盒的别名表，
 * 再下发给所有 tracking 该接线盒所在区块的客户端。</p>
 */
public class C2SSetModAliasesPacket {
    public final BlockPos pos;
    public final Map<String, String> aliases;

    public C2SSetModAliasesPacket(BlockPos pos, Map<String, String> aliases) {
        this.pos = pos;
        this.aliases = aliases;
    }

    public C2SSetModAliasesPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        int count = buf.m_130242_();
        // The starting capacity is capped by the remaining bytes: a declared count of 100000 with
        // 30 readable bytes starts at 15, while the loop still reads count entries.
        this.aliases = new LinkedHashMap<>(Math.min(count, buf.readableBytes() / 2));
        for (int i = 0; i < count; i++) {
            // Mod ID 至多 128 字符；别名至多 64 字符
            String key = buf.m_130136_(128);
            String val = buf.m_130136_(64);
            // A repeated key keeps the later value.
            aliases.put(key, val);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(aliases.size());
        for (Map.Entry<String, String> e : aliases.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130070_(e.getValue());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, pos, (player, receptacle) -> {
            // The broadcast carries the received map, not one read back from the hub.
            receptacle.setModAliases(aliases);
            ModNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_CHUNK.with(() -> player.m_9236_().m_46745_(pos)),
                    new S2CAliasesSyncPacket(pos, aliases));
        });
    }
}
