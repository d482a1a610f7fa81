/*
 * Block for the pattern routing hub, which creates a PatternRoutingHubBlockEntity and guards it by
 * owner. The first real player to place or use an unowned hub becomes its owner. Only players who
 * pass hasAccess can open the menu, and the server first pushes the hub's data and mod aliases to
 * them. When the hub is broken or pick-blocked, the item carries the entity's saved data minus the
 * AddresserInventory tag, while onRemove spills toolInventory into the world.
 */
package com.cysaza.pattern_archive.common.block;

import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.network.payload.AliasesSyncPayload;

import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class PatternRoutingHubBlock extends Block implements EntityBlock {
    public PatternRoutingHubBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PatternRoutingHubBlockEntity(pos, state);
    }



    @Override
    public void setPlacedBy(Level pLevel, BlockPos pPos, BlockState pState, @Nullable LivingEntity pPlacer, ItemStack pStack) {
        super.setPlacedBy(pLevel, pPos, pState, pPlacer, pStack);
        // Ownership is decided only on the server. A placement by a FakePlayer or by a non-player
        // entity leaves the hub unowned, so it can be claimed later on first use.
        if (!pLevel.isClientSide) {
            if (pPlacer instanceof Player player) {
                if (player instanceof net.neoforged.neoforge.common.util.FakePlayer) {
                    return;
                }
                BlockEntity be = pLevel.getBlockEntity(pPos);
                if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                    // An owner that is already set is never replaced here.
                    if (receptacle.ownerUUID == null) {
                        receptacle.bindOwner(player);
                    }
                }
            }
        }
    }

    @Override
    public List<ItemStack> getDrops(BlockState pState, LootParams.Builder pParams) {
        // The block entity is optional in the loot context; without it, the default drops apply.
        BlockEntity be = pParams.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (be instanceof PatternRoutingHubBlockEntity receptacle) {
            ItemStack dropStack = new ItemStack(this);
            CompoundTag blockEntityTag = receptacle.saveWithoutMetadata(receptacle.getLevel().registryAccess());
            // Saved data goes onto the dropped item so the hub's settings survive breaking, but
            // the AddresserInventory entry is removed first so the item does not carry it.
            blockEntityTag.remove("AddresserInventory");
            BlockItem.setBlockEntityData(dropStack, receptacle.getType(), blockEntityTag);

            return Collections.singletonList(dropStack);
        }
        return super.getDrops(pState, pParams);
    }

    @Override
    public void onRemove(BlockState pState, Level pLevel, BlockPos pPos, BlockState pNewState, boolean pIsMoving) {
        // Runs only when the block itself changes. A state change that keeps the same block leaves
        // the entity and its tools alone, and it also skips super.onRemove.
        if (!pState.is(pNewState.getBlock())) {
            BlockEntity be = pLevel.getBlockEntity(pPos);
            if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                // toolInventory is spilled here rather than returned from getDrops, and then
                // neighbours are told that the output signal changed.
                Containers.dropContents(pLevel, pPos, receptacle.toolInventory);
                pLevel.updateNeighbourForOutputSignal(pPos, this);
            }
            super.onRemove(pState, pLevel, pPos, pNewState, pIsMoving);
        }
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader pLevel, BlockPos pPos, BlockState pState) {
        ItemStack stack = super.getCloneItemStack(pLevel, pPos, pState);
        if (pLevel.getBlockEntity(pPos) instanceof PatternRoutingHubBlockEntity receptacle) {
            // Uses the same copy as getDrops, so a pick-blocked hub also carries the data without
            // AddresserInventory.
            CompoundTag tag = receptacle.saveWithoutMetadata(receptacle.getLevel().registryAccess());
            tag.remove("AddresserInventory");
            BlockItem.setBlockEntityData(stack, receptacle.getType(), tag);
        }
        return stack;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, BlockHitResult pHit) {
        if (!pLevel.isClientSide) {
            // Automated users are refused outright, before any binding can happen.
            if (pPlayer instanceof net.neoforged.neoforge.common.util.FakePlayer) {
                return InteractionResult.FAIL;
            }
            BlockEntity be = pLevel.getBlockEntity(pPos);
            if (be instanceof PatternRoutingHubBlockEntity receptacle) {
                // An unowned hub is claimed by whoever uses it first, and that player gets a green
                // confirmation message.
                if (receptacle.ownerUUID == null) {
                    receptacle.bindOwner(pPlayer);
                    pPlayer.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.bind_success").withStyle(ChatFormatting.GREEN));
                }
                if (!receptacle.hasAccess(pPlayer)) {
                    pPlayer.displayClientMessage(Component.translatable("message.pattern_archive.receptacle.access_denied").withStyle(ChatFormatting.RED), true);
                    // A refused player gets an action-bar message (the true flag) and no menu.
                    return InteractionResult.FAIL;
                }
                // Both syncs go to this player alone and are sent before openMenu, so they go out
                // ahead of the menu. The aliases are copied into a new LinkedHashMap, which keeps
                // their order and keeps the payload separate from the live map.
                receptacle.syncDataToSinglePlayer((net.minecraft.server.level.ServerPlayer) pPlayer);
                PacketDistributor.sendToPlayer((net.minecraft.server.level.ServerPlayer) pPlayer,
                        new AliasesSyncPayload(pPos,
                                new java.util.LinkedHashMap<>(receptacle.getGroupManager().modAliasesInMemory))
                );

                // 唤起GUI
                pPlayer.openMenu((MenuProvider) be, buf -> buf.writeBlockPos(pPos));
            }
        }
        // On the client this reports success without doing anything, since the server decides
        // binding and access.
        return InteractionResult.sidedSuccess(pLevel.isClientSide);
    }
}
