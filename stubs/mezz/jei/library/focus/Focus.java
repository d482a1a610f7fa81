// Replacement for JEI's Focus: an ingredient in a role, as the focus factory makes it.
package mezz.jei.library.focus;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;

public record Focus<V>(RecipeIngredientRole role, ITypedIngredient<V> value) implements IFocus<V> {
    @Override
    public ITypedIngredient<V> getTypedValue() {
        return value;
    }

    @Override
    public RecipeIngredientRole getRole() {
        return role;
    }
}
