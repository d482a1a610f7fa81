/*
 * Registers the three menu types. Each menu is created on the client from a window id, the player
 * inventory and a block position read from the extra data the server sends when it opens the menu.
 * The server side must write that position into the buffer, because each factory reads it first
 * and reads nothing else.
 */
package com.cysaza.pattern_archive.common.registry;

import com.cysaza.pattern_archive.common.menu.PatternExporterMenu;
import com.cysaza.pattern_archive.common.menu.PatternImporterMenu;
import com.cysaza.pattern_archive.common.menu.PatternRoutingHubMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(BuiltInRegistries.MENU, "pattern_archive");

    /**
     * IMenuTypeExtension.create makes a type whose factory receives the network buffer. A plain
     * MenuType factory would get no buffer and so could not learn which block was opened.
     */
    public static final Supplier<MenuType<PatternExporterMenu>> PATTERN_EXPORTER_MENU =
            MENUS.register("pattern_exporter_menu", () ->
                    IMenuTypeExtension.create((windowId, inv, data) -> {
                        // The read fails if the opener wrote no position, so every call that opens
                        // this menu has to supply one.
                        BlockPos pos = data.readBlockPos();
                        return new PatternExporterMenu(windowId, inv, pos);
                    }));

    public static final Supplier<MenuType<PatternImporterMenu>> PATTERN_IMPORTER_MENU =
            MENUS.register("pattern_importer_menu", () ->
                    IMenuTypeExtension.create((windowId, inv, data) -> {
                        BlockPos pos = data.readBlockPos();
                        return new PatternImporterMenu(windowId, inv, pos);
                    }));

    public static final Supplier<MenuType<PatternRoutingHubMenu>> PATTERN_ROUTING_HUB_MENU =
            MENUS.register("pattern_routing_hub_menu", () ->
                    IMenuTypeExtension.create((windowId, inv, data) -> {
                        // Same contract as the other two menus: exactly one BlockPos is expected
                        // in the buffer.
                        BlockPos pos = data.readBlockPos();
                        return new PatternRoutingHubMenu(windowId, inv, pos);
                    }));

    public static void register(IEventBus modEventBus) {
        MENUS.register(modEventBus);
    }
}
