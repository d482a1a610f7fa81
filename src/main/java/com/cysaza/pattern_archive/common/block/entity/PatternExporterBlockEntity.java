/*
 * Block entity for the pattern exporter block, created with the PATTERN_EXPORTER_BE type, which
 * also acts as the menu provider. Its display name is a translatable block key, and createMenu
 * opens a PatternExporterMenu for the interacting player.
 */
package com.cysaza.pattern_archive.common.block.entity;

import com.cysaza.pattern_archive.common.menu.PatternExporterMenu;
import com.cysaza.pattern_archive.common.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PatternExporterBlockEntity extends BaseAEBlockEntity implements MenuProvider {
    public PatternExporterBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.PATTERN_EXPORTER_BE.get(), pos, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.pattern_archive.pattern_exporter");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Passes the block's world position, not this instance, to the menu along with the
        // container id and the player's inventory.
        return new PatternExporterMenu(containerId, playerInventory, this.worldPosition);
    }
}
