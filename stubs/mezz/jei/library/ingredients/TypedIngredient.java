// Replacement for JEI's TypedIngredient: holds one ingredient handed out by slots, focuses and catalyst look-ups.
package mezz.jei.library.ingredients;

import mezz.jei.api.ingredients.ITypedIngredient;

public record TypedIngredient<T>(T ingredient) implements ITypedIngredient<T> {
    @Override
    public T getIngredient() {
        return ingredient;
    }
}
