// Replacement for JEI's JeiRuntime: the runtime handed to plugins: focus factory, recipe look-ups, and the recipes screen, remembering what it was asked to show.
package mezz.jei.library.runtime;

import java.util.List;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.gui.recipes.RecipeGuiLogic;
import mezz.jei.gui.recipes.RecipesGui;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.ingredients.TypedIngredient;
import mezz.jei.library.load.registration.RecipeTransferRegistration;
import mezz.jei.library.recipes.RecipeManager;

import net.minecraft.client.Minecraft;

public class JeiRuntime implements IJeiRuntime, IJeiHelpers, IFocusFactory, IRecipesGui {
    private final RecipeManager recipeManager = new RecipeManager();
    private final RecipeTransferRegistration transfers;
    private List<IFocus<?>> lastFocuses = List.of();

    public JeiRuntime(RecipeTransferRegistration transfers) {
        this.transfers = transfers;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        // The ingredient type is ignored here; JEI builds the typed ingredient from it and rejects
        // an invalid ingredient.
        return new Focus<>(role, new TypedIngredient<>(ingredient));
    }

    /** Opens the recipes screen over the current one; with no recipe for the focuses, nothing opens. */
    @Override
    public void show(List<IFocus<?>> focuses) {
        lastFocuses = List.copyOf(focuses);
        Minecraft minecraft = Minecraft.getInstance();
        RecipeGuiLogic logic = new RecipeGuiLogic(recipeManager, focuses);
        if (!logic.getCategories().isEmpty()) {
            minecraft.setScreen(new RecipesGui(logic, transfers, minecraft.screen));
        }
    }

    /** The focuses the recipes screen was last opened on. */
    public List<IFocus<?>> getLastFocuses() {
        return lastFocuses;
    }
}
