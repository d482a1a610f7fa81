/*
 * Container menu for the pattern exporter block that adds no slots and only carries a block
 * position. One constructor takes the position from a FriendlyByteBuf, the other takes it
 * directly. PatternExporterScreen sends that position in its export requests.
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

public class PatternExporterMenu extends AbstractContainerMenu {
    
    /**
     * The position is final and set once by either constructor.
     */
    public final BlockPos pos;

    public PatternExporterMenu(int containerId, Inventory playerInv, FriendlyByteBuf extraData) {
        super(PatternArchive.PATTERN_EXPORTER_MENU.get(), containerId);
        // Without extra data the final field still has to be assigned, so it falls back to
        // BlockPos.f_121853_.
        if (extraData != null){
            this.pos = extraData.m_130135_();
        } else {
            this.pos = BlockPos.f_121853_;
        }
    }

    public PatternExporterMenu(int containerId, Inventory playerInv, BlockPos pos){
        super(PatternArchive.PATTERN_EXPORTER_MENU.get(), containerId);
        this.pos = pos;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Passes the player's level, this position and the exporter block to m_38889_, so the
        // result depends on that block at pos.
        return m_38889_(ContainerLevelAccess.m_39289_(player.m_9236_(), this.pos), player, PatternArchive.PATTERN_EXPORTER.get());
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The menu adds no slots, so every index returns the same ItemStack.f_41583_ constant.
        return ItemStack.f_41583_;
    }
}
