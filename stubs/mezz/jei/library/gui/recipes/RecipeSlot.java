// Replacement for JEI's RecipeSlot: one slot of a laid-out recipe: its role and the item stacks it cycles through.
package mezz.jei.library.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.ingredients.TypedIngredient;

import net.minecraft.world.item.ItemStack;

public class RecipeSlot implements IRecipeSlotBuilder, IRecipeSlotView {
    private final RecipeIngredientRole role;
    private final List<ItemStack> stacks = new ArrayList<>();

    public RecipeSlot(RecipeIngredientRole role) {
        this.role = role;
    }

    @Override
    public IRecipeSlotBuilder addItemStacks(List<ItemStack> newStacks) {
        newStacks.stream().filter(s -> !s.isEmpty()).forEach(stacks::add);
        return this;
    }

    @Override
    public RecipeIngredientRole getRole() {
        return role;
    }

    /** The first of the slot's stacks, the one JEI shows before it starts cycling. */
    @Override
    public Optional<ITypedIngredient<?>> getDisplayedIngredient() {
        return stacks.isEmpty() ? Optional.empty() : Optional.of(new TypedIngredient<>(stacks.get(0)));
    }

    /** A focus matches a slot of its role that can hold the same item. */
    public boolean matches(IFocus<?> focus) {
        // Only item focuses can match here, so a fluid focus matches no recipe, unlike JEI.
        return focus.getRole() == role && focus.getTypedValue().getIngredient() instanceof ItemStack wanted
                && stacks.stream().anyMatch(s -> ItemStack.isSameItem(s, wanted));
    }
}
