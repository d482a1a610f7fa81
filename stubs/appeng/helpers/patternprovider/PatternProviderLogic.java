// Replacement for AE2's PatternProviderLogic: the provider's pattern inventory (nine slots, one pattern each).
package appeng.helpers.patternprovider;

import appeng.util.inv.AppEngInternalInventory;

public class PatternProviderLogic {
    private final AppEngInternalInventory patternInventory;

    public PatternProviderLogic(Runnable onChange) {
        this.patternInventory = new AppEngInternalInventory(onChange, 9, 1);
    }

    public AppEngInternalInventory getPatternInv() {
        return patternInventory;
    }

    /**
     * AE2 rebuilds its crafting list here; there is no crafting service in this replacement, and
     * the inventory itself already reported the change.
     */
    public void updatePatterns() {
    }
}
