// Stand-in for Minecraft's ServerPlayer (host, not rebuilt): the server's player; opens menus, syncs them and the
// inventory to the client, and sends it chat.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private int containerCounter;
    private final List<ItemStack> sentInventory = new ArrayList<>();
    private int sentSelected = -1;
    private int sentPermissionLevel = -1;

    private final ContainerSynchronizer synchronizer = new ContainerSynchronizer() {
        @Override
        public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
            connection.send(client -> client.handleContainerContent(menu.containerId, items, carried, data));
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
            connection.send(client -> client.handleContainerSetSlot(menu.containerId, slot, stack));
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
            connection.send(client -> client.handleSetCarried(menu.containerId, stack));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            connection.send(client -> client.handleContainerSetData(menu.containerId, id, value));
        }
    };

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        connection.send(client -> client.handleSystemChat(message, actionBar));
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.BUILT_IN);
        extraDataWriter.accept(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        int id = containerCounter;
        MenuType<?> type = menu.getType();
        Component title = provider.getDisplayName();
        connection.send(client -> client.handleOpenScreen(id, type, title, data));
        containerMenu = menu;
        menu.setSynchronizer(synchronizer);
        return OptionalInt.of(id);
    }

    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        connection.send(client -> client.handleContainerClose(id));
        doCloseContainer();
    }

    /** Closes the open menu on the server only (the client closed it first). */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        // Each slot is compared with a copy of what was last sent, and each changed slot is sent
        // on its own, unlike Minecraft, which syncs the inventory through the inventory menu's
        // synchronizer.
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            ItemStack current = getInventory().getItem(i);
            if (sentInventory.size() <= i) {
                sentInventory.add(ItemStack.EMPTY);
            }
            if (!ItemStack.matches(sentInventory.get(i), current)) {
                ItemStack copy = current.copy();
                sentInventory.set(i, copy);
                int slot = i;
                connection.send(client -> client.handleInventorySlot(slot, copy.copy()));
            }
        }
        if (sentSelected != getInventory().selected || sentPermissionLevel != permissionLevel) {
            sentSelected = getInventory().selected;
            sentPermissionLevel = permissionLevel;
            int selected = sentSelected;
            int permission = sentPermissionLevel;
            connection.send(client -> client.handlePlayerState(selected, permission));
        }
    }
}
