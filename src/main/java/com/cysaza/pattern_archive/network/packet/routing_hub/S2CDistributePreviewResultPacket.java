/*
 * Carries the result of a distribution preview from the server to the client: the hub position,
 * the transfer mode and nine counts. The counts cover crafting and processing patterns, the blank
 * patterns needed for each, the blanks available in storage, the shortfall, matches by name and by
 * id, and skipped entries. The packet does no arithmetic of its own;
 * ClientPacketHandler.handleDistributePreviewResult consumes the values on the client.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import com.cysaza.pattern_archive.client.network.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class S2CDistributePreviewResultPacket {
    public final BlockPos pos;
    public final int transferMode;
    public final int totalCrafting;
    public final int totalProcessing;
    public final int needBlankCrafting;
    public final int needBlankProcessing;
    public final int aeBlankAvailable;
    public final int shortfall;
    public final int matchedByName;
    public final int matchedById;
    public final int skipped;

    public S2CDistributePreviewResultPacket(BlockPos pos, int transferMode, int totalCrafting, int totalProcessing, int needBlankCrafting, int needBlankProcessing, int aeBlankAvailable, int shortfall, int matchedByName, int matchedById, int skipped) {
        this.pos = pos;
        this.transferMode = transferMode;
        this.totalCrafting = totalCrafting;
        this.totalProcessing = totalProcessing;
        this.needBlankCrafting = needBlankCrafting;
        this.needBlankProcessing = needBlankProcessing;
        this.aeBlankAvailable = aeBlankAvailable;
        this.shortfall = shortfall;
        this.matchedByName = matchedByName;
        this.matchedById = matchedById;
        this.skipped = skipped;
    }

    /**
     * Reads the position and then ten ints in the exact order encode writes them; adding or moving
     * a field means changing both methods together, or every later value shifts.
     */
    public S2CDistributePreviewResultPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.transferMode = buf.readInt();
        this.totalCrafting = buf.readInt();
        this.totalProcessing = buf.readInt();
        this.needBlankCrafting = buf.readInt();
        this.needBlankProcessing = buf.readInt();
        this.aeBlankAvailable = buf.readInt();
        this.shortfall = buf.readInt();
        this.matchedByName = buf.readInt();
        this.matchedById = buf.readInt();
        this.skipped = buf.readInt();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
        buf.writeInt(this.transferMode);
        buf.writeInt(this.totalCrafting);
        buf.writeInt(this.totalProcessing);
        buf.writeInt(this.needBlankCrafting);
        buf.writeInt(this.needBlankProcessing);
        buf.writeInt(this.aeBlankAvailable);
        buf.writeInt(this.shortfall);
        buf.writeInt(this.matchedByName);
        buf.writeInt(this.matchedById);
        buf.writeInt(this.skipped);
    }

    /**
     * Handling is deferred to the main thread and runs only on the client dist.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> com.cysaza.pattern_archive.client.network.ClientPacketHandler.handleDistributePreviewResult(this)));
        ctx.get().setPacketHandled(true);
    }
}
