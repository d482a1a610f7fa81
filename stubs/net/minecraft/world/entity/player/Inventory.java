// Stand-in for Minecraft's Inventory (host, not rebuilt): 36 main slots (0-8 the hotbar), 4 armour slots (36-39)
// and the offhand (40).
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    public int selected;

    public Inventory(Player player) {
        super(41);
        this.player = player;
    }

    public Component getDisplayName() {
        return Component.translatable("container.inventory");
    }

    public ItemStack getSelected() {
        return getItem(selected);
    }

    /** Merges into matching stacks of the main slots, then fills empty ones; true when all of it fit. */
    public boolean add(ItemStack stack) {
        // Minecraft first tops up the held and offhand stacks; this stub only looks at slots 0-35.
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            ItemStack existing = getItem(i);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack)) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (moved > 0) {
                    existing.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int i = 0; i < 36 && !stack.isEmpty(); i++) {
            if (getItem(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                setItem(i, stack.split(moved));
            }
        }
        return stack.isEmpty();
    }

    /** Puts the stack back into the inventory; what doesn't fit is dropped. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack)) {
            player.drop(stack, false);
        }
    }
}
