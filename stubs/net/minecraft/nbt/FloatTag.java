// Stand-in for Minecraft's FloatTag (host, not rebuilt): an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    FloatTag(float value) {
        super(value);
    }

    @Override
    public byte getId() {
        return TAG_FLOAT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value.floatValue());
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
