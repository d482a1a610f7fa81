/*
 * Server and client menu for the routing hub: one tool slot backed by the hub's stored tool
 * container, followed by the player's 27 inventory slots and 9 hotbar slots. When the player opens
 * it remotely with an addresser bound to this hub in hand, the tool slot instead mirrors that held
 * stack and refuses every edit. Shift-clicking a pattern from the player's slots feeds it to the
 * hub. On the server this checks the network, returns one blank pattern to network storage,
 * archives crafting patterns and syncs viewers. A popup flag set from outside deactivates every
 * slot and blocks shift-clicks while it is true.
 */
package com.cysaza.pattern_archive.gui.routing_hub;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.cysaza.pattern_archive.PatternArchive;
import com.cysaza.pattern_archive.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.item.PatternAddresserItem;
import com.cysaza.pattern_archive.util.VirtualPattern;

import java.util.Collections;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class PatternRoutingHubMenu extends AbstractContainerMenu {

    public final BlockPos pos;
    private final Player player;
    /**
     * Fixed at construction: true when a hand held an addresser bound to this hub's position,
     * which switches the tool slot into read-only mirror mode.
     */
    private boolean isRemoteVirtualTool = false;
    /**
     * The held stack the tool slot reports while in remote mode; it stays empty otherwise.
     */
    private ItemStack heldToolRef = ItemStack.f_41583_;

    /**
     * Set through setPopupOpen; while true every slot is inactive and a shift-click moves nothing.
     */
    private boolean isPopupOpen = false;

    public void setPopupOpen(boolean popupOpen) {
        this.isPopupOpen = popupOpen;
    }

    public PatternRoutingHubMenu(int containerId, Inventory playerInv, FriendlyByteBuf extraData) {
        // Constructor used with extra data: reads the hub position from the buffer, falling back
        // to a default BlockPos constant when no buffer is given.
        this(containerId, playerInv, extraData != null ? extraData.m_130135_() : BlockPos.f_121853_);
    }

    public PatternRoutingHubMenu(int containerId, Inventory playerInv, BlockPos pos) {
        super(PatternArchive.PATTERN_ROUTING_HUB_MENU.get(), containerId);
        this.pos = pos;
        this.player = playerInv.f_35978_;

        // 从方块实体获取工具槽 Container（持久化工具物品）
        Container blockToolInv = new SimpleContainer(1);
        BlockEntity be = player.m_9236_().m_7702_(pos);
        // Without a hub block entity at pos, the tool slot is backed by a fresh one-slot container
        // that is not held by any block.
        if (be instanceof PatternRoutingHubBlockEntity receptacle) {
            blockToolInv = receptacle.toolInventory;
        }

        // ===== 远程虚拟工具槽（绑定收据库 + 主/副手检测）=====
        ItemStack heldTool = ItemStack.f_41583_;
        // The main hand is checked first, so a bound addresser there wins over one in the off
        // hand.
        if (checkRemoteAccess(player.m_21205_(), player.m_9236_(), pos)) {
            heldTool = player.m_21205_();
        } else if (checkRemoteAccess(player.m_21206_(), player.m_9236_(), pos)) {
            heldTool = player.m_21206_();
        }
        if (!heldTool.m_41619_()) {
            this.isRemoteVirtualTool = true;
            this.heldToolRef = heldTool;
        }

        // ===== 位置 0：工具槽 =====
        this.m_38897_(new Slot(blockToolInv, 0, 190, 10) {
            @Override
            public ItemStack m_7993_() {
                // In remote mode the slot shows the held stack, and inserting, taking, setting and
                // removing are all refused, so the held item cannot be moved through this slot.
                return isRemoteVirtualTool ? heldToolRef : super.m_7993_();
            }

            @Override
            public boolean m_5857_(ItemStack stack) {
                return !isRemoteVirtualTool && stack.m_41720_() instanceof PatternAddresserItem;
            }

            @Override
            public boolean m_8010_(Player playerIn) {
                return !isRemoteVirtualTool;
            }

            @Override
            public void m_5852_(ItemStack stack) {
                if (!isRemoteVirtualTool) super.m_5852_(stack);
            }

            @Override
            public ItemStack m_6201_(int amount) {
                return isRemoteVirtualTool ? ItemStack.f_41583_ : super.m_6201_(amount);
            }

            @Override
            public boolean m_6659_() {
                return !isPopupOpen;
            }
        });

        // ===== 玩家背包 (3×9) — 行级 isActive ====
        int playerInvY = 140;
        int hotbarY = 198;

        // Container indices 9 to 35 become menu slots 1 to 27; for example row 2, col 8 gives
        // index 35, drawn at x 152, y 176.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv,
                        col + row * 9 + 9, 8 + col * 18, playerInvY + row * 18) {
                    @Override
                    public boolean m_6659_() {
                        return !isPopupOpen;
                    }
                });
            }
        }

        // 玩家快捷栏
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 become menu slots 28 to 36, drawn in one row at y 198.
            this.m_38897_(new Slot(playerInv,
                    col, 8 + col * 18, hotbarY) {
                @Override
                public boolean m_6659_() {
                    return !isPopupOpen;
                }
            });
        }
    }

    /**
     * The menu stays open while the standard block-and-distance check passes, or while either hand
     * holds an addresser bound to this position, which allows use from afar.
     */
    @Override
    public boolean m_6875_(Player player) {
        Level level = player.m_9236_();
        if (m_38889_(ContainerLevelAccess.m_39289_(level, pos), player, PatternArchive.PATTERN_ROUTING_HUB.get())) {
            return true;
        }
        if (checkRemoteAccess(player.m_21205_(), level, pos)) return true;
        if (checkRemoteAccess(player.m_21206_(), level, pos)) return true;
        return false;
    }

    /**
     * True only for an addresser whose BoundReceptacle tag decodes to exactly targetPos and whose
     * target passes the level's position check; any other item, or a missing tag, gives false.
     */
    private boolean checkRemoteAccess(ItemStack stack, Level level, BlockPos targetPos) {
        if (stack.m_41720_() instanceof PatternAddresserItem && stack.m_41782_()
                && stack.m_41783_().m_128441_("BoundReceptacle")) {
            CompoundTag boundTag = stack.m_41783_().m_128469_("BoundReceptacle");
            BlockPos boundPos = NbtUtils.m_129239_(boundTag);
            if (boundPos.equals(targetPos) && level.m_46749_(targetPos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shift-click handler: a non-empty return makes the caller repeat the move, and an empty
     * return stops it.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (isPopupOpen) return ItemStack.f_41583_;

        ItemStack sourceStackCopy = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        // A missing or empty slot yields an empty result.
        if (slot == null || !slot.m_6657_()) return sourceStackCopy;

        ItemStack stackInSlot = slot.m_7993_();
        // The copy keeps the count from before the move, and is later compared with the live stack
        // to see whether anything moved.
        sourceStackCopy = stackInSlot.m_41777_();

        if (index == 0) {
            // 工具槽 -> 玩家背包
            if (isRemoteVirtualTool || !slot.m_8010_(player)) return ItemStack.f_41583_;
            // The range 1 up to, but not including, 37 covers exactly the 36 player slots; if
            // nothing fits, nothing is moved.
            if (!this.m_38903_(stackInSlot, 1, 37, true)) return ItemStack.f_41583_;
            slot.m_40234_(stackInSlot, sourceStackCopy);
        } else {
            // Any stack whose tag has an in or out key is treated as a pattern, whatever its item
            // type.
            boolean isValidPattern = stackInSlot.m_41782_() &&
                    (stackInSlot.m_41783_().m_128441_("in") || stackInSlot.m_41783_().m_128441_("out"));

            if (isValidPattern) {
                // 处理范式放入（不传入槽位）
                BlockEntity be = player.m_9236_().m_7702_(pos);
                // On the server, a missing hub means nothing is consumed.
                if (!player.m_9236_().f_46443_ && !(be instanceof PatternRoutingHubBlockEntity)) return ItemStack.f_41583_;
                // Only the server edits the network and archive. On the client, one item is still
                // removed below, and the server's sync decides the real result.
                if (be instanceof PatternRoutingHubBlockEntity receptacle && !player.m_9236_().f_46443_) {
                    // The pattern is built from a fresh tag holding the whole stack, before any
                    // count change below.
                    VirtualPattern vp = new VirtualPattern(stackInSlot.m_41739_(new CompoundTag()));

                    // 前置检查 1: 回执库是否联网
                    IGridNode node = receptacle.getActionableNode();
                    if (node == null || !node.isOnline() || node.getGrid() == null) {
                        player.m_213846_(
                                Component.m_237115_("message.pattern_archive.receptacle.offline").m_130940_(ChatFormatting.RED));
                        return ItemStack.f_41583_;
                    }

                    // 前置检查 2: 注入回执空间是否足够
                    var storageService = node.getGrid().getService(IStorageService.class);
                    IActionSource source = IActionSource.ofMachine(
                            receptacle);
                    AEItemKey blankPatternKey = AEItemKey.of(
                            AEItems.BLANK_PATTERN.stack());

                    // A simulated insert of one blank pattern checks for room without changing
                    // storage; zero means the network cannot take it, so the pattern stays in the
                    // slot.
                    long inserted = storageService.getInventory().insert(blankPatternKey, 1, Actionable.SIMULATE, source);
                    if (inserted == 0) {
                        player.m_213846_(
                                Component.m_237115_("message.pattern_archive.receptacle.insert_full").m_130940_(ChatFormatting.RED));
                        return ItemStack.f_41583_;
                    }

                    // 先向网络返还空白范式，然后才存储范式
                    storageService.getInventory().insert(blankPatternKey, 1, Actionable.MODULATE, source);

                    // 检测是否为合成范式
                    if (!vp.isCrafting()) {
                        // Processing patterns are left out of the archive with a warning, while
                        // the blank-pattern insert above and the one-item removal below still
                        // happen.
                        player.m_213846_(
                                Component.m_237115_("message.pattern_archive.receptacle.insert_processing_rejected")
                                        .m_130940_(ChatFormatting.YELLOW));
                    } else {
                        receptacle.getGroupManager().addPatterns(Collections.singletonList(vp));
                    }
                    // The sync runs after either branch.
                    receptacle.syncDataToViewers();
                }
                // One pattern is removed per call, and the shift-click loop repeats for the rest
                // of the stack.
                slot.m_6201_(1);
                return sourceStackCopy;
            } else if (stackInSlot.m_41720_() instanceof PatternAddresserItem) {
                // 工具物品 -> 工具槽位
                if (!this.m_38903_(stackInSlot, 0, 1, false)) return ItemStack.f_41583_;
            } else {
                // 默认情况下不做任何处理
                return ItemStack.f_41583_;
            }
        }

        // Common tail: an emptied stack clears the slot; otherwise the slot is marked changed.
        if (stackInSlot.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means the move found no room, so an empty return ends the repeat.
        if (stackInSlot.m_41613_() == sourceStackCopy.m_41613_()) {
            return ItemStack.f_41583_;
        }

        // The take callback runs only after a real transfer.
        slot.m_142406_(player, stackInSlot);

        return sourceStackCopy;
    }
}
