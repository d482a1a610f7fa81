// Replacement for JEI's ITypedIngredient: one ingredient (an ItemStack or FluidStack) as JEI hands it out.
package mezz.jei.api.ingredients;

public interface ITypedIngredient<T> {
    T getIngredient();
}
