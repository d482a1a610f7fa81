// Stand-in for Minecraft's ByteTag (host, not rebuilt): an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    ByteTag(byte value) {
        super(value);
    }

    /**
     * Each call makes a new tag, while the game returns cached ones.
     */
    public static ByteTag valueOf(boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value.byteValue());
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
