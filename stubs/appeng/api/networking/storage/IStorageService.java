// Replacement for AE2's IStorageService: the grid service that gives access to the grid's storage.
package appeng.api.networking.storage;

import appeng.api.storage.MEStorage;

public interface IStorageService {
    MEStorage getInventory();
}
