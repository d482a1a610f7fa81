// Stand-in for Minecraft's IntTag (host, not rebuilt): an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    IntTag(int value) {
        super(value);
    }

    /**
     * Each call makes a new tag, while the game caches small values.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public byte getId() {
        return TAG_INT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.intValue());
    }

    @Override
    public String toString() {
        return value + "";
    }
}
