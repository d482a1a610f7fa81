// Replacement for JEI's IRecipeSlotView: one slot of a shown recipe, its role and the ingredient it shows now.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotView {
    Optional<ITypedIngredient<?>> getDisplayedIngredient();

    RecipeIngredientRole getRole();
}
