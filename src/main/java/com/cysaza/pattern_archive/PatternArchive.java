/*
 * Sets up the mod when the loader constructs it. It hands the mod bus to each registry class,
 * registers the client and server config specs, and adds game-bus listeners. After every server
 * tick the routing hub tracker runs on the overworld and expired upload sessions are dropped. When
 * the server stops, the tracker gets one last call. On the client only, the three menu types are
 * paired with their screens and expired download sessions are dropped after every client tick.
 * IO_POOL is the shared background executor, exposed as a public static field.
 */
package com.cysaza.pattern_archive;

import com.cysaza.pattern_archive.client.screen.PatternExporterScreen;
import com.cysaza.pattern_archive.client.screen.PatternImporterScreen;
import com.cysaza.pattern_archive.client.screen.PatternRoutingHubScreen;
import com.cysaza.pattern_archive.common.config.PatternArchiveConfig;
import com.cysaza.pattern_archive.common.logic.RoutingHubGlobalTracker;
import com.cysaza.pattern_archive.common.registry.ModBlockEntities;
import com.cysaza.pattern_archive.common.registry.ModBlocks;
import com.cysaza.pattern_archive.common.registry.ModComponents;
import com.cysaza.pattern_archive.common.registry.ModCreativeTabs;
import com.cysaza.pattern_archive.common.registry.ModItems;
import com.cysaza.pattern_archive.common.registry.ModMenus;
import com.cysaza.pattern_archive.network.transfer.ClientDownloadManager;
import com.cysaza.pattern_archive.network.transfer.UploadSessionManager;
import com.mojang.logging.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

@Mod("pattern_archive")
public class PatternArchive {
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * File and compression work runs here, off the game threads. The routing hub's countdown sleeps on it
     * for about four seconds, so it has more than one thread; they are daemons so the game can exit.
     */
    public static final ExecutorService IO_POOL = Executors.newFixedThreadPool(4, new ThreadFactory() {
        // Numbers the threads from 1, because incrementAndGet bumps the value before returning it,
        // so the first thread is named "PatternArchive-IO-1". The counter is atomic because the
        // pool may create workers from whichever thread submits a task.
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task, "PatternArchive-IO-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Registries are wired here in the constructor, before the loader fires registration events on
     * the mod bus.
     */
    public PatternArchive(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModMenus.register(modEventBus);
        ModComponents.register(modEventBus);
        ModCreativeTabs.register(modEventBus);

        // The client spec holds per-client settings. The server spec holds the settings the server
        // reads, such as the upload switch, import source mode and machine lists that the tests
        // change.
        modContainer.registerConfig(ModConfig.Type.CLIENT, PatternArchiveConfig.CLIENT_SPEC);
        modContainer.registerConfig(ModConfig.Type.SERVER, PatternArchiveConfig.SERVER_SPEC);

        // The hubs' archives are saved from the server tick and flushed when the server stops.
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> {
            // Post fires after every server tick. The tracker is handed only the overworld,
            // whatever level the hubs sit in.
            RoutingHubGlobalTracker.tickAll(event.getServer().overworld());
            // Runs on the same tick as the tracker, after it.
            UploadSessionManager.INSTANCE.cleanupExpiredSessions();
        });
        // Runs while the server is stopping, so the overworld can still be handed to the tracker.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class,
                event -> RoutingHubGlobalTracker.onServerStopping(event.getServer().overworld()));

        // Screen classes exist only on the client, so both listeners are added only when the game
        // runs as a client, and a dedicated server never touches them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(RegisterMenuScreensEvent.class, event -> {
                // Each menu type is paired with its screen's constructor, which the client calls
                // when the server opens that menu.
                event.register(ModMenus.PATTERN_EXPORTER_MENU.get(), PatternExporterScreen::new);
                event.register(ModMenus.PATTERN_IMPORTER_MENU.get(), PatternImporterScreen::new);
                event.register(ModMenus.PATTERN_ROUTING_HUB_MENU.get(), PatternRoutingHubScreen::new);
            });
            // Download sessions live on the client, so their expiry check hangs off the client
            // tick rather than the server tick.
            NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                    event -> ClientDownloadManager.INSTANCE.cleanupExpiredSessions());
        }
    }
}
