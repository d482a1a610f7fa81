// Stand-in for Minecraft's SoundManager (host, not rebuilt): there is no sound, so playing does nothing.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /**
     * Does nothing here. Minecraft plays the sound.
     */
    public void play(SoundInstance sound) {}
}
