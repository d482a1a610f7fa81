/*
 * Container menu for the pattern importer block that adds no slots and only carries a block
 * position. One constructor takes the position from a FriendlyByteBuf, the other takes it
 * directly. It mirrors PatternExporterMenu but is tied to the importer menu type and block.
 */
package com.cysaza.pattern_archive.gui;

import com.cysaza.pattern_archive.PatternArchive;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

public class PatternImporterMenu extends AbstractContainerMenu {

    public final BlockPos pos;

    public PatternImporterMenu(int containerId, Inventory playerInv, FriendlyByteBuf extraData) {
        super(PatternArchive.PATTERN_IMPORTER_MENU.get(), containerId);
        // The final field must be assigned, so a missing buffer falls back to BlockPos.f_121853_.
        this.pos = extraData != null ? extraData.m_130135_() : BlockPos.f_121853_;
    }

    public PatternImporterMenu(int containerId, Inventory playerInv, BlockPos pos) {
        super(PatternArchive.PATTERN_IMPORTER_MENU.get(), containerId);
        this.pos = pos;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Passes the player's level, this position and the importer block to m_38889_.
        return m_38889_(ContainerLevelAccess.m_39289_(player.m_9236_(), pos), player, PatternArchive.PATTERN_IMPORTER.get());
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // No slots are added, so every index returns ItemStack.f_41583_.
        return ItemStack.f_41583_;
    }
}
