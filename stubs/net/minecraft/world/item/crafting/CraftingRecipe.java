// Stand-in for Minecraft's CraftingRecipe (host, not rebuilt): a recipe of the crafting table.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<Object> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.CRAFTING;
    }
}
