// Stand-in for Minecraft's ServerGamePacketListenerImpl (host, not rebuilt): the server end of a player's
// connection; what the server tells the client is queued on the connection for the client's next tick.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

import java.util.function.Consumer;

public class ServerGamePacketListenerImpl {
    private final Connection connection;
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        connection.setPlayer(player);
    }

    public Connection getConnection() {
        return connection;
    }

    /** Queues a vanilla packet: its handling on the client side. */
    public void send(Consumer<ClientPacketListener> packet) {
        connection.sendToClient(() -> {
            ClientPacketListener client = Minecraft.getInstance().getConnection();
            if (client != null) {
                packet.accept(client);
            }
        });
    }
}
