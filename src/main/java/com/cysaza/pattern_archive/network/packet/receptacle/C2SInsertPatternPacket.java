/*
 * Handles a client request, carrying only a block position, to store the sender's carried stack in
 * a receptacle. On the server thread, handle accepts the stack only if its tag has an "in" or
 * "out" key. It then adds one VirtualPattern built from that tag, replaces the carried stack with
 * the empty stack, syncs the receptacle's viewers and calls a final update on the player's menu.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.Collections;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class C2SInsertPatternPacket {
    private final BlockPos pos;
    public C2SInsertPatternPacket(BlockPos pos) { this.pos = pos; }
    public C2SInsertPatternPacket(FriendlyByteBuf buf) { this.pos = buf.m_130135_(); }

    public void encode(FriendlyByteBuf buf) { buf.m_130064_(pos); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before the work is queued. The null check inside the lambda still
        // guards it.
        ServerPlayer player = ctx.get().getSender();

        ctx.get().enqueueWork(() -> {
            if (player == null) return;

            if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64.0) return;

            ItemStack carried = player.f_36096_.m_142621_();
            // An empty carried stack ends the request with no change.
            if (carried.m_41619_()) return;

            CompoundTag tag = carried.m_41739_(new CompoundTag());
            VirtualPattern vp = new VirtualPattern(tag); // 临时解析

            if (vp.isCrafting()) {
            }

            // A stack without a tag is rejected before any tag lookup.
            boolean isValidPattern = carried.m_41782_() &&
                    (carried.m_41783_().m_128441_("in") || carried.m_41783_().m_128441_("out"));

            if (isValidPattern) {
                BlockEntity be = player.m_9236_().m_7702_(pos);
                if (be instanceof PatternReceptacleBlockEntity receptacle) {
                    // The pattern is rebuilt from a fresh tag call; the vp parsed above is not the
                    // one stored.
                    VirtualPattern newPattern = new VirtualPattern(carried.m_41739_(new CompoundTag()));
                    receptacle.addPatterns(Collections.singletonList(newPattern));
                    // The stack is cleared only after the pattern is added, and only when pos
                    // holds a receptacle. A wrong pos leaves the stack with the player.
                    player.f_36096_.m_142503_(ItemStack.f_41583_);
                    receptacle.syncDataToViewers();
                    player.f_36096_.m_38946_();
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
