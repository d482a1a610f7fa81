// Stand-in for Minecraft's RegistryAccess (host, not rebuilt): the game's registries are the built-in ones, so
// one shared instance serves every level and buffer.
package net.minecraft.core;

/**
 * Offers none of the game's registry lookups.
 */
public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILT_IN = new RegistryAccess();

    protected RegistryAccess() {
    }
}
