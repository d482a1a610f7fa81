// Stand-in for Minecraft's LevelReader (host, not rebuilt).
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;

public interface LevelReader extends BlockGetter {
    RegistryAccess registryAccess();
}
