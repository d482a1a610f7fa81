// Replacement for JEI's IJeiRuntime: what JEI hands plugins once a world is joined: helpers, recipes screen, recipe look-ups.
package mezz.jei.api.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;

public interface IJeiRuntime {
    IJeiHelpers getJeiHelpers();

    IRecipesGui getRecipesGui();

    IRecipeManager getRecipeManager();
}
