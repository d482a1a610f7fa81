/*
 * Sends a hub position and a map of alias strings from the server to the client, where
 * ClientPacketHandler.handleAliasesSync applies them. On the wire it is the position, an entry
 * count, then a key string and a value string for each entry in the map's iteration order.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CAliasesSyncPacket {
    public final BlockPos pos;
    public final Map<String, String> aliases;

    public S2CAliasesSyncPacket(BlockPos pos, Map<String, String> aliases) {
        this.pos = pos;
        this.aliases = aliases;
    }

    public S2CAliasesSyncPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        int count = buf.m_130242_();
        // LinkedHashMap keeps entries in arrival order, which is the sender's iteration order; a
        // repeated key keeps its first position but takes the later value.
        this.aliases = new java.util.LinkedHashMap<>(count);
        for (int i = 0; i < count; i++) {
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
        // DistExecutor runs the handler only on the client dist, so a dedicated server never loads
        // the client handler class.
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> com.cysaza.pattern_archive.client.network.ClientPacketHandler.handleAliasesSync(this)));
        ctx.get().setPacketHandled(true);
    }
}
