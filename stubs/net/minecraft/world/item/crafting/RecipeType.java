// Stand-in for Minecraft's RecipeType (host, not rebuilt): a kind of recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/**
 * Only crafting and smelting exist here, and neither is registered. The game's RecipeType is an
 * interface with more kinds, held in a registry.
 */
public final class RecipeType<T extends Recipe<?>> {
    public static final RecipeType<CraftingRecipe> CRAFTING = new RecipeType<>("crafting");
    public static final RecipeType<SmeltingRecipe> SMELTING = new RecipeType<>("smelting");

    private final ResourceLocation id;

    private RecipeType(String name) {
        this.id = ResourceLocation.withDefaultNamespace(name);
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
