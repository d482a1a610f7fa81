/*
 * Server-side menu for the pattern exporter block that holds no slots and stores only the block
 * position. The client constructor rebuilds that position from the open-menu buffer, and the
 * server constructor receives it directly. The screen reads `pos` when it builds export requests,
 * and `stillValid` uses it to keep the menu open only while the player can still reach the
 * exporter block.
 */
package com.cysaza.pattern_archive.gui.exporter;

import com.cysaza.pattern_archive.PatternArchive;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * 花纹导出器容器 (Menu)
 * 记录导出器方块位置并校验玩家是否仍可使用
 */
public class PatternExporterMenu extends AbstractContainerMenu {

    public final BlockPos pos;

    // 客户端构造函数 (由 MenuType 调用)
    public PatternExporterMenu(int containerId, Inventory playerInv, FriendlyByteBuf extraData) {
        super((MenuType<?>) PatternArchive.PATTERN_EXPORTER_MENU.get(), containerId);
        // The buffer is present when the server opens the menu with extra data; without it the
        // position falls back to the origin, so any request built from it would target (0,0,0).
        if (extraData != null) {
            this.pos = extraData.readBlockPos();
        } else {
            this.pos = BlockPos.ZERO;
        }
    }

    // 服务端构造函数
    public PatternExporterMenu(int containerId, Inventory playerInv, BlockPos pos) {
        super((MenuType<?>) PatternArchive.PATTERN_EXPORTER_MENU.get(), containerId);
        this.pos = pos;
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks that the block at `pos` is still the exporter and that the player is close enough
        // to it; when this returns false the container closes.
        return stillValid(ContainerLevelAccess.create(player.level(), pos),
                player, (Block) PatternArchive.PATTERN_EXPORTER.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking has nothing to move, and the empty stack ends
        // the quick-move loop at once.
        return ItemStack.EMPTY;
    }
}
