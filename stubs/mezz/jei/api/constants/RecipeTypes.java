// Replacement for JEI's RecipeTypes: the ids of JEI's built-in crafting and smelting categories.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmeltingRecipe;

public final class RecipeTypes {
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING = new RecipeType<>(ResourceLocation.withDefaultNamespace("crafting"));
    public static final RecipeType<RecipeHolder<SmeltingRecipe>> SMELTING = new RecipeType<>(ResourceLocation.withDefaultNamespace("smelting"));

    private RecipeTypes() {
    }
}
