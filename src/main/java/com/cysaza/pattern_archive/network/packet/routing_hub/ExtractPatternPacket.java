/*
 * Lets an authorized player take one pattern out of a routing hub by index, paid for with one
 * blank pattern taken from the hub grid's storage. With quickMove the pattern goes to the player's
 * inventory; otherwise it goes to the cursor, which must be empty. An out-of-range index, or an
 * empty result after the blank was taken, resends the hub data to the player. A missing blank
 * pattern or an offline node gives a red chat message.
 */
package com.cysaza.pattern_archive.network.packet.routing_hub;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

public class ExtractPatternPacket {
    public final BlockPos pos;
    public final int patternIndex;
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
        buf.m_130064_(this.pos);
        buf.writeInt(this.patternIndex);
        buf.writeBoolean(this.quickMove);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, this.pos, (player, receptacle) -> {
            if (!this.quickMove && !player.f_36096_.m_142621_().m_41619_()) return; // 光标已有物品时不处理，避免覆盖

            // The index comes from the client and may point into a list that has changed since, so
            // a resync gives the client current indices.
            if (this.patternIndex < 0 || this.patternIndex >= receptacle.getGroupManager().storedPatterns.size()) {
                receptacle.syncDataToSinglePlayer(player);
                return;
            }

            IGridNode node = receptacle.getActionableNode();
            if (node != null && node.isOnline() && node.getGrid() != null) {
                IStorageService storageService = node.getGrid().getService(IStorageService.class);
                IActionSource source = IActionSource.ofMachine(receptacle);
                AEItemKey blankPatternKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());

                // MODULATE performs the real extraction, so the blank is used up before the
                // pattern is taken from the hub.
                long extracted = storageService.getInventory().extract(blankPatternKey, 1, Actionable.MODULATE, source);
                if (extracted > 0) {
                    var singlePattern = receptacle.getGroupManager().extractOnePattern(this.patternIndex);
                    if (!singlePattern.m_41619_()) {
                        if (this.quickMove) {
                            if (!player.m_150109_().m_36054_(singlePattern)) player.m_36176_(singlePattern, false);
                        } else {
                            player.f_36096_.m_142503_(singlePattern);
                            player.f_36096_.m_38946_();
                        }
                    } else {
                        receptacle.syncDataToSinglePlayer(player); // 补发
                    }
                } else {
                    player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.no_blank").m_130940_(net.minecraft.ChatFormatting.RED));
                }
            } else {
                player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.offline").m_130940_(net.minecraft.ChatFormatting.RED));
            }
        });
    }
}
