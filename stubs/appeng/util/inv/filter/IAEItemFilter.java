// Replacement for AE2's IAEItemFilter: decides which items may go into (or come out of) a slot.
package appeng.util.inv.filter;

import appeng.api.inventories.InternalInventory;

import net.minecraft.world.item.ItemStack;

public interface IAEItemFilter {
    boolean allowExtract(InternalInventory inv, int slot, int amount);

    boolean allowInsert(InternalInventory inv, int slot, ItemStack stack);
}
