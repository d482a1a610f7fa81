// Replacement for AE2's EncodedProcessingPattern: the data of an encoded processing pattern (sparse input and output stacks).
package appeng.crafting.pattern;

import appeng.api.stacks.GenericStack;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Saved as {sparseInputs:[GenericStack tag or {}...], sparseOutputs:[...]}; an empty slot is a null
 * entry (so build the lists with Arrays.asList or ArrayList, not List.of).
 */
public record EncodedProcessingPattern(List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs) {
    public static final Codec<EncodedProcessingPattern> CODEC = Codec.of(
            pattern -> {
                CompoundTag tag = new CompoundTag();
                tag.put("sparseInputs", writeList(pattern.sparseInputs));
                tag.put("sparseOutputs", writeList(pattern.sparseOutputs));
                return tag;
            },
            tag -> new EncodedProcessingPattern(readList((CompoundTag) tag, "sparseInputs"), readList((CompoundTag) tag, "sparseOutputs")));
    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedProcessingPattern> STREAM_CODEC = StreamCodec.of(
            (buf, pattern) -> ByteBufCodecs.COMPOUND_TAG.encode(buf, (CompoundTag) CODEC.encode(pattern)),
            buf -> CODEC.decode(ByteBufCodecs.COMPOUND_TAG.decode(buf)));

    private static ListTag writeList(List<GenericStack> stacks) {
        ListTag list = new ListTag();
        for (GenericStack stack : stacks) {
            list.add(GenericStack.NULLABLE_CODEC.encode(stack));
        }
        return list;
    }

    private static List<GenericStack> readList(CompoundTag tag, String key) {
        List<GenericStack> stacks = new ArrayList<>();
        ListTag list = tag.getList(key, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            stacks.add(GenericStack.NULLABLE_CODEC.decode(list.getCompound(i)));
        }
        return stacks;
    }
}
