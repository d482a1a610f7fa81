// Stand-in for Minecraft's DoubleTag (host, not rebuilt): an NBT double.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    DoubleTag(double value) {
        super(value);
    }

    @Override
    public byte getId() {
        return TAG_DOUBLE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(value.doubleValue());
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
