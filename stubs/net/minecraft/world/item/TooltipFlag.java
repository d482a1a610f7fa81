// Stand-in for Minecraft's TooltipFlag (host, not rebuilt).
package net.minecraft.world.item;

/**
 * Only the NORMAL flag is given here. The game also has an ADVANCED flag and a creative flag on
 * Default.
 */
public interface TooltipFlag {
    TooltipFlag NORMAL = Default.NORMAL;

    boolean isAdvanced();

    record Default(boolean advanced) implements TooltipFlag {
        public static final Default NORMAL = new Default(false);

        @Override
        public boolean isAdvanced() {
            return advanced;
        }
    }
}
