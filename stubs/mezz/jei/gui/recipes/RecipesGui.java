// Replacement for JEI's RecipesGui: the recipes screen: category tabs, the selected category's recipes as text, and a "+" transfer button per recipe.
package mezz.jei.gui.recipes;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.common.transfer.RecipeTransferError;
import mezz.jei.library.gui.recipes.RecipeLayout;
import mezz.jei.library.load.registration.RecipeTransferRegistration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Shows each recipe as one line of text, with input and output names and a "+" transfer button
 * beside it, whereas JEI's recipes screen draws the laid-out slots.
 */
public class RecipesGui extends Screen {
    private final RecipeGuiLogic logic;
    private final RecipeTransferRegistration transfers;
    @Nullable
    private final Screen parent;
    @Nullable
    private IRecipeTransferError lastError;

    public RecipesGui(RecipeGuiLogic logic, RecipeTransferRegistration transfers, @Nullable Screen parent) {
        super(Component.literal("Recipes"));
        this.logic = logic;
        this.transfers = transfers;
        this.parent = parent;
    }

    @Override
    protected void init() {
        for (int i = 0; i < logic.getCategories().size(); i++) {
            int index = i;
            addRenderableWidget(Button.builder(logic.getCategories().get(i).getTitle(), b -> {
                logic.setSelectedCategory(index);
                init(minecraft, width, height);
            }).bounds(4 + i * 64, 4, 60, 20).build());
        }
        for (int i = 0; i < logic.getRecipeLayouts().size(); i++) {
            int index = i;
            addRenderableWidget(Button.builder(Component.literal("+"), b -> transferRecipe(index)).bounds(width - 28, 40 + i * 20, 20, 20).build());
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        IRecipeCategory<?> category = logic.getSelectedRecipeCategory();
        guiGraphics.drawString(font, category == null ? Component.literal("No recipes") : category.getTitle(), 4, 28, 0xFFFFFF, false);
        List<RecipeLayout<?>> layouts = logic.getRecipeLayouts();
        for (int i = 0; i < layouts.size(); i++) {
            String text = names(layouts.get(i), RecipeIngredientRole.INPUT) + " -> " + names(layouts.get(i), RecipeIngredientRole.OUTPUT);
            guiGraphics.drawString(font, text, 8, 46 + i * 20, 0xFFFFFF, false);
        }
        // Only an error that carries a tooltip is shown, and it appears as fixed red text at the
        // bottom of the screen rather than as JEI's tooltip on the transfer button.
        if (lastError instanceof RecipeTransferError error && error.tooltip() != null) {
            guiGraphics.drawString(font, error.tooltip(), 4, height - 12, 0xFF5555, false);
        }
    }

    private static String names(RecipeLayout<?> layout, RecipeIngredientRole role) {
        return layout.getSlotViews().stream().filter(view -> view.getRole() == role)
                .map(IRecipeSlotView::getDisplayedIngredient).flatMap(Optional::stream).map(ITypedIngredient::getIngredient)
                .map(ingredient -> ingredient instanceof ItemStack stack
                        ? stack.getHoverName().getString() + (stack.getCount() > 1 ? " x" + stack.getCount() : "") : String.valueOf(ingredient))
                .collect(Collectors.joining(" + "));
    }

    /**
     * The "+" button of the index-th shown recipe: the handler for the player's open container gets a preview pass,
     * and if that reports no error, the real transfer. Returns the error of the last pass, or null.
     */
    @Nullable
    public IRecipeTransferError transferRecipe(int index) {
        RecipeLayout<?> layout = logic.getRecipeLayouts().get(index);
        Player player = minecraft.player;
        AbstractContainerMenu menu = player.containerMenu;
        IUniversalRecipeTransferHandler<AbstractContainerMenu> handler = transfers.getHandler(menu);
        if (handler == null) {
            return lastError = transfers.createInternalError();
        }
        boolean maxTransfer = hasShiftDown();
        lastError = handler.transferRecipe(menu, layout.getRecipe(), layout, player, maxTransfer, false);
        if (lastError == null) {
            lastError = handler.transferRecipe(menu, layout.getRecipe(), layout, player, maxTransfer, true);
        }
        return lastError;
    }

    /** Closing goes back to the screen JEI was opened over. */
    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
