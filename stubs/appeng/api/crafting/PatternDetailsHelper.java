// Replacement for AE2's PatternDetailsHelper: tells encoded patterns (stacks carrying AE2's encoded-pattern data) apart.
package appeng.api.crafting;

import appeng.core.AppEng;

import net.minecraft.world.item.ItemStack;

public final class PatternDetailsHelper {
    private PatternDetailsHelper() {
    }

    public static boolean isEncodedPattern(ItemStack stack) {
        return stack.has(AppEng.ENCODED_CRAFTING_PATTERN.get()) || stack.has(AppEng.ENCODED_PROCESSING_PATTERN.get());
    }
}
