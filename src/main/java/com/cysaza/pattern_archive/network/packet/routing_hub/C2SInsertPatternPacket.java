package com.cysaza.pattern_archive.network.packet.routing_hub;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.Collections;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to store the carried pattern item in the hub at pos; one item of the carried
 * stack is consumed and one blank pattern is returned to the grid.
 */
public class C2SInsertPatternPacket {
    private final BlockPos pos;

    public C2SInsertPatternPacket(BlockPos pos) {
        this.pos = pos;
    }

    public C2SInsertPatternPacket(FriendlyByteBuf buf) {
        this.pos = buf.m_130135_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130064_(this.pos);
    }

    /**
     * Runs only after executeIfAuthorized accepts the sender for pos; every early return leaves
     * the carried stack untouched.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        PatternRoutingHubBlockEntity.executeIfAuthorized(ctx, this.pos, (player, receptacle) -> {
            ItemStack carried = player.f_36096_.m_142621_();
            if (carried.m_41619_()) return;
            
            boolean isValidPattern = false;
            // A stack counts as a pattern only when its tag holds an "in" or "out" entry; tagless
            // stacks are ignored without a message.
            if (carried.m_41783_() != null) {
                isValidPattern = carried.m_41782_() && (carried.m_41783_().m_128441_("in") || carried.m_41783_().m_128441_("out"));
            }
            
            if (!isValidPattern) {
                return;
            }

            // The pattern is built from the carried stack's saved form before the stack is reduced
            // below.
            VirtualPattern newPattern = new VirtualPattern(carried.m_41739_(new CompoundTag()));
            
            IGridNode actionNode = receptacle.getActionableNode();
            // Without an online grid there is nowhere to put the blank pattern, so the carried
            // item is kept and the player is told.
            if (actionNode == null || !actionNode.isOnline() || actionNode.getGrid() == null) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.offline").m_130940_(ChatFormatting.RED));
                return;
            }
            
            IStorageService storageService = actionNode.getGrid().getService(IStorageService.class);
            IActionSource source = IActionSource.ofMachine(receptacle);
            AEItemKey blankPatternKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());
            
            // Simulate first: if the network cannot take one blank pattern, nothing is changed and
            // the item stays in hand.
            long inserted = storageService.getInventory().insert(blankPatternKey, 1, Actionable.SIMULATE, source);
            if (inserted == 0) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.insert_full").m_130940_(ChatFormatting.RED));
                return;
            }
            
            // 样板被回收为空白样板存入网络
            storageService.getInventory().insert(blankPatternKey, 1, Actionable.MODULATE, source);

            // Processing patterns are rejected but still consumed: the blank is already in the
            // network and one item is taken from the hand below.
            if (!newPattern.isCrafting()) {
                player.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.insert_processing_rejected").m_130940_(ChatFormatting.YELLOW));
            } else {
                receptacle.getGroupManager().addPatterns(Collections.singletonList(newPattern));
            }

            // Taking one item from the cursor stack and then broadcasting keeps the client from
            // showing the old carried count.
            carried.m_41774_(1);
            player.f_36096_.m_142503_(carried);
            receptacle.syncDataToViewers();
            player.f_36096_.m_38946_();
        });
    }
}
