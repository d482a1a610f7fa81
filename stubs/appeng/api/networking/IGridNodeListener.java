// Replacement for AE2's IGridNodeListener: the owner's callback for node changes that need saving.
package appeng.api.networking;

@FunctionalInterface
public interface IGridNodeListener<T> {
    void onSaveChanges(T nodeOwner, IGridNode node);
}
