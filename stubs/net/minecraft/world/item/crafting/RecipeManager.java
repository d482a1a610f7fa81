// Stand-in for Minecraft's RecipeManager (host, not rebuilt): the recipes the game holds.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /** Replaces the held recipes, as a data reload does. */
    public void replaceRecipes(Iterable<RecipeHolder<?>> newRecipes) {
        recipes.clear();
        newRecipes.forEach(recipes::add);
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes) {
            if (holder.value().getType() == type) {
                found.add((RecipeHolder<T>) holder);
            }
        }
        return found;
    }
}
