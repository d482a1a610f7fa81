// Replacement for AE2's EncodedCraftingPattern: the data of an encoded crafting pattern (nine inputs, the result, the recipe).
package appeng.crafting.pattern;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Saved as {inputs:[item stack or {} x9], result:item stack, canSubstitute, canSubstituteFluids,
 * recipeId?}. Empty input slots are ItemStack.EMPTY; recipeId may be null.
 */
public record EncodedCraftingPattern(List<ItemStack> inputs, ItemStack result, boolean canSubstitute,
                                     boolean canSubstituteFluids, @Nullable ResourceLocation recipeId) {
    public static final Codec<EncodedCraftingPattern> CODEC = Codec.of(EncodedCraftingPattern::toTag, EncodedCraftingPattern::fromTag);
    public static final StreamCodec<RegistryFriendlyByteBuf, EncodedCraftingPattern> STREAM_CODEC = StreamCodec.of(
            (buf, pattern) -> ByteBufCodecs.COMPOUND_TAG.encode(buf, (CompoundTag) CODEC.encode(pattern)),
            buf -> CODEC.decode(ByteBufCodecs.COMPOUND_TAG.decode(buf)));

    private static Tag toTag(EncodedCraftingPattern pattern) {
        CompoundTag tag = new CompoundTag();
        ListTag inputs = new ListTag();
        for (ItemStack input : pattern.inputs) {
            inputs.add(ItemStack.OPTIONAL_CODEC.encode(input));
        }
        tag.put("inputs", inputs);
        tag.put("result", ItemStack.OPTIONAL_CODEC.encode(pattern.result));
        tag.putBoolean("canSubstitute", pattern.canSubstitute);
        tag.putBoolean("canSubstituteFluids", pattern.canSubstituteFluids);
        if (pattern.recipeId != null) {
            tag.putString("recipeId", pattern.recipeId.toString());
        }
        return tag;
    }

    private static EncodedCraftingPattern fromTag(Tag t) {
        CompoundTag tag = (CompoundTag) t;
        List<ItemStack> inputs = new ArrayList<>();
        ListTag list = tag.getList("inputs", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            inputs.add(ItemStack.OPTIONAL_CODEC.decode(list.getCompound(i)));
        }
        return new EncodedCraftingPattern(inputs, ItemStack.OPTIONAL_CODEC.decode(tag.getCompound("result")),
                tag.getBoolean("canSubstitute"), tag.getBoolean("canSubstituteFluids"),
                tag.contains("recipeId") ? ResourceLocation.parse(tag.getString("recipeId")) : null);
    }

    // Stacks are compared by item, count and components, so two copies of a pattern are equal.
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EncodedCraftingPattern other) || inputs.size() != other.inputs.size()
                || !ItemStack.matches(result, other.result) || canSubstitute != other.canSubstitute
                || canSubstituteFluids != other.canSubstituteFluids || !Objects.equals(recipeId, other.recipeId)) {
            return false;
        }
        for (int i = 0; i < inputs.size(); i++) {
            if (!ItemStack.matches(inputs.get(i), other.inputs.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(result.getItem(), canSubstitute, canSubstituteFluids, recipeId);
    }
}
