// Stand-in for Minecraft's NbtAccounter (host, not rebuilt): a read quota, here counted in decompressed bytes read.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }
}
