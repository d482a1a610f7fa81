// Stand-in for Minecraft's Slot (host, not rebuilt): a menu's view of one container slot.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() {
        container.setChanged();
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public boolean isActive() {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    /**
     * Empty in this stub. Minecraft's slot works out how much newStack gained over oldStack and,
     * when that is above zero, passes it to its crafting hook.
     */
    public void onQuickCraft(ItemStack oldStack, ItemStack newStack) {
    }

    /** Puts up to count of the stack into this slot; returns what is left of the stack. */
    public ItemStack safeInsert(ItemStack stack, int count) {
        if (!stack.isEmpty() && mayPlace(stack)) {
            ItemStack current = getItem();
            int moved = Math.min(Math.min(count, stack.getCount()), getMaxStackSize(stack) - current.getCount());
            if (moved > 0) {
                if (current.isEmpty()) {
                    set(stack.split(moved));
                } else if (ItemStack.isSameItemSameComponents(current, stack)) {
                    stack.shrink(moved);
                    current.grow(moved);
                    set(current);
                }
            }
        }
        return stack;
    }
}
