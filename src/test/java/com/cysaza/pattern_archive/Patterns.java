/*
 * Builds AE2 pattern stacks for the tests and reads or fills a grid's stock of blank patterns.
 * Crafting patterns fill a 3 by 3 grid from its first slot and name the recipe test:craft_ plus
 * the output's item path; processing patterns take one of each input.
 */
package com.cysaza.pattern_archive;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.core.AppEng;
import appeng.core.definitions.AEItems;
import appeng.crafting.pattern.EncodedCraftingPattern;
import appeng.crafting.pattern.EncodedProcessingPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * Patterns encoded as AE2's pattern encoding terminal encodes them, and blank patterns put into a grid's storage.
 */
final class Patterns {
    private Patterns() {
    }

    static ItemStack crafting(ItemLike result, ItemLike... inputs) {
        // Slots after the inputs stay empty, and more than nine inputs throw. crafting(COMPASS,
        // IRON_BLOCK) puts an iron block in slot 0 and names test:craft_compass.
        List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        for (int i = 0; i < inputs.length; i++) {
            grid.set(i, new ItemStack(inputs[i]));
        }
        ItemStack pattern = AEItems.CRAFTING_PATTERN.stack();
        ResourceLocation recipe = ResourceLocation.fromNamespaceAndPath("test", "craft_" + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(result.asItem()).getPath());
        pattern.set(AppEng.ENCODED_CRAFTING_PATTERN.get(),
                new EncodedCraftingPattern(grid, new ItemStack(result), false, false, recipe));
        return pattern;
    }

    static ItemStack processing(ItemLike output, ItemLike... inputs) {
        List<GenericStack> in = new ArrayList<>();
        for (ItemLike input : inputs) {
            // A repeated item gives separate inputs of one each.
            in.add(new GenericStack(AEItemKey.of(new ItemStack(input)), 1));
        }
        List<GenericStack> out = new ArrayList<>();
        out.add(new GenericStack(AEItemKey.of(new ItemStack(output)), 1));
        ItemStack pattern = AEItems.PROCESSING_PATTERN.stack();
        pattern.set(AppEng.ENCODED_PROCESSING_PATTERN.get(), new EncodedProcessingPattern(in, out));
        return pattern;
    }

    static long blanks(IGrid grid) {
        // A simulated extraction of up to Long.MAX_VALUE counts the blanks without taking any.
        return grid.getService(IStorageService.class).getInventory()
                .extract(AEItemKey.of(AEItems.BLANK_PATTERN.stack()), Long.MAX_VALUE, Actionable.SIMULATE, null);
    }

    static void addBlanks(IGrid grid, IActionHost source, long count) {
        // MODULATE really inserts, with the host as the machine source.
        grid.getService(IStorageService.class).getInventory()
                .insert(AEItemKey.of(AEItems.BLANK_PATTERN.stack()), count, Actionable.MODULATE, IActionSource.ofMachine(source));
    }
}
