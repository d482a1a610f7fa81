/*
 * Returns the numbers of a distribution preview from the server to the client's open receptacle
 * screen. The layout is fixed: the position followed by ten ints. The buffer constructor must read
 * them in the same order encode writes them, so adding a field means changing both constructors
 * and encode together. The handler does no arithmetic on the counts; it passes the whole packet to
 * the screen through receivePreviewResult.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.gui.receptacle.PatternReceptacleScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class S2CDistributePreviewResultPacket {
    /**
     * Public and final, so whoever receives the packet reads these values straight off the object
     * and cannot change them.
     */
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

    /**
     * Parameters follow the wire order. Since all ten values are ints, swapping two arguments
     * still compiles but mislabels the numbers.
     */
    public S2CDistributePreviewResultPacket(BlockPos pos, int transferMode,
                                            int totalCrafting, int totalProcessing,
                                            int needBlankCrafting, int needBlankProcessing,
                                            int aeBlankAvailable, int shortfall,
                                            int matchedByName, int matchedById, int skipped) {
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
     * Any change to the order here without the same change in encode shifts every later value into
     * the wrong field.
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

    /**
     * Each int takes four bytes, so after the position the body is always 40 bytes, whatever the
     * values.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeInt(transferMode);
        buf.writeInt(totalCrafting);
        buf.writeInt(totalProcessing);
        buf.writeInt(needBlankCrafting);
        buf.writeInt(needBlankProcessing);
        buf.writeInt(aeBlankAvailable);
        buf.writeInt(shortfall);
        buf.writeInt(matchedByName);
        buf.writeInt(matchedById);
        buf.writeInt(skipped);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // If the player has closed the screen or opened a different one, the result is
            // discarded without error.
            Screen currentScreen = Minecraft.m_91087_().f_91080_;
            if (currentScreen instanceof PatternReceptacleScreen screen) {
                // The packet's pos is not compared with the screen here.
                screen.receivePreviewResult(this);
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
