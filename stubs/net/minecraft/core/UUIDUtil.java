// Stand-in for Minecraft's UUIDUtil (host, not rebuilt): UUID codecs; saved as four ints, sent as two longs.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.UUID;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    /**
     * Encodes straight to an IntArrayTag and throws on anything but four ints; the game's codec
     * works through any DynamicOps and reports bad input as an error result.
     */
    public static final Codec<UUID> CODEC = Codec.of(u -> {
        long most = u.getMostSignificantBits();
        long least = u.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }, tag -> {
        if (tag instanceof IntArrayTag a && a.getAsIntArray().length == 4) {
            int[] v = a.getAsIntArray();
            return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
        }
        throw new IllegalArgumentException("Not a UUID: " + tag);
    });
    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of((buf, u) -> {
        buf.writeLong(u.getMostSignificantBits());
        buf.writeLong(u.getLeastSignificantBits());
    }, buf -> new UUID(buf.readLong(), buf.readLong()));

    private UUIDUtil() {
    }
}
