// Replacement for AE2's AEItemKey: an item with its data components (no count); equal when item and components match.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class AEItemKey extends AEKey {
    private final ItemStack stack;

    private AEItemKey(ItemStack stack) {
        this.stack = stack;
    }

    /**
     * Null for an empty stack.
     */
    @Nullable
    public static AEItemKey of(ItemStack stack) {
        return stack.isEmpty() ? null : new AEItemKey(stack.copyWithCount(1));
    }

    /**
     * Reads {id, components?}; null when the item is unknown.
     */
    @Nullable
    static AEItemKey fromTag(CompoundTag tag) {
        CompoundTag stackTag = new CompoundTag();
        stackTag.putString("id", tag.getString("id"));
        stackTag.putInt("count", 1);
        if (tag.contains("components", Tag.TAG_COMPOUND)) {
            stackTag.put("components", tag.getCompound("components").copy());
        }
        return of(ItemStack.OPTIONAL_CODEC.decode(stackTag));
    }

    public ItemStack toStack() {
        return stack.copy();
    }

    /**
     * {id, components?}; the item codec needs no registries.
     */
    public CompoundTag toTag(HolderLookup.Provider registries) {
        return idTag();
    }

    @Override
    String typeId() {
        return "ae2:i";
    }

    @Override
    CompoundTag idTag() {
        CompoundTag tag = (CompoundTag) ItemStack.OPTIONAL_CODEC.encode(stack);
        tag.remove("count");
        return tag;
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AEItemKey other && ItemStack.isSameItemSameComponents(stack, other.stack);
    }

    @Override
    public int hashCode() {
        return ItemStack.hashItemAndComponents(stack);
    }
}
