// Replacement for AE2's IActionHost: something that acts on the grid through a node.
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

import org.jetbrains.annotations.Nullable;

public interface IActionHost {
    @Nullable
    IGridNode getActionableNode();
}
