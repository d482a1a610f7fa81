// Stand-in for Minecraft's Items (host, not rebuilt): the game's own items that the code names.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/**
 * Registers only ten items in the built-in item registry, while the game's Items declares every
 * vanilla item.
 */
public class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item BARRIER = register("barrier", new BlockItem(Blocks.BARRIER, new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new BlockItem(Blocks.IRON_BLOCK, new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item CRAFTING_TABLE = register("crafting_table", new BlockItem(Blocks.CRAFTING_TABLE, new Item.Properties()));
    public static final Item FURNACE = register("furnace", new BlockItem(Blocks.FURNACE, new Item.Properties()));
    public static final Item COMPASS = register("compass", new Item(new Item.Properties()));
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item WRITABLE_BOOK = register("writable_book", new Item(new Item.Properties().stacksTo(1)));

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
