// Stand-in for Minecraft's SimpleSoundInstance (host, not rebuilt): made and played, but it keeps nothing and is never heard.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance implements SoundInstance {
    private SimpleSoundInstance() {}

    public static SimpleSoundInstance forUI(Holder<SoundEvent> sound, float pitch) {
        // Sound and pitch are ignored here. Minecraft's instance keeps them.
        return new SimpleSoundInstance();
    }
}
