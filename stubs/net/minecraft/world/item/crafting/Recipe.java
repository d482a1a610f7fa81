// Stand-in for Minecraft's Recipe (host, not rebuilt): what a recipe takes and makes.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<I> {
    List<Ingredient> getIngredients();

    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeType<?> getType();
}
