// Replacement for JEI's RecipeIngredientRole: whether a slot or focus is a recipe's input, output or catalyst.
package mezz.jei.api.recipe;

public enum RecipeIngredientRole {
    INPUT,
    OUTPUT,
    CATALYST
}
