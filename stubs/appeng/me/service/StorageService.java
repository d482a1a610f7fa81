// Replacement for AE2's StorageService: the grid's storage, keeping the real amount of every key put in.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import java.util.HashMap;
import java.util.Map;

public class StorageService implements IStorageService, MEStorage {
    private final Map<AEKey, Long> amounts = new HashMap<>();

    @Override
    public MEStorage getInventory() {
        // The service is its own inventory here; AE2's network inventory draws on the grid's
        // storage cells.
        return this;
    }

    /**
     * Room is unlimited: everything offered goes in.
     */
    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (amount <= 0) {
            return 0;
        }
        if (mode == Actionable.MODULATE) {
            amounts.merge(what, amount, Long::sum);
        }
        return amount;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long stored = amounts.getOrDefault(what, 0L);
        long taken = Math.min(stored, Math.max(amount, 0));
        if (mode == Actionable.MODULATE && taken > 0) {
            if (taken == stored) {
                amounts.remove(what);
            } else {
                amounts.put(what, stored - taken);
            }
        }
        return taken;
    }

    /**
     * Adds another grid's amounts, when two grids become one.
     */
    public void addAll(StorageService other) {
        other.amounts.forEach((key, amount) -> amounts.merge(key, amount, Long::sum));
    }
}
