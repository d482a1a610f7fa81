/*
 * Drives the routing hub screen, which has one tool slot for a pattern addresser plus the 36
 * player inventory slots. Its shift-click handling turns AE2 crafting patterns into virtual
 * patterns that are added to the hub's group manager. When the screen is opened while holding an
 * addresser bound to this hub, the tool slot shows that held item read-only instead of the hub's
 * own tool inventory. A popup flag, set from outside, hides every slot and disables shift-click.
 * The menu stays valid only if the hub grants access and the player is either within reach or
 * holding a bound addresser.
 */
package com.cysaza.pattern_archive.common.menu;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import com.cysaza.pattern_archive.api.pattern.VirtualPattern;
import com.cysaza.pattern_archive.common.block.entity.PatternRoutingHubBlockEntity;
import com.cysaza.pattern_archive.common.item.PatternAddresserItem;
import com.cysaza.pattern_archive.common.registry.ModBlocks;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.common.registry.ModMenus;

import java.util.Collections;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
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
     * When true, slot 0 shows heldToolRef and refuses every place, pickup, set and remove, so the
     * held item cannot be moved through the slot.
     */
    private boolean isRemoteVirtualTool = false;
    private ItemStack heldToolRef = ItemStack.EMPTY;
    /**
     * While true, every slot reports itself inactive and quickMoveStack returns immediately.
     */
    private boolean isPopupOpen = false;
    public void setPopupOpen(boolean open) { this.isPopupOpen = open; }
    public PatternRoutingHubMenu(int containerId, Inventory playerInv, BlockPos pos) {
        super(ModMenus.PATTERN_ROUTING_HUB_MENU.get(), containerId);
        this.pos = pos;
        this.player = playerInv.player;
        // Falls back to a one-slot scratch container when no hub block entity is found at pos, so
        // slot 0 always has backing storage.
        Container blockToolInv = new SimpleContainer(1);
        BlockEntity be = player.level().getBlockEntity(pos);
        if (be instanceof PatternRoutingHubBlockEntity receptacle) {
            blockToolInv = receptacle.toolInventory;
        }
        ItemStack heldTool = ItemStack.EMPTY;
        // The main hand is checked before the offhand, and the first stack bound to this position
        // becomes the displayed tool.
        if (checkRemoteAccess(player.getMainHandItem(), player.level(), pos)) {
            heldTool = player.getMainHandItem();
        } else if (checkRemoteAccess(player.getOffhandItem(), player.level(), pos)) {
            heldTool = player.getOffhandItem();
        }
        if (!heldTool.isEmpty()) {
            this.isRemoteVirtualTool = true;
            this.heldToolRef = heldTool;
        }
        // Added first, so this slot is index 0 in the menu; quickMoveStack relies on this order,
        // with the player slots at indices 1 to 36.
        this.addSlot(new Slot(blockToolInv, 0, 190, 10) {
            @Override
            public ItemStack getItem() {
                return isRemoteVirtualTool ? heldToolRef : super.getItem();
            }

            @Override
            public boolean mayPlace(ItemStack stack) {
                return !isRemoteVirtualTool && stack.getItem() instanceof PatternAddresserItem;
            }
            @Override
            public boolean mayPickup(Player playerIn) {
                return !isRemoteVirtualTool;
            }
            @Override
            public void set(ItemStack stack) {
                if (!isRemoteVirtualTool) super.set(stack);
            }
            @Override
            public ItemStack remove(int amount) {
                return isRemoteVirtualTool ? ItemStack.EMPTY : super.remove(amount);
            }
            @Override
            public boolean isActive() { return !PatternRoutingHubMenu.this.isPopupOpen; }
        });
        // Rows are 18 pixels apart, putting the main inventory at y 140, 158 and 176 and the
        // hotbar at 140 + 48 + 10 = 198. That leaves a 4-pixel gap after the third row ends at
        // 194.
        int playerInvY = 140;
        int hotbarY = playerInvY + 48 + 10; 
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 form the main grid; for example, row 1, column 2 gives
                // 2 + 9 + 9 = 20. Indices 0 to 8 are the hotbar below.
                this.addSlot(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18, playerInvY + row * 18) {
                    public boolean isActive() { return !PatternRoutingHubMenu.this.isPopupOpen; }
                });
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, 8 + col * 18, hotbarY) {
                public boolean isActive() { return !PatternRoutingHubMenu.this.isPopupOpen; }
            });
        }
    }

    @Override
    public boolean stillValid(Player player) {
        Level level = player.level();

        // The hub's access check runs first, so a denied player loses the screen even when in
        // reach or holding a bound addresser. If no hub block entity is present, this check is
        // skipped.
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof PatternRoutingHubBlockEntity receptacle) {
            if (!receptacle.hasAccess(player)) {
                return false;
            }
        }

        // Otherwise, normal in-reach use of the routing hub block keeps the menu open. Failing
        // that, a held addresser bound to this position keeps it open at any distance while the
        // position is loaded.
        if (stillValid(ContainerLevelAccess.create(level, pos), player, ModBlocks.PATTERN_ROUTING_HUB.get())) {
            return true;
        }
        if (checkRemoteAccess(player.getMainHandItem(), level, pos)) return true;
        if (checkRemoteAccess(player.getOffhandItem(), level, pos)) return true;
        
        return false;
    }

    private boolean checkRemoteAccess(ItemStack stack, Level level, BlockPos targetPos) {
        // Requires a pattern addresser carrying the bound-receptacle component whose position
        // equals targetPos, and the target position must be loaded.
        if (!(stack.getItem() instanceof PatternAddresserItem) || !stack.has(ModComponents.BOUND_RECEPTACLE.get())) return false;
        GlobalPos boundPos = stack.get(ModComponents.BOUND_RECEPTACLE.get());
        return boundPos != null && boundPos.pos().equals(targetPos) && level.isLoaded(targetPos);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (this.isPopupOpen) return ItemStack.EMPTY;
        ItemStack sourceStackCopy = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot != null && slot.hasItem()) {
            ItemStack stackInSlot = slot.getItem();
            sourceStackCopy = stackInSlot.copy();

            // Index 0 is the tool slot. Its stack moves into player slots 1 to 36 (the end index
            // 37 is exclusive), filling from the last hotbar slot backwards because reverse is
            // true. A remote tool never moves.
            if (index == 0) {
                if (this.isRemoteVirtualTool || !slot.mayPickup(player)) return ItemStack.EMPTY;
                if (!this.moveItemStackTo(stackInSlot, 1, 37, true)) return ItemStack.EMPTY;
                slot.onQuickCraft(stackInSlot, sourceStackCopy);
            } else {
                boolean isValidPattern = false;
                // Patterns are recognised by registry id, so only the two AE2 encoded pattern
                // items take this branch.
                String itemId = BuiltInRegistries.ITEM.getKey(stackInSlot.getItem()).toString();
                if (itemId.equals("ae2:crafting_pattern") || itemId.equals("ae2:processing_pattern")) {
                    isValidPattern = true;
                }

                if (isValidPattern) {
                    BlockEntity be = player.level().getBlockEntity(pos);
                    // On the server, a missing hub block entity aborts the move; the client skips
                    // this check so its prediction goes ahead.
                    if (!player.level().isClientSide && !(be instanceof PatternRoutingHubBlockEntity)) return ItemStack.EMPTY;
                    // Only the server consumes the pattern; on the client one item is just removed
                    // and then corrected by the server's sync.
                    if (be instanceof PatternRoutingHubBlockEntity receptacle && !player.level().isClientSide) {
                        // The whole stack, including its encoded data, is serialised and handed to
                        // VirtualPattern, which rebuilds the pattern apart from the item.
                        CompoundTag payload = (CompoundTag) stackInSlot.saveOptional(player.level().registryAccess());
                        VirtualPattern vp = new VirtualPattern(payload, player.level().registryAccess());
                        var node = receptacle.getActionableNode();
                        // The grid node must exist, be online and belong to a grid before storage
                        // is touched; otherwise the player is told the hub is offline and nothing
                        // is taken.
                        if (node != null && node.isOnline() && node.getGrid() != null) {
                            IStorageService storageService = node.getGrid().getService(IStorageService.class);
                            var source = IActionSource.ofMachine(receptacle);
                            
                            // 检测空白样板是否有空间
                            var blankPatternKey = AEItemKey.of(AEItems.BLANK_PATTERN.stack());
                            long inserted = storageService.getInventory().insert(blankPatternKey, 1L, Actionable.SIMULATE, source);
                            
                            // A zero simulated insert means the network cannot take one blank
                            // pattern, so the pattern stays in its slot and the player is warned.
                            if (inserted == 0) {
                                player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.insert_full").withStyle(ChatFormatting.RED));
                                return ItemStack.EMPTY;
                            }

                            // Each consumed encoded pattern is given back to the network as one
                            // blank pattern, committed only after the simulation has succeeded.
                            storageService.getInventory().insert(blankPatternKey, 1L, Actionable.MODULATE, source);

                            if (!vp.isCrafting()) {
                                player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.insert_processing_rejected").withStyle(ChatFormatting.YELLOW));
                            } else {
                                receptacle.getGroupManager().addPatterns(Collections.singletonList(vp));
                            }
                        } else {
                            player.sendSystemMessage(Component.translatable("message.pattern_archive.receptacle.offline").withStyle(ChatFormatting.RED));
                            return ItemStack.EMPTY;
                        }
                        // Pushes the hub's updated state to any open screens after the network and
                        // group changes.
                        receptacle.syncDataToViewers();
                    }
                    // One pattern is taken per call, matching the one blank pattern and one
                    // virtual pattern created; the caller repeats for the rest of the stack.
                    slot.remove(1);
                    return sourceStackCopy;
                } else if (stackInSlot.getItem() instanceof PatternAddresserItem) {
                    // An addresser moves only into tool slot 0, whose mayPlace refuses it while a
                    // remote tool is displayed.
                    if (!this.moveItemStackTo(stackInSlot, 0, 1, false)) return ItemStack.EMPTY;
                } else {
                    // Any other item stays where it is.
                    return ItemStack.EMPTY;
                }
            }

            // Emptied slots are cleared explicitly; a partly moved stack is marked changed instead
            // so it is saved and synced.
            if (stackInSlot.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // An unchanged count means nothing moved, and returning empty stops the vanilla
            // quick-move repeat loop.
            if (stackInSlot.getCount() == sourceStackCopy.getCount()) return ItemStack.EMPTY;
            slot.onTake(player, stackInSlot);
        }
        return sourceStackCopy;
    }
}
