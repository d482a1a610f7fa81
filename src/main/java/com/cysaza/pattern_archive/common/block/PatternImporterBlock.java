/*
 * Importer block that, when used on the server, opens its importer block entity's menu and writes
 * the block position for the client's half of the menu.
 */
package com.cysaza.pattern_archive.common.block;

import com.cysaza.pattern_archive.common.block.entity.PatternImporterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The pattern importer block: using it opens its block entity's menu.
 */
public class PatternImporterBlock extends Block implements EntityBlock {
    public PatternImporterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A fresh importer block entity is made for each placed block, and using the block opens
        // that entity's menu.
        return new PatternImporterBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState pState, Level pLevel, BlockPos pPos, Player pPlayer, BlockHitResult pHit) {
        // The menu is opened on the server; the client reads the position written here.
        if (!pLevel.isClientSide && pLevel.getBlockEntity(pPos) instanceof PatternImporterBlockEntity be) {
            // A missing or mismatched block entity opens nothing, but the interaction still
            // reports success below.
            pPlayer.openMenu(be, buf -> buf.writeBlockPos(pPos));
        }
        // Returns SUCCESS on the client side, so the arm swings, and CONSUME on the server side.
        return InteractionResult.sidedSuccess(pLevel.isClientSide);
    }
}
