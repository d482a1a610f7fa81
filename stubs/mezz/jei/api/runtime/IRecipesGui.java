// Replacement for JEI's IRecipesGui: opens JEI's recipes screen on some focuses.
package mezz.jei.api.runtime;

import java.util.List;

import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    void show(List<IFocus<?>> focuses);
}
