// Stand-in for Minecraft's MenuType (host, not rebuilt): builds the client's copy of a menu from the data the
// server sent with it.
package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> constructor;

    public MenuType(IContainerFactory<T> constructor) {
        this.constructor = constructor;
    }

    public T create(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf extraData) {
        return constructor.create(containerId, playerInventory, extraData);
    }
}
