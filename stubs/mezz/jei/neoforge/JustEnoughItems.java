// Replacement for JEI's mod class: finds the @JeiPlugin classes at client setup, registers their transfer handlers, and hands them the runtime once a world is joined.
package mezz.jei.neoforge;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.library.load.registration.RecipeTransferRegistration;
import mezz.jei.library.runtime.JeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

@Mod("jei")
public class JustEnoughItems {
    private static final Logger LOGGER = LogUtils.getLogger();
    @Nullable
    private static JustEnoughItems instance;

    private final List<IModPlugin> plugins = new ArrayList<>();
    private final RecipeTransferRegistration transfers = new RecipeTransferRegistration();
    @Nullable
    private JeiRuntime runtime;
    private ClientLevel runtimeLevel;

    public JustEnoughItems(IEventBus modEventBus) {
        instance = this;
        modEventBus.addListener(FMLClientSetupEvent.class, event -> registerPlugins());
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> updateRuntime());
    }

    private void registerPlugins() {
        for (Class<?> pluginClass : ModList.get().findAnnotatedClasses(JeiPlugin.class)) {
            try {
                IModPlugin plugin = (IModPlugin) pluginClass.getDeclaredConstructor().newInstance();
                // Only transfer handlers are registered in this stub; JEI also calls each plugin's
                // other register methods, such as categories and recipes.
                plugin.registerRecipeTransferHandlers(transfers);
                plugins.add(plugin);
                LOGGER.info("Registered JEI plugin {}", plugin.getPluginUid());
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.error("Failed to load JEI plugin {}", pluginClass.getName(), e);
            }
        }
    }

    /** A runtime is made on the first client tick in each world joined, and dropped when the world is left. */
    private void updateRuntime() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // Leaving a world does not call the plugins here; JEI calls their
            // onRuntimeUnavailable.
            runtime = null;
            runtimeLevel = null;
        } else if (runtimeLevel != level) {
            runtimeLevel = level;
            runtime = new JeiRuntime(transfers);
            for (IModPlugin plugin : plugins) {
                plugin.onRuntimeAvailable(runtime);
            }
        }
    }

    /** The runtime handed to the plugins, or null outside a world. */
    @Nullable
    public static JeiRuntime getRuntime() {
        return instance == null ? null : instance.runtime;
    }
}
