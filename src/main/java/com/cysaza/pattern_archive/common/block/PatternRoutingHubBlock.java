package com.cysaza.pattern_archive.block;

import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;

import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class PatternRoutingHubBlock extends Block implements EntityBlock {
    public PatternRoutingHubBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new PatternRoutingHubBlockEntity(pos, state);
    }



    @Override
    public void m_6402_(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
        super.m_6402_(pLevel, pPos, pState, pPlacer, pStack);
        // Ownership is bound only on the server and never to a FakePlayer, so automated placement
        // leaves the hub unowned.
        if (!pLevel.f_46443_) {
            if (pPlacer instanceof Player player) {
                if (player instanceof net.minecraftforge.common.util.FakePlayer) {
                    return;
                }
                BlockEntity be = pLevel.m_7702_(pPos);
                if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                    // An owner carried over from the item's stored block entity data is kept, not
                    // replaced by the placer.
                    if (receptacle.ownerUUID == null) {
                        receptacle.bindOwner(player);
                    }
                }
            }
        }
    }

    /**
     * The drop keeps the block entity data on the item so owner and settings survive breaking, but
     * the AddresserInventory tag is removed so its contents are not carried along.
     */
    @Override
    public List<ItemStack> m_49635_(BlockState pState, LootParams.Builder pParams) {
        BlockEntity be = pParams.m_287159_(LootContextParams.f_81462_);
        if (be instanceof PatternRoutingHubBlockEntity receptacle) {
            ItemStack dropStack = new ItemStack(this);
            CompoundTag blockEntityTag = receptacle.m_187482_();
            blockEntityTag.m_128473_("AddresserInventory");
            dropStack.m_41784_().m_128365_("BlockEntityTag", blockEntityTag);

            return Collections.singletonList(dropStack);
        }
        return super.m_49635_(pState, pParams);
    }

    @Override
    public void m_6810_(BlockState pState, Level pLevel, BlockPos pPos, BlockState pNewState, boolean pIsMoving) {
        // Contents spill only when the block really changes type; a state change on the same block
        // keeps the entity and its items.
        if (!pState.m_60713_(pNewState.m_60734_())) {
            BlockEntity be = pLevel.m_7702_(pPos);
            if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                // Only toolInventory is dropped into the world here, and comparator neighbours are
                // then updated.
                Containers.m_19002_(pLevel, pPos, receptacle.toolInventory);
                pLevel.m_46717_(pPos, this);
            }
            super.m_6810_(pState, pLevel, pPos, pNewState, pIsMoving);
        }
    }

    @Override
    public ItemStack m_7397_(BlockGetter pLevel, BlockPos pPos, BlockState pState) {
        ItemStack stack = super.m_7397_(pLevel, pPos, pState);
        // The pick-block copy strips AddresserInventory in the same way as the loot drop.
        if (pLevel.m_7702_(pPos) instanceof PatternRoutingHubBlockEntity receptacle) {
            CompoundTag tag = receptacle.m_187482_();
            tag.m_128473_("AddresserInventory");
            stack.m_41784_().m_128365_("BlockEntityTag", tag);
        }
        return stack;
    }

    @Override
    public InteractionResult m_6227_(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, InteractionHand pHand, BlockHitResult pHit) {
        // Everything below runs only on the server; the client just gets the sided result at the
        // end.
        if (!pLevel.f_46443_) {
            if (pPlayer instanceof net.minecraftforge.common.util.FakePlayer) {
                return InteractionResult.FAIL;
            }
            BlockEntity be = pLevel.m_7702_(pPos);
            if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                // An unowned hub is claimed by the first real player to use it, and that claim is
                // made before the access check so the new owner always passes it.
                if (receptacle.ownerUUID == null) {
                    receptacle.bindOwner(pPlayer);
                    pPlayer.m_213846_(Component.m_237115_("message.pattern_archive.receptacle.bind_success").m_130940_(ChatFormatting.GREEN));
                }
                if (!receptacle.hasAccess(pPlayer)) {
                    pPlayer.m_5661_(Component.m_237115_("message.pattern_archive.receptacle.access_denied").m_130940_(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }
                // Block data and mod aliases are sent to this player before the screen opens, so
                // the menu has current data when it shows. The aliases map is copied into a new
                // LinkedHashMap for the packet.
                receptacle.syncDataToSinglePlayer((net.minecraft.server.level.ServerPlayer) pPlayer);
                com.cysaza.pattern_archive.network.ModNetwork.CHANNEL.send(
                        net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> (net.minecraft.server.level.ServerPlayer) pPlayer),
                        new com.cysaza.pattern_archive.network.packet.routing_hub.S2CAliasesSyncPacket(pPos,
                                new java.util.LinkedHashMap<>(receptacle.getGroupManager().modAliasesInMemory))
                );

                // 唤起GUI
                NetworkHooks.openScreen((net.minecraft.server.level.ServerPlayer) pPlayer, (MenuProvider) be, pPos);
            }
        }
        return InteractionResult.m_19078_(pLevel.f_46443_);
    }
}
