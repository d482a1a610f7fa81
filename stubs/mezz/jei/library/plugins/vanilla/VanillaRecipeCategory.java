// Replacement for JEI's vanilla crafting and smelting categories: shows the game's recipes of one vanilla recipe type, made on one catalyst.
package mezz.jei.library.plugins.vanilla;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.gui.recipes.RecipeLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public class VanillaRecipeCategory<R extends Recipe<?>> implements IRecipeCategory<RecipeHolder<R>> {
    private final RecipeType<RecipeHolder<R>> recipeType;
    private final net.minecraft.world.item.crafting.RecipeType<R> vanillaType;
    private final Component title;
    private final Item catalyst;

    public VanillaRecipeCategory(RecipeType<RecipeHolder<R>> recipeType, net.minecraft.world.item.crafting.RecipeType<R> vanillaType,
            Component title, Item catalyst) {
        this.recipeType = recipeType;
        this.vanillaType = vanillaType;
        this.title = title;
        this.catalyst = catalyst;
    }

    @Override
    public RecipeType<RecipeHolder<R>> getRecipeType() {
        return recipeType;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    public ItemStack getCatalyst() {
        return new ItemStack(catalyst);
    }

    /** One input slot per ingredient (a 3-wide grid), then the output slot. */
    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, RecipeHolder<R> recipe, IFocusGroup focuses) {
        List<Ingredient> ingredients = recipe.value().getIngredients();
        for (int i = 0; i < ingredients.size(); i++) {
            // Inputs fill a 3-wide grid in list order, so the third ingredient of a 2-wide shaped
            // recipe lands in row one; JEI places shaped inputs by the recipe's width.
            builder.addSlot(RecipeIngredientRole.INPUT, 1 + i % 3 * 18, 1 + i / 3 * 18).addItemStacks(Arrays.asList(ingredients.get(i).getItems()));
        }
        ItemStack result = recipe.value().getResultItem(Minecraft.getInstance().level.registryAccess());
        builder.addSlot(RecipeIngredientRole.OUTPUT, 95, 19).addItemStacks(List.of(result));
    }

    /**
     * The game's recipes of this type, read as they are now, laid out with a catalyst slot for this category's
     * machine; with focuses, only those matching one.
     */
    public Stream<RecipeLayout<RecipeHolder<R>>> getRecipeLayouts(Collection<? extends IFocus<?>> focuses) {
        if (Minecraft.getInstance().level == null) {
            return Stream.empty();
        }
        return Minecraft.getInstance().level.getRecipeManager().getAllRecipesFor(vanillaType).stream()
                .map(recipe -> {
                    RecipeLayout<RecipeHolder<R>> layout = RecipeLayout.create(this, recipe);
                    // Each layout gets the machine as a catalyst slot, which a focus can match,
                    // whereas JEI lists catalysts beside the category rather than inside each
                    // recipe.
                    layout.addSlot(RecipeIngredientRole.CATALYST, 0, 0).addItemStacks(List.of(getCatalyst()));
                    return layout;
                })
                .filter(layout -> focuses.isEmpty() || focuses.stream().anyMatch(layout::matches));
    }
}
