// Stand-in for Minecraft's SoundEvents (host, not rebuilt): the game's sounds that the code names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = create("entity.experience_orb.pickup");
    public static final SoundEvent FIRE_EXTINGUISH = create("block.fire.extinguish");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = create("entity.lightning_bolt.thunder");
    /**
     * Direct holders here, unlike Minecraft, whose registered sounds are registry references.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(create("block.note_block.bass"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(create("block.note_block.chime"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(create("ui.button.click"));

    private static SoundEvent create(String name) {
        return new SoundEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
