// Stand-in for Minecraft's ShapelessRecipe (host, not rebuilt): a crafting recipe whose ingredients may lie anywhere.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public class ShapelessRecipe implements CraftingRecipe {
    private final ItemStack result;
    private final List<Ingredient> ingredients;

    public ShapelessRecipe(ItemStack result, List<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }
}
