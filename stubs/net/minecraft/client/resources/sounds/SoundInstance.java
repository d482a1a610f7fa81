// Stand-in for Minecraft's SoundInstance (host, not rebuilt): a sound to play; nothing is heard.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
