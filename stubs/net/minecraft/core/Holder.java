// Stand-in for Minecraft's Holder (host, not rebuilt): a reference to a registered value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) {
        // Two such holders of one value are not equal, unlike the game's record.
        return () -> value;
    }
}
