// Replacement for AE2's InternalInventory: a slotted item inventory that takes items slot by slot.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

public interface InternalInventory {
    int size();

    ItemStack getStackInSlot(int slot);

    /**
     * Returns what did not fit.
     */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /**
     * Puts the stack into the slots in order; returns what did not fit.
     */
    default ItemStack addItems(ItemStack stack) {
        ItemStack left = stack;
        for (int i = 0; i < size() && !left.isEmpty(); i++) {
            left = insertItem(i, left, false);
        }
        return left;
    }
}
