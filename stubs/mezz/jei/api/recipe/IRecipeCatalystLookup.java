// Replacement for JEI's IRecipeCatalystLookup: the catalysts (machines) of one category.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IRecipeCatalystLookup {
    Stream<ITypedIngredient<?>> get();
}
