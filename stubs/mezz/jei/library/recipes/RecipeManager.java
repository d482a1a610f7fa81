// Replacement for JEI's RecipeManager: answers recipe, category and catalyst look-ups from JEI's categories and the game's recipes.
package mezz.jei.library.recipes;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeCatalystLookup;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.ingredients.TypedIngredient;
import mezz.jei.library.plugins.vanilla.VanillaRecipeCategory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Items;

public class RecipeManager implements IRecipeManager {
    /**
     * Only crafting and smelting exist here, each with a single catalyst, whereas JEI's vanilla
     * plugin adds further categories such as blasting and stonecutting.
     */
    private final List<VanillaRecipeCategory<?>> categories = List.of(
            new VanillaRecipeCategory<>(RecipeTypes.CRAFTING, net.minecraft.world.item.crafting.RecipeType.CRAFTING,
                    Component.literal("Crafting"), Items.CRAFTING_TABLE),
            new VanillaRecipeCategory<>(RecipeTypes.SMELTING, net.minecraft.world.item.crafting.RecipeType.SMELTING,
                    Component.literal("Smelting"), Items.FURNACE));

    /** The categories that have a recipe matching one of the focuses (all of them without focuses). */
    public List<VanillaRecipeCategory<?>> getCategories(Collection<? extends IFocus<?>> focuses) {
        return categories.stream().filter(c -> focuses.isEmpty() || c.getRecipeLayouts(focuses).findAny().isPresent()).toList();
    }

    @Override
    public <T> IRecipeLookup<T> createRecipeLookup(RecipeType<T> recipeType) {
        return new IRecipeLookup<>() {
            private Collection<? extends IFocus<?>> focuses = List.of();

            @Override
            public IRecipeLookup<T> limitFocus(Collection<? extends IFocus<?>> newFocuses) {
                focuses = newFocuses;
                return this;
            }

            @Override
            @SuppressWarnings("unchecked")
            public Stream<T> get() {
                return categories.stream().filter(c -> c.getRecipeType() == recipeType)
                        .flatMap(c -> c.getRecipeLayouts(focuses)).map(layout -> (T) layout.getRecipe());
            }
        };
    }

    @Override
    public IRecipeCategoriesLookup createRecipeCategoryLookup() {
        return new IRecipeCategoriesLookup() {
            private Collection<? extends IFocus<?>> focuses = List.of();

            @Override
            public IRecipeCategoriesLookup limitFocus(Collection<? extends IFocus<?>> newFocuses) {
                focuses = newFocuses;
                return this;
            }

            @Override
            public Stream<IRecipeCategory<?>> get() {
                return getCategories(focuses).stream().map(c -> c);
            }
        };
    }

    @Override
    public IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType) {
        return () -> categories.stream().filter(c -> c.getRecipeType() == recipeType)
                .map(c -> new TypedIngredient<>(c.getCatalyst()));
    }
}
