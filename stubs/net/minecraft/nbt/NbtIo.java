// Stand-in for Minecraft's NbtIo (host, not rebuilt): binary NBT; files and streams are gzip with a named root compound.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    /**
     * The quota counts decompressed bytes pulled from the gzip stream, while the game's accounter
     * charges an estimate of the memory each tag takes.
     */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new FilterInputStream(new GZIPInputStream(in)) {
            @Override
            public int read() throws IOException {
                int b = super.read();
                if (b >= 0) accounter.accountBytes(1);
                return b;
            }

            @Override
            public int read(byte[] buf, int off, int len) throws IOException {
                int n = super.read(buf, off, len);
                if (n > 0) accounter.accountBytes(n);
                return n;
            }
        }));
        if (data.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        data.readUTF();
        return (CompoundTag) readPayload(data, Tag.TAG_COMPOUND, 0);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        data.writeByte(Tag.TAG_COMPOUND);
        data.writeUTF("");
        tag.write(data);
        data.close();
    }

    /** The network form: type byte and payload, no name. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        tag.write(out);
    }

    /**
     * The accounter is ignored, so no quota applies, and an end-tag type byte throws, while the
     * game charges the quota and returns the end tag.
     */
    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) throw new IOException("Expected a tag, got the end tag");
        return readPayload(in, type, 0);
    }

    private static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_BYTE: return new ByteTag(in.readByte());
            case Tag.TAG_SHORT: return new ShortTag(in.readShort());
            case Tag.TAG_INT: return new IntTag(in.readInt());
            case Tag.TAG_LONG: return new LongTag(in.readLong());
            case Tag.TAG_FLOAT: return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                if (elementType == Tag.TAG_END && size > 0) throw new IOException("Missing type on ListTag");
                for (int i = 0; i < size; i++) list.add(readPayload(in, elementType, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte t = in.readByte(); t != Tag.TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(in, t, depth + 1));
                }
                return compound;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
