// Replacement for JEI's IRecipeManager: the recipe, category and catalyst look-ups of the runtime.
package mezz.jei.api.recipe;

public interface IRecipeManager {
    <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> recipeType);

    IRecipeCategoriesLookup createRecipeCategoryLookup();

    IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType);
}
