/*
 * Backs a slotless screen for a pattern exporter block, carrying only the block's position. The
 * menu stays open while that block remains at the position and the player is within reach.
 */
package com.cysaza.pattern_archive.common.menu;

import com.cysaza.pattern_archive.common.registry.ModBlocks;
import com.cysaza.pattern_archive.common.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

public class PatternExporterMenu extends AbstractContainerMenu {
    public final BlockPos pos;

    public PatternExporterMenu(int containerId, Inventory playerInv, BlockPos pos) {
        super(ModMenus.PATTERN_EXPORTER_MENU.get(), containerId);
        this.pos = pos;
    }

    @Override
    public boolean stillValid(Player pPlayer) {
        return stillValid(ContainerLevelAccess.create(pPlayer.level(), pos), pPlayer, ModBlocks.PATTERN_EXPORTER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        // No slots are registered, so shift-click has nothing to move, and returning an empty
        // stack ends the quick-move loop at once.
        return ItemStack.EMPTY;
    }
}
