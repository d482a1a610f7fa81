// Stand-in for Minecraft's NbtAccounter (host, not rebuilt): a read quota; only the unlimited one is asked for.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
