// Stand-in for Minecraft's LongTag (host, not rebuilt): an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumericTag {
    LongTag(long value) {
        super(value);
    }

    /**
     * Each call makes a new tag, while the game caches small values.
     */
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value.longValue());
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
