// Stand-in for DataFixerUpper's Codec (host library, not on Maven Central): a simplified codec to and from NBT only.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public interface Codec<A> {
    Codec<String> STRING = of(StringTag::valueOf, tag -> {
        if (tag instanceof StringTag s) return s.getAsString();
        throw new IllegalArgumentException("Not a string: " + tag);
    });
    Codec<Integer> INT = of(IntTag::valueOf, tag -> number(tag).getAsInt());
    Codec<Long> LONG = of(LongTag::valueOf, tag -> number(tag).getAsLong());
    Codec<Boolean> BOOL = of(ByteTag::valueOf, tag -> number(tag).getAsByte() != 0);

    /**
     * DataFixerUpper codecs work on any format through DynamicOps and report failure in a
     * DataResult; this one works on NBT tags only and throws instead.
     */
    Tag encode(A value);

    /** Throws IllegalArgumentException when the tag does not hold an A. */
    A decode(Tag tag);

    /** An NBT list; decodes to an unmodifiable list. */
    default Codec<List<A>> listOf() {
        return of(values -> {
            ListTag list = new ListTag();
            for (A value : values) list.add(encode(value));
            return list;
        }, tag -> {
            if (!(tag instanceof ListTag list)) throw new IllegalArgumentException("Not a list: " + tag);
            List<A> values = new ArrayList<>();
            for (Tag element : list) values.add(decode(element));
            return Collections.unmodifiableList(values);
        });
    }

    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        return new Codec<>() {
            @Override
            public Tag encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(Tag tag) {
                return decoder.apply(tag);
            }
        };
    }

    private static NumericTag number(Tag tag) {
        if (tag instanceof NumericTag n) return n;
        throw new IllegalArgumentException("Not a number: " + tag);
    }
}
