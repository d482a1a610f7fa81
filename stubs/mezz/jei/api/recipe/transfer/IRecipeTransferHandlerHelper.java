// Replacement for JEI's IRecipeTransferHandlerHelper: makes the transfer errors handlers return.
package mezz.jei.api.recipe.transfer;

import net.minecraft.network.chat.Component;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createInternalError();

    IRecipeTransferError createUserErrorWithTooltip(Component message);
}
