// Replacement for AE2's AppEngInternalInventory: a fixed-size item inventory that reports changes and saves to NBT.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class AppEngInternalInventory implements InternalInventory {
    private final Runnable onChange;
    private final ItemStack[] stacks;
    private final int maxStack;

    public AppEngInternalInventory(Runnable onChange, int size, int maxStack) {
        this.onChange = onChange;
        this.stacks = new ItemStack[size];
        this.maxStack = maxStack;
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int size() {
        return stacks.length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // No filter is checked here; AE2's inventory also asks the filter set on it.
        ItemStack current = stacks[slot];
        if (stack.isEmpty() || !current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
            return stack;
        }
        int moved = Math.min(stack.getCount(), Math.min(maxStack, stack.getMaxStackSize()) - current.getCount());
        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            stacks[slot] = stack.copyWithCount(current.getCount() + moved);
            onChange.run();
        }
        return stack.copyWithCount(stack.getCount() - moved);
    }

    /**
     * One entry a slot, {} for an empty one.
     */
    public void writeToNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            list.add(stack.saveOptional(registries));
        }
        data.put(name, list);
    }

    public void readFromNBT(CompoundTag data, String name, HolderLookup.Provider registries) {
        ListTag list = data.getList(name, Tag.TAG_COMPOUND);
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = i < list.size() ? ItemStack.parseOptional(registries, list.getCompound(i)) : ItemStack.EMPTY;
        }
    }
}
