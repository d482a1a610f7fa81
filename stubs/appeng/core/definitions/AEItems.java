// Replacement for AE2's AEItems: the blank, crafting and processing pattern items.
package appeng.core.definitions;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class AEItems {
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ae2");

    /**
     * These are plain items, unlike AE2, which registers many more items and gives its encoded
     * patterns their own item classes.
     */
    public static final ItemDefinition<Item> BLANK_PATTERN = item("blank_pattern");
    public static final ItemDefinition<Item> CRAFTING_PATTERN = item("crafting_pattern");
    public static final ItemDefinition<Item> PROCESSING_PATTERN = item("processing_pattern");

    private AEItems() {
    }

    private static ItemDefinition<Item> item(String id) {
        return new ItemDefinition<>(ITEMS.register(id, () -> new Item(new Item.Properties())));
    }
}
