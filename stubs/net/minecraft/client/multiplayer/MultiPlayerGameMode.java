// Stand-in for Minecraft's MultiPlayerGameMode (host, not rebuilt): the client's actions on the world and on
// menus; it acts on the client's copy and sends the action for the server to decide.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (containerId != menu.containerId) {
            return;
        }
        menu.clicked(slotId, mouseButton, clickType, player);
        // Minecraft sends a click packet. Here the server menu takes the click directly.
        connection.send(server -> {
            if (server.containerMenu.containerId == containerId) {
                server.containerMenu.clicked(slotId, mouseButton, clickType, server);
                server.containerMenu.sendAllDataToRemote();
            }
        });
    }
}
