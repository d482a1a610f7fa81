/*
 * Lets a client take one pattern out of a receptacle's stored list by index, either through the
 * open menu or straight into the inventory. On the server thread, handle checks distance and the
 * menu stack, then either removes one copy from a stored entry or builds a fresh copy. A fresh
 * copy is built when at most one remains and costs a blank pattern pulled from the receptacle's ME
 * grid. An invalid index or an empty extraction resyncs the receptacle's data to this player, so
 * the client view catches up.
 */
package com.cysaza.pattern_archive.network.packet.receptacle;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

public class ExtractPatternPacket {
    public final BlockPos pos;
    public final int patternIndex;
    /**
     * True sends the pattern to the inventory, dropping it at the player if that fails; false
     * hands it to the player's open menu.
     */
    public final boolean quickMove;

    public ExtractPatternPacket(BlockPos pos, int patternIndex, boolean quickMove) {
        this.pos = pos;
        this.patternIndex = patternIndex;
        this.quickMove = quickMove;
    }

    public ExtractPatternPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
        this.patternIndex = buf.readInt();
        this.quickMove = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(pos);
        buf.writeInt(patternIndex);
        buf.writeBoolean(quickMove);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before queueing; the null check happens inside the queued task.
        ServerPlayer player = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (player == null) return;
            // Requests where this distance value to the block centre exceeds 64.0 are dropped
            // without any message.
            if (player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 64.0) return;
            // Without quick move the pattern goes through the open menu, so the request is ignored
            // unless the menu stack checked here is empty. That keeps an existing stack from being
            // replaced.
            if (!this.quickMove && !player.f_36096_.m_142621_().m_41619_()) {
                return;
            }

            BlockEntity be = player.m_9236_().m_7702_(pos);
            if (be instanceof PatternReceptacleBlockEntity receptacle) {
                // An index out of range, for example 3 when three patterns are stored, or any
                // negative index, only resyncs the client.
                if (patternIndex >= 0 && patternIndex < receptacle.storedPatterns.size()) {
                    VirtualPattern targetVp = receptacle.storedPatterns.get(patternIndex);
                    int currentCount = targetVp.getCount();

                    // The last copy stays stored; a new one is made by consuming a blank pattern from the ME network
                    if (currentCount <= 1) {
                        // Needs an online node with a grid. Otherwise the player is told the
                        // receptacle is offline and nothing is extracted.
                        IGridNode node = receptacle.getActionableNode();
                        if (node != null && node.isOnline() && node.getGrid() != null) {
                            IStorageService storageService = node.getGrid().getService(IStorageService.class);
                            IActionSource source = IActionSource.ofMachine(receptacle);
                            AEItemKey blankPatternKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

                            // MODULATE performs the extraction for real. It happens before the
                            // pattern stack is created, so a copy is only handed out after a blank
                            // was actually taken; extracted is 0 when none was available.
                            long extracted = storageService.getInventory().extract(blankPatternKey, 1, Actionable.MODULATE, source);
                            if (extracted == 0) {
                                player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.no_blank").m_130940_(ChatFormatting.RED));
                                return;
                            }
                            // The stored entry is not changed in this branch; the new stack is
                            // built from it, so its count stays at 1.
                            ItemStack singlePattern = targetVp.createSingleStack();
                            if (this.quickMove) {
                                // If the inventory call reports failure, the stack is dropped at
                                // the player instead.
                                if (!player.m_150109_().m_36054_(singlePattern)) {
                                    player.m_36176_(singlePattern, false);
                                }
                            } else {
                                player.f_36096_.m_142503_(singlePattern);
                                player.f_36096_.m_38946_();
                            }
                        } else {
                            player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.offline").m_130940_(ChatFormatting.RED));
                        }
                    } else {
                        // With two or more copies the receptacle removes one itself. An empty
                        // result means nothing was taken, and the player's view is resynced
                        // instead.
                        ItemStack singlePattern = receptacle.extractOnePattern(patternIndex);
                        if (!singlePattern.m_41619_()) {
                            if (this.quickMove) {
                                if (!player.m_150109_().m_36054_(singlePattern)) {
                                    player.m_36176_(singlePattern, false);
                                }
                            } else {
                                player.f_36096_.m_142503_(singlePattern);
                                player.f_36096_.m_38946_();
                            }
                        } else {
                            receptacle.syncDataToSinglePlayer(player);
                        }
                    }
                } else {
                    receptacle.syncDataToSinglePlayer(player);
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }
}
