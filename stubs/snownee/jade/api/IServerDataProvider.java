// Replacement for Jade's IServerDataProvider: writes, on the server, the data a looked-at block's tooltip reads.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface IServerDataProvider<T> {
    ResourceLocation getUid();

    void appendServerData(CompoundTag data, T accessor);
}
