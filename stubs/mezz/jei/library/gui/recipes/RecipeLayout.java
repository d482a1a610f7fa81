// Replacement for JEI's RecipeLayout: a recipe laid out by its category into slots, which the transfer handler gets as the slots view.
package mezz.jei.library.gui.recipes;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;

public class RecipeLayout<R> implements IRecipeLayoutBuilder, IRecipeSlotsView {
    private final R recipe;
    private final List<RecipeSlot> slots = new ArrayList<>();

    private RecipeLayout(R recipe) {
        this.recipe = recipe;
    }

    public static <R> RecipeLayout<R> create(IRecipeCategory<R> category, R recipe) {
        RecipeLayout<R> layout = new RecipeLayout<>(recipe);
        // Categories here always get the empty focus group. JEI passes the recipe screen's focuses
        // to setRecipe.
        category.setRecipe(layout, recipe, IFocusGroup.empty());
        return layout;
    }

    @Override
    public RecipeSlot addSlot(RecipeIngredientRole role, int x, int y) {
        RecipeSlot slot = new RecipeSlot(role);
        slots.add(slot);
        return slot;
    }

    @Override
    public List<IRecipeSlotView> getSlotViews() {
        return List.copyOf(slots);
    }

    public R getRecipe() {
        return recipe;
    }

    public boolean matches(IFocus<?> focus) {
        return slots.stream().anyMatch(slot -> slot.matches(focus));
    }
}
