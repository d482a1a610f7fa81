/*
 * Carries a scroll delta from the client to the server, which passes it to the first scrollable
 * item the player holds, checking the main hand before the off hand. The delta travels as one
 * double, so encode and the buffer constructor must read and write in the same order.
 */
package com.cysaza.pattern_archive.network.packet.general;

import com.cysaza.pattern_archive.api.item.IScrollableItem;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public class C2SScrollActionPacket {
    private final double delta;

    public C2SScrollActionPacket(double delta) { this.delta = delta; }
    public C2SScrollActionPacket(FriendlyByteBuf buf) { this.delta = buf.readDouble(); }
    public void encode(FriendlyByteBuf buf) { buf.writeDouble(this.delta); }

    /**
     * The work is queued onto the server thread because it changes a held item. If both hands hold
     * scrollable items, only the main-hand item receives the delta.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) { ctx.get().enqueueWork(() -> {
        ServerPlayer player = ctx.get().getSender();
        if (player == null) return;
        boolean stateChanged = false;
        ItemStack mainStack = player.m_21120_(InteractionHand.MAIN_HAND);
        Item mainItem = mainStack.m_41720_();
        if (mainItem instanceof IScrollableItem scrollable) {
            scrollable.onShiftScroll(player, mainStack, this.delta);
            stateChanged = true;
        } else {
            ItemStack offStack = player.m_21120_(InteractionHand.OFF_HAND);
            Item offItem = offStack.m_41720_();
            if (offItem instanceof IScrollableItem scrollable) {
                scrollable.onShiftScroll(player, offStack, this.delta);
                stateChanged = true;
            }
        }
        // Sync the changed stack to the client's inventory and any open menu
        if (stateChanged) {
            player.f_36095_.m_38946_();
            // When both fields point to the same menu, the second call is skipped so that menu is
            // not synced twice.
            if (player.f_36096_ != player.f_36095_) player.f_36096_.m_38946_();
        }
    });
        ctx.get().setPacketHandled(true);
    }
}
