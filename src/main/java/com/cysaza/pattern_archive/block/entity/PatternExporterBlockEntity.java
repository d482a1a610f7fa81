/*
 * Block entity for the pattern exporter that acts as its own menu provider. It supplies a
 * translatable name and builds a PatternExporterMenu for a player who opens it.
 */
package com.cysaza.pattern_archive.block.entity;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.gui.exporter.PatternExporterMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PatternExporterBlockEntity extends BaseAEBlockEntity implements MenuProvider {

    public PatternExporterBlockEntity(BlockPos pos, BlockState state) {
        // The registered type is fetched from PatternArchive and cast to the BlockEntityType that
        // the superclass constructor takes.
        super((BlockEntityType<?>) PatternArchive.PATTERN_EXPORTER_BE.get(), pos, state);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.pattern_archive.pattern_exporter");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int pContainerId, Inventory pPlayerInventory, Player pPlayer) {
        // The menu receives this entity's f_58858_ value, not the entity itself.
        return new PatternExporterMenu(pContainerId, pPlayerInventory, this.f_58858_);
    }
}
