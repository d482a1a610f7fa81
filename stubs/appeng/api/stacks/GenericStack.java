// Replacement for AE2's GenericStack: a key with an amount, saved as {"#t": type, "#": amount, id, components?}.
package appeng.api.stacks;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

public record GenericStack(AEKey what, long amount) {
    /**
     * Writes null as {} and reads {} (or an unknown key) as null, as sparse pattern slots need.
     */
    public static final Codec<GenericStack> NULLABLE_CODEC = Codec.of(GenericStack::toTag, GenericStack::fromTag);

    /**
     * Null for an empty tag, an unknown "#t" or an unknown id. A tag without "#t" is read as an
     * item stack ({id, count, components?}), so a crafting pattern's result reads too.
     */
    @Nullable
    public static GenericStack readTag(HolderLookup.Provider registries, CompoundTag tag) {
        return fromTag(tag);
    }

    private static Tag toTag(@Nullable GenericStack stack) {
        if (stack == null) {
            return new CompoundTag();
        }
        CompoundTag tag = stack.what.idTag();
        tag.putString("#t", stack.what.typeId());
        tag.putLong("#", stack.amount);
        return tag;
    }

    @Nullable
    private static GenericStack fromTag(Tag t) {
        if (!(t instanceof CompoundTag tag) || tag.isEmpty()) {
            return null;
        }
        String type = tag.contains("#t") ? tag.getString("#t") : "ae2:i";
        AEKey what = switch (type) {
            case "ae2:i" -> AEItemKey.fromTag(tag);
            case "ae2:f" -> AEFluidKey.fromTag(tag);
            default -> null;
        };
        if (what == null) {
            return null;
        }
        long amount = tag.contains("#") ? tag.getLong("#") : tag.contains("count") ? tag.getInt("count") : 1;
        return new GenericStack(what, amount);
    }
}
