// Stand-in for Minecraft's ByteBufCodecs (host, not rebuilt): the stock buffer codecs, in the game's wire layout.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

public final class ByteBufCodecs {
    private static final int MAX_STRING_LENGTH = 32767;

    public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of((buf, v) -> buf.writeBoolean(v), ByteBuf::readBoolean);
    public static final StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((buf, v) -> buf.writeByte(v), ByteBuf::readByte);
    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of((buf, v) -> buf.writeInt(v), ByteBuf::readInt);
    public static final StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of((buf, v) -> buf.writeDouble(v), ByteBuf::readDouble);

    /** Seven bits a byte, low bits first, high bit set while more follow; at most five bytes. */
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of((buf, v) -> {
        int value = v;
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }, buf -> {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    });

    /** Varint byte count, then UTF-8; at most 32767 characters. */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = StreamCodec.of((buf, s) -> {
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        VAR_INT.encode(buf, bytes.length);
        buf.writeBytes(bytes);
    }, buf -> {
        int length = VAR_INT.decode(buf);
        if (length < 0 || length > MAX_STRING_LENGTH * 3 || length > buf.readableBytes()) {
            // Bad lengths here and in byteArray throw IllegalStateException in this stub, where
            // the game throws netty's DecoderException when reading and EncoderException when
            // writing, so code that catches those types misses these errors.
            throw new IllegalStateException("Bad string length " + length);
        }
        String s = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (s.length() > MAX_STRING_LENGTH) throw new IllegalStateException("String too big (" + s.length() + " characters)");
        return s;
    });

    /** Type byte and payload, without a name, as the game sends NBT. */
    public static final StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((buf, tag) -> {
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }, buf -> {
        try {
            // This stub reads with no size quota, whereas the game's COMPOUND_TAG reads under a
            // 2097152-byte NbtAccounter and fails past it, keeping the unlimited heap for its
            // trusted compound codec.
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.unlimitedHeap());
            if (tag instanceof CompoundTag compound) return compound;
            throw new IllegalStateException("Not a compound tag: " + tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    });

    private ByteBufCodecs() {
    }

    public static StreamCodec<ByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((buf, bytes) -> {
            if (bytes.length > maxSize) throw new IllegalStateException("ByteArray with size " + bytes.length + " is bigger than allowed " + maxSize);
            VAR_INT.encode(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int size = VAR_INT.decode(buf);
            if (size < 0 || size > maxSize || size > buf.readableBytes()) throw new IllegalStateException("Bad byte array size " + size + " (max " + maxSize + ")");
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            return bytes;
        });
    }

    /** Varint count, then the elements. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> StreamCodec.of((buf, list) -> {
            VAR_INT.encode(buf, list.size());
            for (V v : list) codec.encode(buf, v);
        }, buf -> {
            int size = VAR_INT.decode(buf);
            if (size < 0) throw new IllegalStateException("Bad list size " + size);
            List<V> list = new ArrayList<>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) list.add(codec.decode(buf));
            return list;
        });
    }

    /** Varint count, then key and value for each entry. */
    public static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buf, map) -> {
            VAR_INT.encode(buf, map.size());
            map.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int size = VAR_INT.decode(buf);
            if (size < 0) throw new IllegalStateException("Bad map size " + size);
            M map = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) {
                K k = keyCodec.decode(buf);
                map.put(k, valueCodec.decode(buf));
            }
            return map;
        });
    }
}
