// Replacement for AE2's FilteredInternalInventory: a view of another inventory that only lets in what its filter allows.
package appeng.util.inv;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.filter.IAEItemFilter;

import net.minecraft.world.item.ItemStack;

public class FilteredInternalInventory implements InternalInventory {
    private final InternalInventory delegate;
    private final IAEItemFilter filter;

    public FilteredInternalInventory(InternalInventory delegate, IAEItemFilter filter) {
        this.delegate = delegate;
        this.filter = filter;
    }

    @Override
    public int size() {
        return delegate.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return delegate.getStackInSlot(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        // Only insertion consults the filter; AE2's version also checks allowExtract when
        // extracting.
        return filter.allowInsert(delegate, slot, stack) ? delegate.insertItem(slot, stack, simulate) : stack;
    }
}
