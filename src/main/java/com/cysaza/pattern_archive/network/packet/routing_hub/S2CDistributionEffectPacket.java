/*
 * Sends a list of block positions from the server to the client, where
 * ClientPacketHandler.handleDistributionEffect receives them as strike targets. On the wire it is
 * a count followed by each position in list order; the handler is queued to the main thread and
 * runs only on the client dist.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CDistributionEffectPacket {
    public static long lastCustomStrikeTime = 0;

    public final List<BlockPos> strikeTargets;

    public S2CDistributionEffectPacket(List<BlockPos> strikeTargets) {
        this.strikeTargets = strikeTargets;
    }

    public S2CDistributionEffectPacket(FriendlyByteBuf buf) {
        int size = buf.m_130242_();
        // A count of zero gives an empty list, matching an empty list on the sending side.
        this.strikeTargets = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            this.strikeTargets.add(buf.m_130135_());
        }
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.strikeTargets.size());
        for (BlockPos pos : this.strikeTargets) {
            buf.m_130064_(pos);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> com.cysaza.pattern_archive.client.network.ClientPacketHandler.handleDistributionEffect(this)));
        ctx.get().setPacketHandled(true);
    }
}
