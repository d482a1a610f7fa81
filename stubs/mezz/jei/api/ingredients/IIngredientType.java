// Replacement for JEI's IIngredientType: the token naming a kind of ingredient (items, fluids) when a focus is made.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
}
