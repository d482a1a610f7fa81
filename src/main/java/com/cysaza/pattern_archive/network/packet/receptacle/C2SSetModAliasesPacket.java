/*
 * Handles a client request to replace a receptacle's mod alias map with one sent by the client. On
 * the server thread, handle checks the sender and the block entity, passes the decoded map to
 * setModAliases and sends that same map to every player tracking the chunk at pos.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.network.ModNetwork;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class C2SSetModAliasesPacket {
    public final BlockPos pos;
    /**
     * Maps each key string to its alias string. Encode writes the entries in the map's iteration
     * order.
     */
    public final Map<String, String> aliases;

    public C2SSetModAliasesPacket(BlockPos pos, Map<String, String> aliases) {
        this.pos = pos;
        this.aliases = aliases;
    }

    public C2SSetModAliasesPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        int count = buf.m_130242_();
        // LinkedHashMap keeps the wire order. If a key repeats, the later value replaces the
        // earlier one, so the map can hold fewer entries than count.
        this.aliases = new LinkedHashMap<>();
        for (int i = 0; i < count; ++i) {
            // The key is read before the value for each entry, matching encode; they use different
            // numeric arguments, 128 and 64.
            this.aliases.put(buf.m_130136_(128), buf.m_130136_(64));
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.m_130130_(this.aliases.size());
        for (Map.Entry<String, String> e : this.aliases.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130070_(e.getValue());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            // Drops the request when the player's value at the block centre exceeds 64.
            if (player.m_20275_(this.pos.m_123341_() + 0.5, this.pos.m_123342_() + 0.5, this.pos.m_123343_() + 0.5) > 64.0)
                return;

            BlockEntity be = player.m_9236_().m_7702_(this.pos);
            if (be instanceof PatternReceptacleBlockEntity receptacle) {
                // Nothing is sent when pos holds no receptacle.
                receptacle.setModAliases(this.aliases);

                // 向追踪当前区块的所有玩家广播最新的别名映射
                ModNetwork.CHANNEL.send(
                        PacketDistributor.TRACKING_CHUNK.with(() -> player.m_9236_().m_46745_(this.pos)),
                        new S2CAliasesSyncPacket(this.pos, this.aliases)
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
