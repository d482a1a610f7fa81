// Replacement for AE2's IGrid: the nodes joined into one network and the services they share.
package appeng.api.networking;

public interface IGrid {
    Iterable<IGridNode> getNodes();

    /**
     * Returns null for a service this grid does not offer.
     */
    <T> T getService(Class<T> serviceClass);
}
