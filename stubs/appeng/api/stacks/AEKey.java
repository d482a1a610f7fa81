// Replacement for AE2's AEKey: what a storage counts (an item or a fluid, without amount); equal keys stack together.
package appeng.api.stacks;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public abstract class AEKey {
    public abstract Component getDisplayName();

    /**
     * The key type written under "#t" in a GenericStack tag.
     */
    abstract String typeId();

    /**
     * The key's own part of its tag: {id, components?}.
     */
    abstract CompoundTag idTag();
}
