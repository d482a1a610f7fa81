// Replacement for JEI's recipe transfer errors: internal (no message) or shown to the player as a tooltip.
package mezz.jei.common.transfer;

import mezz.jei.api.recipe.transfer.IRecipeTransferError;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public record RecipeTransferError(@Nullable Component tooltip) implements IRecipeTransferError {
}
