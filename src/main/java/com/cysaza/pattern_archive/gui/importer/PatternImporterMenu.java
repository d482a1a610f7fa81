/*
 * Container menu for the pattern importer block that holds the block's position and a three-slot
 * ContainerData carrying the import flag, progress and total, which PatternImporterScreen reads
 * through the getters. The buffer constructor rebuilds the position from extra data and creates
 * its own three-slot data, while the other constructor takes the data it is given. There are no
 * item slots, so m_7648_ returns ItemStack.f_41583_ for every index.
 */
package com.cysaza.pattern_archive.gui.importer;

import com.cysaza.pattern_archive.PatternArchive;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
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

    public PatternImporterMenu(int containerId, Inventory playerInv, FriendlyByteBuf extraData) {
        // A null buffer falls back to BlockPos.f_121853_, and the local SimpleContainerData is
        // sized 3 to match the three indexes read by the getters.
        this(containerId, playerInv, extraData != null ? extraData.m_130135_() : BlockPos.f_121853_, new SimpleContainerData(3));
    }

    public PatternImporterMenu(int containerId, Inventory playerInv, BlockPos pos, ContainerData data) {
        super(PatternArchive.PATTERN_IMPORTER_MENU.get(), containerId);
        // The data is passed to m_38886_ with count 3 before it is stored, so a ContainerData with
        // a different slot count is rejected at this point.
        m_38886_(data, 3);
        this.pos = pos;
        this.data = data;
        this.m_38884_(data);
    }

    // 数据槽位: 0 = 是否导入中, 1 = 当前进度, 2 = 总数
    public boolean isImporting() { return this.data.m_6413_(0) == 1; }
    public int getProgress() { return this.data.m_6413_(1); }
    public int getTotal() { return this.data.m_6413_(2); }

    @Override
    public boolean m_6875_(Player player) {
        // Validity is checked against the player's level at the stored pos and the
        // PATTERN_IMPORTER block, so the fallback position from a null buffer fails unless that
        // block is there.
        return m_38889_(ContainerLevelAccess.m_39289_(player.m_9236_(), pos), player, PatternArchive.PATTERN_IMPORTER.get());
    }

    @Override
    public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
