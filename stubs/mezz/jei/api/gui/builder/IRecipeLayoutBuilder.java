// Replacement for JEI's IRecipeLayoutBuilder: what a category's setRecipe lays a recipe's slots out on.
package mezz.jei.api.gui.builder;

import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeLayoutBuilder {
    IRecipeSlotBuilder addSlot(RecipeIngredientRole role, int x, int y);
}
