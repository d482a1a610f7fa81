// Replacement for JEI's RecipeGuiLogic: what the recipes screen shows: the categories with recipes for its focuses and the selected one's recipes.
package mezz.jei.gui.recipes;

import java.util.List;

import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.gui.recipes.RecipeLayout;
import mezz.jei.library.plugins.vanilla.VanillaRecipeCategory;
import mezz.jei.library.recipes.RecipeManager;

import org.jetbrains.annotations.Nullable;

public class RecipeGuiLogic {
    private final List<IFocus<?>> focuses;
    private final List<VanillaRecipeCategory<?>> categories;
    private int selected;

    public RecipeGuiLogic(RecipeManager recipeManager, List<IFocus<?>> focuses) {
        this.focuses = List.copyOf(focuses);
        this.categories = recipeManager.getCategories(focuses);
    }

    public List<VanillaRecipeCategory<?>> getCategories() {
        return categories;
    }

    public void setSelectedCategory(int index) {
        selected = index;
    }

    @Nullable
    public IRecipeCategory<?> getSelectedRecipeCategory() {
        return categories.isEmpty() ? null : categories.get(selected);
    }

    /**
     * Every recipe of the selected category comes back in one list, with no paging, unlike JEI's
     * recipes screen, which shows them a page at a time.
     */
    public List<RecipeLayout<?>> getRecipeLayouts() {
        return categories.isEmpty() ? List.of() : List.copyOf(categories.get(selected).getRecipeLayouts(focuses).toList());
    }
}
