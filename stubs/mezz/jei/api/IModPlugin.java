// Replacement for JEI's IModPlugin: a plugin's hooks that JEI calls at registration and when the runtime is ready.
package mezz.jei.api;

import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

public interface IModPlugin {
    ResourceLocation getPluginUid();

    default void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {}

    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {}
}
