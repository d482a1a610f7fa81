/*
 * Mirrors a pattern importer's state to its screen through three synced integers: an importing
 * flag, a progress count and a total. The four-argument constructor takes its ContainerData from
 * the caller, while the three-argument one starts from zeroed storage that the data slots then
 * fill in. The getters simply read indices 0, 1 and 2.
 */
package com.cysaza.pattern_archive.common.menu;

import com.cysaza.pattern_archive.common.registry.ModBlocks;
import com.cysaza.pattern_archive.common.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public class PatternImporterMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final ContainerData data;

    public PatternImporterMenu(int containerId, Inventory playerInv, BlockPos pos) {
        // Client-side path: the three zeroed values are placeholders until the server's data-slot
        // updates overwrite them.
        this(containerId, playerInv, pos, new SimpleContainerData(3));
    }

    public PatternImporterMenu(int containerId, Inventory playerInv, BlockPos pos, ContainerData data) {
        super(ModMenus.PATTERN_IMPORTER_MENU.get(), containerId);
        // Throws if the supplied data holds fewer than three values, because the getters read
        // indices 0 to 2.
        checkContainerDataCount(data, 3);
        this.pos = pos;
        this.data = data;
        
        addDataSlots(data);
    }

    public boolean isImporting() {
        // Only the exact value 1 counts as importing; 0 or any other number reads as idle.
        return this.data.get(0) == 1;
    }

    public int getProgress() {
        return this.data.get(1);
    }

    public int getTotal() {
        return this.data.get(2);
    }

    @Override
    public boolean stillValid(Player pPlayer) {
        return stillValid(ContainerLevelAccess.create(pPlayer.level(), pos), pPlayer, ModBlocks.PATTERN_IMPORTER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        return ItemStack.EMPTY;
    }
}
