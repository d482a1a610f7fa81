// Stand-in for Minecraft's Connection (host, not rebuilt): the in-memory link between the integrated server and
// the client. Each side's packets wait in a queue until that side's next tick handles them, in order.
package net.minecraft.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private final Queue<Runnable> clientbound = new ConcurrentLinkedQueue<>();
    private final Queue<Runnable> serverbound = new ConcurrentLinkedQueue<>();
    private ServerPlayer player;

    /** The server side's player on this connection. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public void sendToClient(Runnable packet) {
        clientbound.add(packet);
    }

    public void sendToServer(Runnable packet) {
        serverbound.add(packet);
    }

    public void handleClientbound() {
        for (Runnable packet; (packet = clientbound.poll()) != null; ) {
            packet.run();
        }
    }

    public void handleServerbound() {
        for (Runnable packet; (packet = serverbound.poll()) != null; ) {
            packet.run();
        }
    }

    public boolean isIdle() {
        return clientbound.isEmpty() && serverbound.isEmpty();
    }
}
