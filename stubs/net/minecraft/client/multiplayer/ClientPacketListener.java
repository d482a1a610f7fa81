// Stand-in for Minecraft's ClientPacketListener (host, not rebuilt): the client end of the connection; applies
// what the server sent to the client's world, player, menu and screen, and sends the client's actions.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final Connection connection;

    public ClientPacketListener(Minecraft minecraft, Connection connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Queues a vanilla packet: its handling by the server player of this connection. */
    public void send(Consumer<ServerPlayer> packet) {
        // Unlike Minecraft, which encodes a packet and writes it to the connection, this stub
        // queues a callback that runs against the connection's server player.
        connection.sendToServer(() -> packet.accept(connection.getPlayer()));
    }

    public void handleBlockUpdate(BlockPos pos, BlockState state) {
        minecraft.level.setBlock(pos, state, 3);
    }

    public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        BlockEntity be = minecraft.level.getBlockEntity(packet.getPos());
        if (be != null) {
            be.onDataPacket(connection, packet, minecraft.level.registryAccess());
        }
    }

    public void handleBlockEntityTag(BlockPos pos, CompoundTag tag) {
        BlockEntity be = minecraft.level.getBlockEntity(pos);
        if (be != null) {
            be.handleUpdateTag(tag, minecraft.level.registryAccess());
        }
    }

    public void handleOpenScreen(int containerId, MenuType<?> type, Component title, byte[] extraData) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(extraData), RegistryAccess.BUILT_IN);
        AbstractContainerMenu menu = type.create(containerId, minecraft.player.getInventory(), buf);
        Screen screen = MenuScreens.create(menu, minecraft.player.getInventory(), title);
        if (screen == null) {
            return;
        }
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(screen);
    }

    private AbstractContainerMenu menu(int containerId) {
        AbstractContainerMenu menu = minecraft.player.containerMenu;
        return menu.containerId == containerId ? menu : null;
    }

    public void handleContainerContent(int containerId, List<ItemStack> items, ItemStack carried, int[] data) {
        AbstractContainerMenu menu = menu(containerId);
        if (menu != null) {
            for (int i = 0; i < items.size(); i++) {
                // Every item is set with state id 0, whereas Minecraft's handling keeps the state
                // id the server sent with the contents.
                menu.setItem(i, 0, items.get(i));
            }
            // Minecraft's container-content packet carries no data values; here they arrive
            // together with the items and are applied before the carried stack.
            for (int i = 0; i < data.length; i++) {
                menu.setData(i, data[i]);
            }
            menu.setCarried(carried);
        }
    }

    public void handleContainerSetSlot(int containerId, int slot, ItemStack stack) {
        AbstractContainerMenu menu = menu(containerId);
        if (menu != null) {
            menu.setItem(slot, 0, stack);
        }
    }

    public void handleSetCarried(int containerId, ItemStack stack) {
        AbstractContainerMenu menu = menu(containerId);
        if (menu != null) {
            menu.setCarried(stack);
        }
    }

    public void handleContainerSetData(int containerId, int id, int value) {
        AbstractContainerMenu menu = menu(containerId);
        if (menu != null) {
            menu.setData(id, value);
        }
    }

    public void handleContainerClose(int containerId) {
        if (minecraft.player.containerMenu.containerId == containerId) {
            minecraft.player.clientSideCloseContainer();
        }
    }

    public void handleInventorySlot(int slot, ItemStack stack) {
        minecraft.player.getInventory().setItem(slot, stack);
    }

    public void handlePlayerState(int selected, int permissionLevel) {
        minecraft.player.getInventory().selected = selected;
        minecraft.player.setPermissionLevel(permissionLevel);
    }

    public void handleSystemChat(Component message, boolean actionBar) {
        minecraft.player.displayClientMessage(message, actionBar);
    }
}
