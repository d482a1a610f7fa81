// Stand-in for Minecraft's Minecraft (host, not rebuilt): the client: its player, level, screen and connection,
// its task queue and its tick, driven by the host.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public Screen screen;
    @Nullable
    public MultiPlayerGameMode gameMode;
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread = Thread.currentThread();
    @Nullable
    private IntegratedServer singleplayerServer;
    @Nullable
    private ClientPacketListener connection;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    @Nullable
    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    /** Joins the integrated server's world with the given player, level and connection. */
    public void joinWorld(IntegratedServer server, ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.gameMode = new MultiPlayerGameMode(connection);
        level.players().add(player);
    }

    public void disconnect() {
        setScreen(null);
        this.singleplayerServer = null;
        this.connection = null;
        this.level = null;
        this.player = null;
        this.gameMode = null;
    }

    /**
     * A null screen only leaves none open in this stub, while the game opens the title screen in
     * its place when no level is loaded, or the death screen when the player is dead.
     */
    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null && this.screen != screen) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Queues the task for the client's next tick. */
    public void tell(Runnable task) {
        tasks.add(task);
    }

    /** Runs the task now on the client thread, or queues it from any other thread. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public boolean hasPendingTasks() {
        return !tasks.isEmpty();
    }

    /**
     * The queued tasks run inside this one call, ahead of the tick, while the game drains its task
     * queue in its frame loop before it calls tick.
     */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (connection != null) {
            connection.getConnection().handleClientbound();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) {
            screen.tick();
        }
        if (player != null) {
            player.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
