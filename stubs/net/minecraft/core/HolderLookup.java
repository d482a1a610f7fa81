// Stand-in for Minecraft's HolderLookup (host, not rebuilt): the registries handed to saving and loading.
package net.minecraft.core;

public interface HolderLookup {
    /**
     * Has none of the game's lookup methods.
     */
    interface Provider {
    }
}
