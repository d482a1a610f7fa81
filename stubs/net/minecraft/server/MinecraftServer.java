// Stand-in for Minecraft's MinecraftServer (host, not rebuilt): the server's levels and players, its folders,
// its task queue and its tick, driven by the host.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs one level, the overworld, unlike Minecraft's server, which also runs the nether and the
 * end.
 */
public abstract class MinecraftServer {
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final RecipeManager recipeManager = new RecipeManager();
    private final ServerLevel overworld;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;
    private final long[] tickTimesNanos = new long[100];

    protected MinecraftServer(Path serverDirectory, Path worldDirectory) {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = worldDirectory;
        this.overworld = new ServerLevel(this);
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, or queues it for the next tick from any other thread. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** How long each of the last 100 ticks took, in nanoseconds (slot tickCount % 100). */
    public long[] getTickTimesNanos() {
        return tickTimesNanos;
    }

    public void tickServer() {
        long start = System.nanoTime();
        // Every queued task runs at the start of each tick here, unlike Minecraft, which runs
        // queued tasks between ticks while it waits for the next one.
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        for (ServerPlayer player : players) {
            player.connection.getConnection().handleServerbound();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tick();
        for (ServerPlayer player : new ArrayList<>(players)) {
            player.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        overworld.broadcastChanges();
        tickTimesNanos[tickCount % 100] = System.nanoTime() - start;
        tickCount++;
    }

    public boolean hasPendingTasks() {
        return !tasks.isEmpty();
    }
}
