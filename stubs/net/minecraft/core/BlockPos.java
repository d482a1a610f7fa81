// Stand-in for Minecraft's BlockPos (host, not rebuilt): an immutable block position; saved as [I;x,y,z], sent as one packed long.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

/**
 * Final here and with no Vec3i parent, unlike Minecraft's BlockPos, which has a mutable subclass;
 * so immutable() can simply return itself.
 */
public final class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final Codec<BlockPos> CODEC = Codec.of(p -> new IntArrayTag(new int[] {p.x, p.y, p.z}), tag -> {
        if (tag instanceof IntArrayTag a && a.getAsIntArray().length == 3) {
            int[] v = a.getAsIntArray();
            return new BlockPos(v[0], v[1], v[2]);
        }
        // Bad input throws here, where Minecraft's codec reports an error result instead.
        throw new IllegalArgumentException("Not a block position: " + tag);
    });
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC = StreamCodec.of((buf, p) -> buf.writeLong(p.asLong()), buf -> of(buf.readLong()));

    private final int x;
    private final int y;
    private final int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /** Already immutable: itself. */
    public BlockPos immutable() {
        return this;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos relative(Direction direction) {
        return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ());
    }

    public BlockPos above() {
        return relative(Direction.UP);
    }

    public BlockPos below() {
        return relative(Direction.DOWN);
    }

    public BlockPos north() {
        return relative(Direction.NORTH);
    }

    public BlockPos west() {
        return relative(Direction.WEST);
    }

    public BlockPos east() {
        return relative(Direction.EAST);
    }

    /** Measured from the block's centre. */
    public boolean closerToCenterThan(Vec3 point, double distance) {
        return getCenter().distanceToSqr(point) < distance * distance;
    }

    public Vec3 getCenter() {
        return Vec3.atCenterOf(this);
    }

    /** x in the top 26 bits, z in the next 26, y in the low 12. */
    public long asLong() {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | ((long) y & 0xFFF);
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    /** By y, then z, then x. */
    @Override
    public int compareTo(BlockPos other) {
        return y != other.y ? Integer.compare(y, other.y) : z != other.z ? Integer.compare(z, other.z) : Integer.compare(x, other.x);
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
