// Replacement for JEI's IRecipeSlotsView: all slots of a shown recipe, handed to a transfer handler.
package mezz.jei.api.gui.ingredient;

import java.util.List;

public interface IRecipeSlotsView {
    List<IRecipeSlotView> getSlotViews();
}
