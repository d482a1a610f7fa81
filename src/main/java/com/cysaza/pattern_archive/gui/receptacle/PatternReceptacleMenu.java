/*
 * A container menu for a receptacle. Menu slot 0 is the block's single tool slot, slots 1–27 the
 * player's main inventory and 28–36 the hotbar. If either hand holds an addresser whose
 * BoundReceptacle tag names this position, slot 0 instead shows that held stack, read-only. While
 * setPopupOpen(true) is in effect, every slot is inactive and shift-clicks do nothing. A
 * shift-click moves the tool into the inventory, moves an addresser into slot 0, or, for a stack
 * tagged in or out, stores it as a pattern on the server's block entity and empties its slot.
 */
package com.cysaza.pattern_archive.gui.receptacle;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternReceptacleBlockEntity;
import com.cysaza.pattern_archive.item.PatternAddresserItem;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.Collections;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PatternReceptacleMenu extends AbstractContainerMenu {

    public final BlockPos pos;
    private final Player player;

    // 远程工具模式 (存在但不可交互)
    private boolean isRemoteVirtualTool = false;
    /**
     * This is read only while isRemoteVirtualTool is true; the held stack is then shown in place
     * of the block's own slot content.
     */
    private ItemStack heldToolRef = ItemStack.f_41583_; // 用于显示

    // UI 状态标志 (true 表示关闭输入功能)
    private boolean isPopupOpen = false;

    /**
     * The flag is per menu instance, so it blocks input only on the side where it is set.
     */
    public void setPopupOpen(boolean popupOpen) {
        this.isPopupOpen = popupOpen;
    }

    public PatternReceptacleMenu(int containerId, Inventory playerInv, FriendlyByteBuf extraData) {
        // Used when the menu is opened from a buffer. A null buffer falls back to the origin
        // position.
        this(containerId, playerInv, extraData != null ? extraData.m_130135_() : BlockPos.f_121853_);
    }

    public PatternReceptacleMenu(int containerId, Inventory playerInv, BlockPos pos) {
        super((MenuType) PatternArchive.PATTERN_RECEPTACLE_MENU.get(), containerId);
        this.pos = pos;
        this.player = playerInv.f_35978_;

        // 1. 获取方块实体
        Container blockToolInv = new SimpleContainer(1);
        // Without a receptacle here, the tool slot keeps a new empty one-slot container that
        // belongs to no block.
        BlockEntity be = this.player.m_9236_().m_7702_(pos);
        if (be instanceof PatternReceptacleBlockEntity receptacle) {
            blockToolInv = receptacle.toolInventory;
        }

        // 2. 检查远程连接 (双手判定)
        ItemStack heldTool = ItemStack.f_41583_;

        // 优先检查主手
        if (checkRemoteAccess(player.m_21205_(), player.m_9236_(), pos)) {
            // The main hand wins when both hands hold a matching addresser.
            heldTool = player.m_21205_();
        }
        // 其次检查副手
        else if (checkRemoteAccess(player.m_21206_(), player.m_9236_(), pos)) {
            heldTool = player.m_21206_();
        }

        // Remote mode is decided once here and is not rechecked while the menu stays open.
        if (!heldTool.m_41619_()) {
            this.isRemoteVirtualTool = true;
            this.heldToolRef = heldTool;
        }

        // 3. 添加工具槽位
        // 坐标: x=190, y=10
        this.m_38897_(new Slot(blockToolInv, 0, 190, 10) {
            @Override
            public ItemStack m_7993_() {
                // In remote mode the slot reports the held addresser and the block's real
                // container is left untouched. The overrides below also refuse placing, picking
                // up, setting and removing.
                return isRemoteVirtualTool ? heldToolRef : super.m_7993_();
            }
            @Override
            public boolean m_5857_(ItemStack stack) {
                return isRemoteVirtualTool ? false : (stack.m_41720_() instanceof PatternAddresserItem);
            }
            @Override
            public boolean m_8010_(Player playerIn) {
                return isRemoteVirtualTool ? false : true;
            }
            @Override
            public void m_5852_(ItemStack stack) {
                if (!isRemoteVirtualTool) super.m_5852_(stack);
            }
            @Override
            public ItemStack m_6201_(int amount) {
                return isRemoteVirtualTool ? ItemStack.f_41583_ : super.m_6201_(amount);
            }

            // 只有弹窗为false才能进行操作
            @Override
            public boolean m_6659_() {
                // Returning false while a popup is open makes the tool slot inactive; the player
                // slots below use the same test.
                return !PatternReceptacleMenu.this.isPopupOpen;
            }
        });

        // 4. 玩家背包 (放在底边)
        int playerInvY = 140;
        int hotbarY = 198;

        // 为所有背包槽位添加 isActive 判断
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Container index col + row*9 + 9 skips the nine hotbar entries. For example, row
                // 1, col 2 is index 20, drawn at (44, 158).
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, playerInvY + row * 18) {
                    @Override
                    public boolean m_6659_() {
                        return !PatternReceptacleMenu.this.isPopupOpen;
                    }
                });
            }
        }
        for (int col = 0; col < 9; ++col) {
            // Hotbar indices 0–8 become menu slots 28–36, drawn at y = 198.
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, hotbarY) {
                @Override
                public boolean m_6659_() {
                    return !PatternReceptacleMenu.this.isPopupOpen;
                }
            });
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        Level level = player.m_9236_();
        // The standard block check on pos comes first. A bound addresser in either hand also keeps
        // the menu valid, as long as the level check on pos passes.
        if (AbstractContainerMenu.m_38889_(ContainerLevelAccess.m_39289_(level, this.pos), player, (Block) PatternArchive.PATTERN_RECEPTACLE.get())) {
            return true;
        }
        if (checkRemoteAccess(player.m_21205_(), level, this.pos)) {
            return true;
        }
        if (checkRemoteAccess(player.m_21206_(), level, this.pos)) {
            return true;
        }
        return false;
    }

    private boolean checkRemoteAccess(ItemStack stack, Level level, BlockPos targetPos) {
        // Access needs an addresser carrying a BoundReceptacle tag. Its stored position must equal
        // targetPos exactly, and the level check on targetPos must pass.
        if (stack.m_41720_() instanceof PatternAddresserItem && stack.m_41782_() && stack.m_41783_().m_128441_("BoundReceptacle")) {
            CompoundTag boundTag = stack.m_41783_().m_128469_("BoundReceptacle");
            BlockPos boundPos = NbtUtils.m_129239_(boundTag);
            if (boundPos.equals(targetPos)) {
                if (level.m_46749_(targetPos)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // 如果弹窗打开，禁用所有快捷动作
        if (this.isPopupOpen) return ItemStack.f_41583_;

        ItemStack sourceStackCopy = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);

        if (slot != null && slot.m_6657_()) {
            ItemStack stackInSlot = slot.m_7993_();
            sourceStackCopy = stackInSlot.m_41777_();

            // 【场景 A】从外部 (x=190) -> 背包
            if (index == 0) {
                if (isRemoteVirtualTool) return ItemStack.f_41583_;

                if (!slot.m_8010_(player)) return ItemStack.f_41583_;

                // Indices 1 up to 37 (end exclusive) are the 36 player slots; the true flag moves
                // the stack in reverse order.
                if (!this.m_38903_(stackInSlot, 1, 37, true)) {
                    return ItemStack.f_41583_;
                }
                slot.m_40234_(stackInSlot, sourceStackCopy);
            }

            // 【场景 B】从背包 -> 外部
            else {
                // Any tagged stack with in or out counts as a pattern. This test runs before the
                // addresser test, so an addresser carrying such a tag would be stored as a
                // pattern.
                boolean isValidPattern = stackInSlot.m_41782_() && (stackInSlot.m_41783_().m_128441_("in") || stackInSlot.m_41783_().m_128441_("out"));
                if (isValidPattern) {
                    if (!player.m_9236_().f_46443_) {
                        BlockEntity be = player.m_9236_().m_7702_(this.pos);
                        if (be instanceof PatternReceptacleBlockEntity receptacle) {
                            // The stack is saved into a new tag and wrapped as a single pattern,
                            // then every viewer is resynced.
                            VirtualPattern vp = new VirtualPattern(stackInSlot.m_41739_(new CompoundTag()));
                            receptacle.addPatterns(Collections.singletonList(vp));
                            receptacle.syncDataToViewers();
                        } else {
                            return ItemStack.f_41583_;
                        }
                    }
                    // The slot is cleared on both sides, but the pattern is stored only on the
                    // server; without the block entity the server keeps the stack in place.
                    slot.m_5852_(ItemStack.f_41583_);
                    return sourceStackCopy;
                } else if (stackInSlot.m_41720_() instanceof PatternAddresserItem) {
                    // An addresser may only go to menu slot 0. If that move fails, nothing
                    // changes.
                    if (!this.m_38903_(stackInSlot, 0, 1, false)) {
                        return ItemStack.f_41583_;
                    }
                } else {
                    return ItemStack.f_41583_;
                }
            }

            // This shared tail serves the tool-out and addresser-in cases: a stack emptied by the
            // move clears its slot.
            if (stackInSlot.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }

            // An unchanged count means nothing moved, so an empty stack is returned.
            if (stackInSlot.m_41613_() == sourceStackCopy.m_41613_()) {
                return ItemStack.f_41583_;
            }
            slot.m_142406_(player, stackInSlot);
        }
        return sourceStackCopy;
    }

    @Override
    public void m_6877_(Player player) {
        // Closing only delegates to the parent. The tool slot's items stay in the block entity's
        // container and are not handed back to the player.
        super.m_6877_(player);
    }
}
