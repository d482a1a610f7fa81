// Replacement for JEI's RecipeTransferRegistration: keeps the plugins' universal transfer handlers and finds the one for an open container.
package mezz.jei.library.load.registration;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.common.transfer.RecipeTransferError;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;

public class RecipeTransferRegistration implements IRecipeTransferRegistration, IRecipeTransferHandlerHelper {
    private final List<IUniversalRecipeTransferHandler<?>> handlers = new ArrayList<>();

    @Override
    public IRecipeTransferHandlerHelper getTransferHelper() {
        return this;
    }

    @Override
    public <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<C> handler) {
        handlers.add(handler);
    }

    @Override
    public IRecipeTransferError createInternalError() {
        return new RecipeTransferError(null);
    }

    @Override
    public IRecipeTransferError createUserErrorWithTooltip(Component message) {
        return new RecipeTransferError(message);
    }

    /** The first handler whose container class (and menu type, if it names one) fits the open container. */
    @Nullable
    @SuppressWarnings("unchecked")
    public IUniversalRecipeTransferHandler<AbstractContainerMenu> getHandler(AbstractContainerMenu menu) {
        for (IUniversalRecipeTransferHandler<?> handler : handlers) {
            if (handler.getContainerClass().isInstance(menu) && handler.getMenuType().map(type -> type == menu.getType()).orElse(true)) {
                return (IUniversalRecipeTransferHandler<AbstractContainerMenu>) handler;
            }
        }
        return null;
    }
}
