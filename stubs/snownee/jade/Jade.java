// Replacement for Jade's mod class: finds the @WailaPlugin classes at setup, keeps their providers, and builds the tooltip of a looked-at block.
package snownee.jade;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

@Mod("jade")
public class Jade {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final IPluginConfig CONFIG = new IPluginConfig() {};
    @Nullable
    private static Jade instance;

    private record ServerProvider(Class<? extends BlockEntity> target, IServerDataProvider<BlockAccessor> provider) {}

    private record ClientComponent(Class<? extends Block> target, IBlockComponentProvider provider) {}

    private final List<IWailaPlugin> plugins = new ArrayList<>();
    /**
     * Providers stay in registration order here, whereas Jade sorts them by priority before
     * running them.
     */
    private final List<ServerProvider> serverProviders = new ArrayList<>();
    private final List<ClientComponent> clientComponents = new ArrayList<>();

    public Jade(IEventBus modEventBus) {
        instance = this;
        modEventBus.addListener(FMLCommonSetupEvent.class, event -> {
            for (Class<?> pluginClass : ModList.get().findAnnotatedClasses(WailaPlugin.class)) {
                try {
                    IWailaPlugin plugin = (IWailaPlugin) pluginClass.getDeclaredConstructor().newInstance();
                    plugin.register((provider, target) -> serverProviders.add(new ServerProvider(target, provider)));
                    plugins.add(plugin);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    LOGGER.error("Failed to load Jade plugin {}", pluginClass.getName(), e);
                }
            }
        });
        modEventBus.addListener(FMLClientSetupEvent.class, event -> {
            for (IWailaPlugin plugin : plugins) {
                plugin.registerClient((provider, target) -> clientComponents.add(new ClientComponent(target, provider)));
            }
        });
    }

    /**
     * What the player sees when looking at the block at pos: the server data providers of the block entity there run on
     * the server's level, their data goes to the client (as a copy), and the tooltip components of the block there
     * (by its class or a superclass) add their lines from it. Returns the lines added.
     */
    public static List<Component> lookAt(Player clientPlayer, ServerPlayer serverPlayer, BlockPos pos) {
        List<Component> lines = new ArrayList<>();
        if (instance == null) {
            return lines;
        }
        // Jade requests this data from the server over the network, but here the server providers
        // run directly within this call.
        CompoundTag data = new CompoundTag();
        BlockEntity serverBlockEntity = serverPlayer.serverLevel().getBlockEntity(pos);
        if (serverBlockEntity != null) {
            BlockAccessor serverAccessor = new BlockAccessor(serverBlockEntity, new CompoundTag());
            // Unlike Jade, lookAt never checks whether a provider is enabled, so each matching
            // provider runs on every call.
            for (ServerProvider entry : instance.serverProviders) {
                if (entry.target().isInstance(serverBlockEntity)) {
                    entry.provider().appendServerData(data, serverAccessor);
                }
            }
        }
        Level level = clientPlayer.level();
        BlockState state = level.getBlockState(pos);
        BlockAccessor accessor = new BlockAccessor(level.getBlockEntity(pos), data.copy());
        for (ClientComponent entry : instance.clientComponents) {
            if (entry.target().isInstance(state.getBlock())) {
                entry.provider().appendTooltip(lines::add, accessor, CONFIG);
            }
        }
        return lines;
    }
}
