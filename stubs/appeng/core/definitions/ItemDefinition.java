// Replacement for AE2's ItemDefinition: a registered AE2 item, handing out stacks of it.
package appeng.core.definitions;

import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class ItemDefinition<T extends Item> {
    private final Supplier<T> item;

    public ItemDefinition(Supplier<T> item) {
        this.item = item;
    }

    public ItemStack stack() {
        return new ItemStack(item.get());
    }
}
