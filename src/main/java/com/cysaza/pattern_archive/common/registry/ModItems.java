/*
 * Registers one block item for each of the three blocks in ModBlocks, plus the standalone
 * addresser item. Each block item's supplier calls get() on its block, which works because blocks
 * are registered before items.
 */
package com.cysaza.pattern_archive.common.registry;

import com.cysaza.pattern_archive.common.item.PatternAddresserItem;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("pattern_archive");

    /**
     * The exporter and importer use default properties and stack to the usual 64. The routing hub
     * and the addresser below are limited to one per stack.
     */
    public static final DeferredItem<Item> PATTERN_EXPORTER_ITEM = ITEMS.register(
            "pattern_exporter",
            () -> new BlockItem(ModBlocks.PATTERN_EXPORTER.get(), new Item.Properties())
    );

    public static final DeferredItem<Item> PATTERN_IMPORTER_ITEM = ITEMS.register(
            "pattern_importer",
            () -> new BlockItem(ModBlocks.PATTERN_IMPORTER.get(), new Item.Properties())
    );

    public static final DeferredItem<Item> PATTERN_ROUTING_HUB_ITEM = ITEMS.register(
            "pattern_routing_hub",
            () -> new BlockItem(ModBlocks.PATTERN_ROUTING_HUB.get(), new Item.Properties().stacksTo(1))
    );

    public static final DeferredItem<Item> PATTERN_ADDRESSER = ITEMS.register(
            "pattern_addresser",
            () -> new PatternAddresserItem(new Item.Properties().stacksTo(1))
    );

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }
}
