// Replacement for AE2's IGridNode: one node of a grid, owned by a block entity (or part).
package appeng.api.networking;

public interface IGridNode {
    IGrid getGrid();

    Object getOwner();

    boolean isOnline();
}
