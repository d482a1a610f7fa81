// Stand-in for Minecraft's ShortTag (host, not rebuilt): an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumericTag {
    ShortTag(short value) {
        super(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(value.shortValue());
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
