// Stand-in for Minecraft's LocalPlayer (host, not rebuilt): the client's own player; what it is told lands in its
// chat log, and closing a menu tells the server.
package net.minecraft.client.player;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;
    private final List<Component> chat = new CopyOnWriteArrayList<>();

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, UUID uuid, String name) {
        super(level, uuid, name);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        // Both kinds land in one log here. Minecraft shows action-bar messages above the hotbar,
        // not in chat.
        chat.add(message);
    }

    /** Every message shown to this player, chat and action bar, oldest first. */
    public List<Component> chatLog() {
        return chat;
    }

    @Override
    public void setShiftKeyDown(boolean shiftKeyDown) {
        super.setShiftKeyDown(shiftKeyDown);
        connection.send(server -> server.setShiftKeyDown(shiftKeyDown));
    }

    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        connection.send(server -> {
            if (server.containerMenu.containerId == id) {
                server.doCloseContainer();
            }
        });
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
