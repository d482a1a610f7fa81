// Replacement for AE2's GridHelper: makes the managed grid node a node host owns.
package appeng.api.networking;

import appeng.me.ManagedGridNode;

public final class GridHelper {
    private GridHelper() {
    }

    /**
     * The listener is AE2's save hook; these nodes keep no data of their own, so it is never called.
     */
    public static <T> IManagedGridNode createManagedNode(T owner, IGridNodeListener<? super T> listener) {
        return new ManagedGridNode(owner);
    }
}
