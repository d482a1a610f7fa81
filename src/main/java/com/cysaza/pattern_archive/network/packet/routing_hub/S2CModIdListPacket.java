/*
 * Sends a block position's list of mod ids and its mod id to alias map from server to client. The
 * buffer constructor decodes them in the same order encode writes them, and handle passes the
 * packet to ClientPacketHandler.handleModIdList on the main client thread.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C Returns the mod ID list together with the current aliases */
public class S2CModIdListPacket {

    public final BlockPos pos;
    public final List<String> modIds;
    /** Key: modId, Value: alias */
    public final Map<String, String> currentAliases;

    public S2CModIdListPacket(BlockPos pos, List<String> modIds, Map<String, String> currentAliases) {
        this.pos = pos;
        this.modIds = modIds;
        this.currentAliases = currentAliases;
    }

    public S2CModIdListPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        int modCount = buf.m_130242_();
        // Sized from the received count; a count of zero gives an empty list and skips the loop.
        this.modIds = new ArrayList<>(modCount);
        for (int i = 0; i < modCount; i++) {
            modIds.add(buf.m_130136_(128));
        }
        int aliasCount = buf.m_130242_();
        // LinkedHashMap keeps aliases in the sender's iteration order; a key repeated on the wire
        // would keep only its last value.
        this.currentAliases = new LinkedHashMap<>(aliasCount);
        for (int i = 0; i < aliasCount; i++) {
            String key = buf.m_130136_(128);
            String value = buf.m_130136_(64);
            currentAliases.put(key, value);
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.m_130130_(modIds.size());
        for (String id : modIds) buf.m_130070_(id);
        buf.m_130130_(currentAliases.size());
        // Each entry is written key then value, the order the decode loop reads them.
        for (var e : currentAliases.entrySet()) {
            buf.m_130070_(e.getKey());
            buf.m_130070_(e.getValue());
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork defers the call to the main thread, and DistExecutor runs the inner supplier
        // only on the client dist, so ClientPacketHandler is not touched on a dedicated server.
        ctx.get().enqueueWork(() -> {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.handleModIdList(this));
        });
        ctx.get().setPacketHandled(true);
    }
}
