/*
 * Registers one creative mode tab that holds the mod's four items and uses the routing hub item as
 * its icon. The title is a translation key, so the displayed name comes from the language files.
 */
package com.cysaza.pattern_archive.common.registry;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModCreativeTabs {
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "pattern_archive");

    /**
     * The icon and the item list are lambdas that are evaluated when the tab is built for display.
     * By then the items in ModItems are registered, so get() on them succeeds.
     */
    public static final Supplier<CreativeModeTab> MAIN_TAB = CREATIVE_MODE_TABS.register("main_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.pattern_archive"))
                    .icon(() -> new ItemStack(ModItems.PATTERN_ROUTING_HUB_ITEM.get()))
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in the order they are accepted here.
                        output.accept(ModItems.PATTERN_EXPORTER_ITEM.get());
                        output.accept(ModItems.PATTERN_IMPORTER_ITEM.get());
                        output.accept(ModItems.PATTERN_ROUTING_HUB_ITEM.get());
                        output.accept(ModItems.PATTERN_ADDRESSER.get());
                    })
                    .build());

    public static void register(IEventBus modEventBus) {
        CREATIVE_MODE_TABS.register(modEventBus);
    }
}
